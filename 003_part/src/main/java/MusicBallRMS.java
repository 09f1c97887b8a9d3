/*
 * Keeps three best times as four-byte int records in the device record store named MusicBallRMS,
 * with record ids 1 to 3 standing for the three slots. Every method swallows its exceptions, so if
 * opening the store fails, later reads return zeros and writes do nothing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class MusicBallRMS {
	private RecordStore store = null; 
	RecordEnumeration records = null;

	public MusicBallRMS() {
				
		try {
			store = RecordStore.openRecordStore("MusicBallRMS", true);
			records = store.enumerateRecords(null, null, true);			
			// On first run the store is empty, so three 9999 records are seeded to make ids 1 to 3
			// exist for setData.
			if(!records.hasNextElement()){
				addData(9999);
				addData(9999);
				addData(9999);
			}			
		} catch (Exception e) {
		}
	}

	// get data
	public int[] getData() {
		// The counter picks both the record id (i + 1) and the array slot, so the enumeration
		// decides only how many records are read; slots that are not reached stay 0.
		int i = 0;
		int rms[] = new int[3];

		try {
			RecordEnumeration enumeration = store.enumerateRecords(null, null, true);
			while (enumeration.hasNextElement()) {
				enumeration.nextRecord();
				ByteArrayInputStream byteIn = new ByteArrayInputStream(store
						.getRecord(i + 1));
				DataInputStream dataIn = new DataInputStream(byteIn);
				rms[i] = dataIn.readInt();
				i++;
			}
		} catch (Exception e) {
		}

		return rms;
	}

	// overwrite the record with the given id
	public void setData(int time, int id) {
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);

			dataOut.writeInt(time);
			// The bytes are taken from the stream before it is closed; each record holds the four
			// bytes of one writeInt.
			byte[] b = byteOut.toByteArray();
			store.setRecord(id, b, 0, b.length);
			byteOut.close();
			dataOut.flush();

		} catch (Exception e) {
		}
	}

	// append a new record
	public void addData(int time) {

		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);

			dataOut.writeInt(time);
			byte[] b = byteOut.toByteArray();
			store.addRecord(b, 0, b.length);
			byteOut.close();
			dataOut.flush();

		} catch (Exception e) {
		}
	}
	
	/**
	 * Closes the store opened in the constructor; any error, including a store that never opened,
	 * is ignored.
	 */
	public void exit(){
		try {
			this.store.closeRecordStore();
		} catch (Exception e) {}		
	}
}
