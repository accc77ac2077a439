package nl.valvovo.core;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Decodes images from the cache and from resources. Each returns null when the image cannot be
 * decoded.
 */
public class IBoxBitmapFactory {

    public static Bitmap decode(File file) {
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * Treats the file as drawn for the given density, so it is scaled to the screen's density,
     * e.g. a 48 px image at 160 dpi becomes 96 px at 320 dpi.
     */
    public static Bitmap decodeScaled(File file, int density) {
        return BitmapFactory.decodeFile(file.getAbsolutePath(), scaledOptions(Resources.getSystem(), density));
    }

    public static Bitmap decodeResourceScaled(Resources resources, int id, int density) {
        return BitmapFactory.decodeResource(resources, id, scaledOptions(resources, density));
    }

    private static BitmapFactory.Options scaledOptions(Resources resources, int density) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDensity = density;
        options.inTargetDensity = resources.getDisplayMetrics().densityDpi;
        return options;
    }
}
