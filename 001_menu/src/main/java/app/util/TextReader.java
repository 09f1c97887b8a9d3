package app.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads text resources.
 */
public class TextReader {

    /**
     * @param path resource path, such as /legal.txt
     * @return the lines of the UTF-8 text, without their CR or LF
     */
    public static String[] readLines(final String path) throws IOException {
        final InputStream in = TextReader.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            out.write(b);
        }
        in.close();
        final String text = new String(out.toByteArray(), "UTF-8");
        final Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                // A last line with no newline after it still counts, an empty tail does not.
                if (i > start || i < text.length()) {
                    int end = i;
                    if (end > start && text.charAt(end - 1) == '\r') {
                        end--;
                    }
                    lines.addElement(text.substring(start, end));
                }
                start = i + 1;
            }
        }
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
