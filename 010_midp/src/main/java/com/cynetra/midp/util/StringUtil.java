package com.cynetra.midp.util;

import java.io.Reader;

import javax.microedition.lcdui.Canvas;

/**
 * String and device helpers that CLDC lacks.
 */
public class StringUtil
{
    /**
     * @return s with every occurrence of find replaced by repl
     */
    public static String replace(String s, String find, String repl)
    {
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int found;
        while ((found = s.indexOf(find, start)) >= 0)
        {
            sb.append(s.substring(start, found)).append(repl);
            start = found + find.length();
        }
        return sb.append(s.substring(start)).toString();
    }

    /**
     * Reads the reader to its end.
     */
    public static String readAll(Reader r) throws Exception
    {
        StringBuffer sb = new StringBuffer();
        char[] buf = new char[256];
        int n;
        while ((n = r.read(buf, 0, buf.length)) > 0)
            sb.append(buf, 0, n);
        return sb.toString();
    }

    public static boolean hasPointer(Canvas c)
    {
        return c.hasPointerEvents();
    }
}
