/*
 * Maps integer ids back to names for BinaryXMLParser, loading the id-and-string pairs that
 * SymbolEncodeTable.saveToWriter writes.
 */
package nl.torvilio.xml.binary;

import java.util.HashMap;
import java.util.Map;

import nl.torvilio.buffer.Reader;

public class SymbolDecodeTable
{
    private Map<Integer, String> dict;

    public SymbolDecodeTable()
    {
        this.dict = new HashMap<Integer, String>();
    }

    public void LoadFromReader(Reader reader)
    {
        int id = reader.readInteger();
        // Id 0 ends the table, so it is never stored; a repeated id keeps the last name read.
        while(id != 0)
        {
            String name = reader.readString();
            this.dict.put(id, name);
            id = reader.readInteger();
        }
    }

    public String decode(int id)
    {
        return this.dict.get(id);
    }
}
