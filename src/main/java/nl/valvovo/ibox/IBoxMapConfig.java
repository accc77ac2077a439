package nl.valvovo.ibox;

import nl.torvilio.xml.XMLElement;
import nl.valvovo.core.IBoxLocation;

/**
 * A node's map settings, read from its "map-config" element:
 * &lt;center&gt;&lt;result&gt;address, latitude, longitude&lt;/result&gt;&lt;/center&gt; and
 * &lt;zoom&gt;. isValid is true when it gives a valid centre or a zoom level above 0.
 */
public class IBoxMapConfig {

    public boolean isValid;
    public IBoxLocation centerLocation;
    public float zoomLevel;

    public IBoxMapConfig(XMLElement xmlElement) {
        if (xmlElement != null) {
            XMLElement centerElement = xmlElement.findElement("center");
            if (centerElement != null) {
                centerLocation = new IBoxLocation(centerElement);
            }
            try {
                zoomLevel = Float.parseFloat(xmlElement.getElementText("zoom"));
            } catch (NumberFormatException e) {
                zoomLevel = 0;
            }
            isValid = (centerLocation != null && centerLocation.isValid) || zoomLevel > 0;
        }
    }
}
