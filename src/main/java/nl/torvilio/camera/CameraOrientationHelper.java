/*
 * Snaps raw sensor degrees to 0, 90, 180 or 270 and reports the result to a callback only when it
 * changes. For devices whose natural orientation is portrait, each snapped value is converted
 * first; landscape-natural devices get the value unchanged. The natural orientation is decided
 * once, in the constructor. Events arrive only between enable and disable, and currentOrientation
 * starts at -1, so the first snapped reading always fires the callback.
 */
package nl.torvilio.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

public class CameraOrientationHelper {
    private static final String TAG = "CameraOrientationHelper";
    private OrientationEventListener orientationEventListener;
    private int currentOrientation = -1;
    private final boolean defaultOrientationLandscape;
    private final Context context;

    public CameraOrientationHelper(Context context, final Callback callback) {
        // Assigned before the next line because deviceDefaultOrientationIsLandscape reads context.
        this.context = context;
        this.defaultOrientationLandscape = deviceDefaultOrientationIsLandscape();

        orientationEventListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;
                }

                int newOrientation;
                int o = -1;
                // Readings in the gaps 30–60, 120–150, 210–240 and 300–330 leave o at -1 and are
                // dropped. A device held near a diagonal therefore keeps its last reported angle
                // instead of flickering.
                if (orientation > 330 || orientation < 30) {
                    //Portrait Mode
                    o = 0;
                } else if (orientation < 120 && orientation > 60) {
                    //Reverse landscape Mode
                    o = 90;
                } else if (orientation < 210 && orientation > 150) {
                    //Reverse portrait Mode
                    o = 180;
                } else if (orientation < 300 && orientation > 240) {
                    //Landscape Mode
                    o = 270;
                }

                if (o != -1) {
                    newOrientation = o;

                    // Portrait-natural conversion is -(o + 90) wrapped into 0..359: 0 becomes 270,
                    // 90 becomes 180, 180 becomes 90, and 270 becomes 0.
                    if (!defaultOrientationLandscape) {
                        newOrientation += 90;
                        newOrientation = -newOrientation;

                        // Should be between 0 and 360
                        while (newOrientation < 0)
                            newOrientation += 360;
                        while (newOrientation >= 360)
                            newOrientation -= 360;
                    }

                    // Repeated readings that snap to the same angle are dropped, so the callback
                    // sees only changes.
                    if (newOrientation != currentOrientation) {
                        currentOrientation = newOrientation;
                        if (callback != null)
                            callback.onOrientationChange(currentOrientation);
                    }
                }
            }

        };
    }

    /**
     * Landscape-natural means the display is at rotation 0 or 180 while the configuration says
     * landscape, or at 90 or 270 while it says portrait.
     */
    public boolean deviceDefaultOrientationIsLandscape() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Configuration config = context.getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();

        boolean isLandscape =   ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                        config.orientation == Configuration.ORIENTATION_PORTRAIT);
        return isLandscape;
    }

    public boolean enable() {
        // When the device cannot detect orientation, the listener is never enabled and false tells
        // the caller no callbacks will come.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
            return true;
        } else {
            return false;
        }
    }

    public void disable() {
        orientationEventListener.disable();
    }

    public interface Callback {
        void onOrientationChange(int newOrientation);
    }
}
