import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Loads localized strings from a bundled resource file and hands them out
 * by index / search term.
 *
 */
public class TextResources {

    public static final TextResources INSTANCE = new TextResources();

    public static String[] texts;

    /**
     * Parses the resource file at the given path. The file layout is:
     * a 4-byte count followed by that many writeUTF-encoded strings.
     *
     * @param path resource path to load
     * @return number of strings loaded
     * @throws Exception if the resource cannot be read
     */
    public static int loadTexts(String path) throws Exception {
        InputStream stream = null;
        DataInputStream reader = null;

        texts = null;

        stream = INSTANCE.getClass().getResourceAsStream(path);
        reader = new DataInputStream(stream);

        try {
            int count = reader.readInt();
            texts = new String[count];

            for (int i = 0; i < texts.length; ++i) {
                texts[i] = reader.readUTF();
            }

            return texts.length;
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Returns the string at the given index, or a placeholder if the
     * index is out of range.
     *
     * @param index string index
     * @return the string
     */
    public static String getText(int index) {
        if (index < texts.length) {
            return texts[index];
        }
        return "No text: " + index;
    }

    /**
     * Finds the first occurrence of a substring and replaces it.
     *
     * @param haystack string to search in
     * @param needle substring to find
     * @param replacement text to insert at the match
     * @return the original string if needle is absent, otherwise the rebuilt string
     */
    public static String replaceFirst(String haystack, String needle, String replacement) {
        String result = "";
        int index = haystack.indexOf(needle);

        if (index >= 0) {
            result = haystack.substring(0, index) + replacement + haystack.substring(index + needle.length());
        } else {
            result = haystack;
        }

        return result;
    }
}
