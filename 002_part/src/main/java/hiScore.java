import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The five-row high-score table, best first, kept as one record of the record store "mvsHiscore":
 * five pairs of score (int) and name (UTF). A new table has score 0 and name "---" in every row.
 */
class hiScore {

	int[] scores = new int[5];
	String[] names = {"---","---","---","---","---"};
	RecordStore rs;

	public hiScore() {
		try {
			rs = RecordStore.openRecordStore("mvsHiscore", true);
			if (rs.getNumRecords() == 0) {
				save();
			} else {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				for (int i = 0; i < 5; i++) {
					scores[i] = in.readInt();
					names[i] = in.readUTF();
				}
			}
		} catch (Exception e) {}
	}

	void save() {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bout);
			for (int i = 0; i < 5; i++) {
				out.writeInt(scores[i]);
				out.writeUTF(names[i]);
			}
			byte[] b = bout.toByteArray();
			if (rs.getNumRecords() == 0) rs.addRecord(b, 0, b.length);
			else rs.setRecord(1, b, 0, b.length);
		} catch (Exception e) {}
	}

	public int getScore(int row) {
		return scores[row];
	}

	public String getName(int row) {
		return names[row];
	}

	/**
	 * Puts a score above the first lower row, moving the rows below down one, and returns that
	 * row; -1 if it beats none.
	 */
	public int checkForHiscore(int score) {
		for (int row = 0; row < 5; row++) {
			if (score > scores[row]) {
				for (int i = 4; i > row; i--) {
					scores[i] = scores[i-1];
					names[i] = names[i-1];
				}
				scores[row] = score;
				names[row] = "---";
				save();
				return row;
			}
		}
		return -1;
	}

	public void setName(int row, String name) {
		names[row] = name;
		save();
	}

	public void close() {
		try {
			rs.closeRecordStore();
		} catch (Exception e) {}
	}
}
