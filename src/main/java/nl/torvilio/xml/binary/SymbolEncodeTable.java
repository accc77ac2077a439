/*
 * Gives each name a sequential integer id and writes the mapping as a table for SymbolDecodeTable
 * to load.
 */
package nl.torvilio.xml.binary;

import java.util.HashMap;
import java.util.Map;

import nl.torvilio.buffer.Writer;

public class SymbolEncodeTable
{
    private int lastID;
    private Map<String, Integer> dict;

    public SymbolEncodeTable()
    {
        this.lastID = 0;
        this.dict = new HashMap<String, Integer>();
    }

    public int encode(String name)
    {
        Integer id = this.dict.get(name);
        if (id == null)
        {
            // 0 means the name is unknown; it is never assigned, because ids start at 1.
            return 0;
        }

        return id;
    }

    public int encodeAutoID(String name)
    {
        Integer id = this.dict.get(name);
        if (id == null)
        {
            // Incrementing first makes the first name 1, which leaves 0 free as the terminator;
            // for example the names a, b, a yield 1, 2, 1.
            this.lastID ++;
            this.dict.put(name, this.lastID);
            return this.lastID;
        }

        return id;
    }

    public void saveToWriter(Writer writer)
    {
        // Pairs come out in HashMap order, which does no harm because each pair carries its own
        // id.
        for (String name : this.dict.keySet())
        {
            writer.writeInteger(this.dict.get(name));
            writer.writeString(name);
        }

        writer.writeInteger(0);
    }
}
