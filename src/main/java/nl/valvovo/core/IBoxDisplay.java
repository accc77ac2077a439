/*
 * Measures the screen once from an Activity for the register request: width and height in pixels
 * as in the display's natural orientation, a fixed scale of "1", and a phone or tablet form factor
 * taken from the physical diagonal.
 */
package nl.valvovo.core;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import nl.torvilio.xml.XMLElement;

@SuppressWarnings({"unused", "WeakerAccess"})
public class IBoxDisplay {

    public static final String XML_KEY_WIDTH = "width";
    public static final String XML_KEY_HEIGHT = "height";
    public static final String XML_KEY_SCALE = "scale";
    public static final String XML_KEY_FORMFACTOR = "formfactor";
    // Diagonal in inches at or above which the device counts as a tablet.
    public static final double TABLET_MIN_DIAGONAL_INCHES = 6.5d;

    private int displayWidth;
    private int displayHeight;
    private int density;
    private String formFactor;

    public IBoxDisplay(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // At 90 or 270 degrees the metrics' width and height are swapped back. Example: 1920x1080
        // metrics at ROTATION_90 give width 1080 and height 1920.
        int rotation = display.getRotation();
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            displayWidth = metrics.widthPixels;
            displayHeight = metrics.heightPixels;
        } else {
            displayHeight = metrics.widthPixels;
            displayWidth = metrics.heightPixels;
        }

        float dX = metrics.xdpi;
        float dY = metrics.ydpi;
        density = metrics.densityDpi;

        // Inches per axis are pixels divided by dpi, and the diagonal is taken by Pythagoras.
        // Example: 1080 and 1920 pixels at 420 dpi give about 2.57 and 4.57 inches, a diagonal of
        // about 5.24, so phone.
        float x = displayWidth / dX;
        float y = displayHeight / dY;
        double diagonal = Math.sqrt((x * x) + (y * y));

        if (diagonal >= TABLET_MIN_DIAGONAL_INCHES) {
            formFactor = "tablet";
        } else {
            formFactor = "phone";
        }
    }

    public int density() {
        return density;
    }

    // scale is always sent as "1", whatever density holds; density is read only through density().
    public XMLElement saveTo(XMLElement root) {
        XMLElement display = new XMLElement("display");

        display.setElementText(XML_KEY_WIDTH, Integer.toString(displayWidth));
        display.setElementText(XML_KEY_HEIGHT, Integer.toString(displayHeight));
        display.setElementText(XML_KEY_SCALE, "1");
        display.setElementText(XML_KEY_FORMFACTOR, formFactor);

        if (root != null) {
            root.appendChild(display);
        }
        return display;
    }

}
