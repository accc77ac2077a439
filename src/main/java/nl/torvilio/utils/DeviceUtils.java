package nl.torvilio.utils;

import android.os.Build;

public class DeviceUtils {

    /**
     * Manufacturer and model, e.g. "Google Pixel 8"; the manufacturer is left out when the model
     * already starts with it.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }
}
