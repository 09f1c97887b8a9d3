package com.cynetra.midp.util;

import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Texts of the user interface, read from the bundled resource "/" + name: one "key=value" per line,
 * in UTF-8.
 */
public class StringTable
{
    private Hashtable texts = new Hashtable();

    public static StringTable load(String name) throws Exception
    {
        StringTable table = new StringTable();
        String all = StringUtil.readAll(new InputStreamReader(
            StringTable.class.getResourceAsStream("/" + name), "UTF-8"));
        StringTokenizer lines = new StringTokenizer(all, "\r\n", false);
        while (lines.hasMoreTokens())
        {
            String line = lines.nextToken();
            int split = line.indexOf('=');
            if (split > 0)
                table.texts.put(line.substring(0, split), line.substring(split + 1));
        }
        return table;
    }

    /**
     * @return the text of the key, or null if the table has no such key
     */
    public String get(String key)
    {
        return (String) texts.get(key);
    }
}
