/*
 * Reads big-endian bytes, shorts, ints and byte-per-char lines from a classpath resource; open
 * must be called before any read. Each read catches its exceptions, sets the failed flag and
 * returns a placeholder instead: 0 for bytes, -1 for shorts and ints.
 */
package game.io;

import java.io.DataInputStream;

public final class ResourceReader
{
    private DataInputStream  stream;
    private boolean        failed;
    
    public boolean open(String filename)
    {
        try
        {
            stream = new DataInputStream(getClass().getResourceAsStream(filename));
            // Reopening clears any failure recorded against the previous stream.
            failed = false;
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }
    
    public boolean close()
    {
        try
        {
            // Lets close succeed on a reader that was never opened.
            if(stream != null)
            {
                stream.close();
            }
            return true;
        }
        catch(Exception e)
        {
            return false;
        }        
    }
    
    public void skip(int b)
    {
        try
        {
            stream.skipBytes(b);
        }
        catch (Exception e)
        {
            failed = true;
        }   
    }
    
    public byte readByte()
    {
        try
        {
            return stream.readByte();
        }
        catch(Exception e)
        {
            failed = true;
            return 0;
        }
    }
    
    public short readShort()
    {
        try
        {
            return stream.readShort();
        }
        catch(Exception e)
        {
            failed = true;
            return -1;
        }
    }
    
    public int readInt()
    {
        try
        {
            return stream.readInt();
        }
        catch(Exception e)
        {
            failed = true;
            return -1;
        }
    }
    
    public char[] readLine()
    {
        char buff[] = new char[1000];
        int index = 0;
        char result[];
        
        try
        {
            byte b;

            // A 0xFF byte reads as -1 and also ends the line; end of stream throws, which sets
            // failed and keeps the chars read so far.
            while((b = stream.readByte()) != -1)
            {
                if(b == 0x0A || b == 0x0D) // EOL
                {
                    // Consumes one byte after the first line-ending byte, matching a two-byte
                    // terminator such as CR LF.
                    stream.readByte();
                    break;
                }
                else
                {
                    // Masking maps each byte to a char in 0-255; a line past 1000 bytes overflows
                    // the buffer, which is caught and returns the first 1000.
                    buff[index++] = (char)(b & 0xFF);
                }                
            }
        }
        catch(Exception e)
        {
            failed = true;
        }

        result = new char[index];
        System.arraycopy(buff, 0, result, 0, index);
        
        return result;
    }
}
