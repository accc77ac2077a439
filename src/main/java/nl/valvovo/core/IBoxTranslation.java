/*
 * Holds a name and value pair read from an element's name and value children. A null element
 * leaves both as they were.
 */
package nl.valvovo.core;

import nl.torvilio.xml.XMLElement;

public class IBoxTranslation {

    private String name;
    private String value;

    void readFrom(XMLElement elm) {
        if(elm != null) {
            this.name = elm.getElementText("name");
            this.value = elm.getElementText("value");
        }
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

}
