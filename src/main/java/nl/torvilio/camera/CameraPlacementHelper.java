/*
 * Computes the Rect at which a bitmap is drawn inside a width × height area, for one of eight
 * placements and an orientation of 0, 90, 180 or 270. The placement and margins apply to the edges
 * as the user sees them, so each rotated case moves the rect to the matching edge of the area. For
 * 90 and 270 the rect's size is swapped to bHeight × bWidth. Any other orientation returns null,
 * and an unknown placement puts the rect at 0,0 with no margin.
 */
package nl.torvilio.camera;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class CameraPlacementHelper {
    /**
     * Placement codes for getRect; values outside 0–7 fall to each switch's default.
     */
    public final static int TOP_LEFT = 0;
    public final static int TOP_RIGHT = 1;
    public final static int BOTTOM_LEFT = 2;
    public final static int BOTTOM_RIGHT = 3;
    public final static int TOP_CENTER = 4;
    public final static int BOTTOM_CENTER = 5;
    public final static int RIGHT_CENTER = 6;
    public final static int LEFT_CENTER = 7;

    /**
     * Size of the area the returned rects are placed in.
     */
    private final int width;
    private final int height;

    public CameraPlacementHelper(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Rect getRect(Bitmap bitmap, int orientation, int leftMargin, int topMargin, int placement) {
        int bWidth = bitmap.getWidth();
        int bHeight = bitmap.getHeight();
        int l, t;
        int ow, oh;

        // Example for 0: width 1000, height 600, bitmap 100×50, margins 10 and 20, BOTTOM_RIGHT
        // gives l = 1000-100-10 = 890 and t = 600-50-20 = 530, so the Rect is (890,530,990,580).
        if (orientation == 0) {
            switch (placement) {
                case CameraPlacementHelper.TOP_LEFT:
                    l = leftMargin;
                    t = topMargin;
                    break;
                case CameraPlacementHelper.TOP_RIGHT:
                    l = width - bWidth - leftMargin;
                    t = topMargin;
                    break;
                case CameraPlacementHelper.BOTTOM_LEFT:
                    l = leftMargin;
                    t = height - bHeight - topMargin;
                    break;
                case CameraPlacementHelper.BOTTOM_RIGHT:
                    l = width - bWidth - leftMargin;
                    t = height - bHeight - topMargin;
                    break;
                case CameraPlacementHelper.TOP_CENTER:
                    // Centred placements subtract the margin from the centre, so a positive
                    // leftMargin shifts the bitmap left. With width 1000 and bWidth 100 this gives
                    // 450-10 = 440.
                    l = Math.round((width - bWidth) / 2f) - leftMargin;
                    t = topMargin;
                    break;
                case CameraPlacementHelper.BOTTOM_CENTER:
                    l = Math.round((width - bWidth) / 2f) - leftMargin;
                    t = height - bHeight - topMargin;
                    break;
                case CameraPlacementHelper.RIGHT_CENTER:
                    l = width - bWidth - leftMargin;
                    t = Math.round((height - bHeight) / 2f) - topMargin;
                    break;
                case CameraPlacementHelper.LEFT_CENTER:
                    l = leftMargin;
                    t = Math.round((height - bHeight) / 2f) - topMargin;
                    break;
                default:
                    // An unknown placement lands at the area's top-left corner with no margin.
                    l = t = 0;
                    break;
            }

            return new Rect(l, t, l+bWidth, t+bHeight);
        } else if (orientation == 90) {
            // rotated: t is the horizontal position, l the vertical one
            ow = bHeight;
            // In the 90 and 270 cases the rect's width is bHeight and its height is bWidth.
            oh = bWidth;

            l = Math.round((bWidth - bHeight) / 2f);
            t = l;

            // For 90, the user's top edge is the area's right side. With area 1000×600, a 100×50
            // bitmap, margins 10 and 20, TOP_LEFT gives x = 1000-50-20 = 930 and y = 10, so the
            // Rect is (930,10,980,110).
            switch (placement) {
                case CameraPlacementHelper.TOP_LEFT:
                    l = leftMargin;
                    t = width - ow - topMargin;
                    break;
                case CameraPlacementHelper.TOP_RIGHT:
                    l = height - oh - leftMargin;
                    t = width - ow - topMargin;
                    break;
                case CameraPlacementHelper.BOTTOM_LEFT:
                    l = leftMargin;
                    t = topMargin;
                    break;
                case CameraPlacementHelper.BOTTOM_RIGHT:
                    l = height - oh - leftMargin;
                    t = topMargin;
                    break;
                case CameraPlacementHelper.TOP_CENTER:
                    l = Math.round((height - oh) / 2f) - leftMargin;
                    t = width - ow - topMargin;
                    break;
                case CameraPlacementHelper.BOTTOM_CENTER:
                    l = Math.round((height - oh) / 2f) - leftMargin;
                    t = topMargin;
                    break;
                case CameraPlacementHelper.RIGHT_CENTER:
                    l = height - oh - leftMargin;
                    t = Math.round((width - ow) / 2f) - topMargin;
                    break;
                case CameraPlacementHelper.LEFT_CENTER:
                    l = leftMargin;
                    t = Math.round((width - ow) / 2f) - topMargin;
                    break;
                default:
                    l = t = 0;
                    break;
            }

            // Arguments are (t, l) because t holds the x position here.
            return new Rect(t, l, t+ow, l+oh);
        } else if (orientation == 180) {
            ow = bWidth;
            oh = bHeight;

            // For 180 both axes are mirrored. With area 1000×600, a 100×50 bitmap and margins 10
            // and 20, TOP_LEFT lands at (890,530), the area's bottom-right.
            switch (placement) {
                case CameraPlacementHelper.TOP_LEFT:
                    l = width - ow - leftMargin;
                    t = height - oh - topMargin;
                    break;
                case CameraPlacementHelper.TOP_RIGHT:
                    l = leftMargin;
                    t = height - oh - topMargin;
                    break;
                case CameraPlacementHelper.BOTTOM_LEFT:
                    l = width - ow - leftMargin;
                    t = topMargin;
                    break;
                case CameraPlacementHelper.BOTTOM_RIGHT:
                    l = leftMargin;
                    t = topMargin;
                    break;
                case CameraPlacementHelper.TOP_CENTER:
                    l = Math.round((width - ow) / 2f) - leftMargin;
                    t = height - oh - topMargin;
                    break;
                case CameraPlacementHelper.BOTTOM_CENTER:
                    l = Math.round((width - ow) / 2f) - leftMargin;
                    t = topMargin;
                    break;
                case CameraPlacementHelper.RIGHT_CENTER:
                    l = leftMargin;
                    t = Math.round((height - oh) / 2f) - topMargin;
                    break;
                case CameraPlacementHelper.LEFT_CENTER:
                    l = width - ow - leftMargin;
                    t = Math.round((height - oh) / 2f) - topMargin;
                    break;
                default:
                    l = t = 0;
                    break;
            }

            return new Rect(l, t, l+ow, t+oh);
        } else if (orientation == 270) {
            // rotated: t is the horizontal position, l the vertical one
            ow = bHeight;
            oh = bWidth;

            l = Math.round((bWidth - bHeight) / 2f);
            t = l;

            // For 270, the user's top edge is the area's left side. With area 1000×600, a 100×50
            // bitmap and margins 10 and 20, TOP_LEFT gives x = 20 and y = 600-100-10 = 490, so the
            // Rect is (20,490,70,590).
            switch (placement) {
                case CameraPlacementHelper.TOP_LEFT:
                    l = height - oh - leftMargin;
                    t = topMargin;
                    break;
                case CameraPlacementHelper.TOP_RIGHT:
                    l = leftMargin;
                    t = topMargin;
                    break;
                case CameraPlacementHelper.BOTTOM_LEFT:
                    l = height - oh - leftMargin;
                    t = width - ow - topMargin;
                    break;
                case CameraPlacementHelper.BOTTOM_RIGHT:
                    l = leftMargin;
                    t = width - ow - topMargin;
                    break;
                case CameraPlacementHelper.TOP_CENTER:
                    l = Math.round((height - oh) / 2f) - leftMargin;
                    t = topMargin;
                    break;
                case CameraPlacementHelper.BOTTOM_CENTER:
                    l = Math.round((height - oh) / 2f) - leftMargin;
                    t = width - ow - topMargin;
                    break;
                case CameraPlacementHelper.RIGHT_CENTER:
                    l = leftMargin;
                    t = Math.round((width - ow) / 2f) - topMargin;
                    break;
                case CameraPlacementHelper.LEFT_CENTER:
                    l = height - oh - leftMargin;
                    t = Math.round((width - ow) / 2f) - topMargin;
                    break;
                default:
                    l = t = 0;
                    break;
            }

            // Same swap as for 90: t is the x position.
            return new Rect(t, l, t+ow, l+oh);
        } else
            return null;
    }
}
