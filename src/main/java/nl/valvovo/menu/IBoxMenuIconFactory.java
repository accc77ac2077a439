/*
 * Produces menu icons by drawing a normal or highlighted background bitmap and cutting it to the
 * shape of a decoded icon image. The constructor decodes both backgrounds once, and the normal
 * background's size fixes the size of every bitmap constructIcon returns. Each getIcon overload
 * decodes an icon from a resource id or a file and passes it to constructIcon, which scales it
 * over the background and then recycles it.
 */
package nl.valvovo.menu;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import java.io.File;

import nl.valvovo.core.IBoxBitmapFactory;

public class IBoxMenuIconFactory {

    private Resources resources;
    private Bitmap normalBitmap;
    private Bitmap highlightedBitmap;
    private int width;
    private int height;

    public IBoxMenuIconFactory(Resources res, int normalId, int highlightedId) {
        resources = res;

        normalBitmap = IBoxBitmapFactory.decodeResourceScaled(resources, normalId, DisplayMetrics.DENSITY_DEFAULT);
        highlightedBitmap = IBoxBitmapFactory.decodeResourceScaled(resources, highlightedId, DisplayMetrics.DENSITY_DEFAULT);

        // Only the normal background sets the size; the highlighted one is drawn unscaled at the
        // origin, so it should match.
        width = normalBitmap.getWidth();
        height = normalBitmap.getHeight();
    }

    private Bitmap constructIcon(Bitmap iconBitmap, boolean highlighted) {
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Bitmap origin = highlighted ? highlightedBitmap : normalBitmap;

        Canvas canvas = new Canvas(out);
        canvas.setDensity(origin.getDensity());

        canvas.drawBitmap(origin, 0, 0, null);

        // the icon acts as a mask over the background
        Paint paint = new Paint();
        // DST_IN keeps the background's colour but multiplies its alpha by the icon's alpha, so
        // transparent icon pixels give transparent output.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        // The icon is stretched from its full size to the full output, e.g. a 96x96 icon is scaled
        // down onto a 48x48 background.
        Rect rect1 = new Rect(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight());
        Rect rect2 = new Rect(0, 0, width, height);

        canvas.drawBitmap(iconBitmap, rect1, rect2, paint);

        // The input bitmap is freed here, so callers must not use the bitmap they pass in
        // afterwards.
        iconBitmap.recycle();

        return out;
    }

    public Bitmap getIcon(int iconResId, boolean highlighted) {
       Bitmap icon = IBoxBitmapFactory.decodeResourceScaled(resources, iconResId, DisplayMetrics.DENSITY_DEFAULT);

       return constructIcon(icon, highlighted);
    }

    public Bitmap getIcon(File iconFile, boolean highlighted) {
        Bitmap icon = IBoxBitmapFactory.decodeScaled(iconFile, DisplayMetrics.DENSITY_DEFAULT);

        return constructIcon(icon, highlighted);
    }

    public int getIconWidth() {
        return width;
    }

    public int getIconHeight() {
        return height;
    }
}
