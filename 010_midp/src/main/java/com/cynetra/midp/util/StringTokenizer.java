package com.cynetra.midp.util;

/**
 * Splits a string at any of the delimiter characters, as java.util.StringTokenizer does: empty
 * tokens are not returned, and the delimiters themselves only if returnDelims is set.
 */
public class StringTokenizer
{
    private String str;
    private String delims;
    private boolean returnDelims;
    private int pos;

    public StringTokenizer(String str, String delims, boolean returnDelims)
    {
        this.str = str;
        this.delims = delims;
        this.returnDelims = returnDelims;
    }

    private boolean isDelim(int i)
    {
        return delims.indexOf(str.charAt(i)) >= 0;
    }

    public boolean hasMoreTokens()
    {
        if (!returnDelims)
            while (pos < str.length() && isDelim(pos))
                pos++;
        return pos < str.length();
    }

    public String nextToken()
    {
        if (!hasMoreTokens())
            throw new java.util.NoSuchElementException();
        int start = pos;
        if (isDelim(pos))
            return str.substring(start, ++pos);
        while (pos < str.length() && !isDelim(pos))
            pos++;
        return str.substring(start, pos);
    }
}
