/*
 * The constructor builds the table once, splitting the resource into lines and handing each to
 * add; the getters only read it afterwards.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The game's texts, read from a UTF-8 resource of "key=value" lines. A key given on several lines
 * is a list, in file order; getText returns its first value.
 */
public class TextResources {
    private Hashtable table = new Hashtable();

    public TextResources(wolfs midlet, String path) throws IOException {
        InputStream in = midlet.getClass().getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        StringBuffer line = new StringBuffer();
        int c;
        // The loop also handles -1, so a last line without a trailing newline is still added;
        // carriage returns are dropped, so CRLF files give the same keys and values.
        do {
            c = reader.read();
            if (c == '\n' || c == -1) {
                add(line.toString());
                line.setLength(0);
            } else if (c != '\r') {
                line.append((char) c);
            }
        } while (c != -1);
        reader.close();
    }

    private void add(String line) {
        int eq = line.indexOf('=');
        // Lines without '=' are skipped; only the first '=' splits, so a value may itself contain
        // '=', and a line starting with '=' gives the empty key.
        if (eq < 0) {
            return;
        }
        String key = line.substring(0, eq);
        Vector values = (Vector) table.get(key);
        if (values == null) {
            values = new Vector();
            table.put(key, values);
        }
        values.addElement(line.substring(eq + 1));
    }

    public String getText(String key) {
        return getTexts(key)[0];
    }

    public String[] getTexts(String key) {
        Vector values = (Vector) table.get(key);
        // An unknown key has no vector here, so this throws NullPointerException, and getText on a
        // key holding no values has no first element to return.
        String[] texts = new String[values.size()];
        values.copyInto(texts);
        return texts;
    }
}
