package nl.torvilio.utils;

import android.graphics.Rect;

public class ScalingUtils {

    public enum ScalingLogic {
        /** The whole source fits inside the destination, keeping its aspect ratio. */
        FIT
    }

    /**
     * The rectangle, at 0,0, that a source of srcWidth x srcHeight takes in a destination of
     * dstWidth x dstHeight. FIT: 200x100 into 100x100 gives 100x50.
     */
    public static Rect calculateDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        final float srcAspect = (float) srcWidth / (float) srcHeight;
        final float dstAspect = (float) dstWidth / (float) dstHeight;
        if (srcAspect > dstAspect) {
            return new Rect(0, 0, dstWidth, Math.round(dstWidth / srcAspect));
        } else {
            return new Rect(0, 0, Math.round(dstHeight * srcAspect), dstHeight);
        }
    }
}
