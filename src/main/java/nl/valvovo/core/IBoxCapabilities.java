/*
 * Checks once, through PackageManager feature flags, whether the device has telephony and a
 * camera, and writes both as "1" or "0" children of a capabilities element that performRegister
 * appends to the register request.
 */
package nl.valvovo.core;

import android.content.Context;
import android.content.pm.PackageManager;

import nl.torvilio.xml.XMLElement;

@SuppressWarnings({"unused", "WeakerAccess", "SameParameterValue"})
public class IBoxCapabilities {

    private static final String XML_KEY_PHONE = "phone";
    private static final String XML_KEY_CAMERA = "camera";

    private boolean canPhone;
    private boolean hasCamera;

    public IBoxCapabilities(Context context) {
        PackageManager packageManager = context.getPackageManager();

        canPhone = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);

    }

    // Returns the new element even when root is null, so it can also be built detached.
    XMLElement saveTo(XMLElement root) {
        XMLElement capabilities = new XMLElement("capabilities");

        capabilities.setElementText(XML_KEY_PHONE, canPhone ? "1" : "0");
        capabilities.setElementText(XML_KEY_CAMERA, hasCamera ? "1" : "0");

        if (root != null) {
            root.appendChild(capabilities);
        }
        return capabilities;
    }
}
