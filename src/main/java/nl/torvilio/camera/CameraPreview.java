/*
 * SurfaceView that shows a Camera's live preview and picks preview and picture sizes to fit the
 * view. onMeasure chooses previewSize from the camera's supported sizes. surfaceChanged then stops
 * the preview, applies that size and a matching picture size, and restarts it. A size chosen in
 * onMeasure takes effect only at the next surfaceChanged; if none has been chosen, the camera
 * keeps its current parameters. The surface size from surfaceChanged is what getPreviewWidth and
 * getPreviewHeight report.
 */
package nl.torvilio.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CameraPreview";
    /**
     * A size matches when its width/height ratio is within 0.1 of the target. For example, 1.333
     * (4:3) against a target of 1.4 matches, but 1.778 (16:9) does not.
     */
    private static final double ASPECT_TOLERANCE = 0.1;

    private SurfaceHolder holder;
    private Camera camera;
    private List<Camera.Size> supportedPreviewSizes;
    private List<Camera.Size> supportedPictureSizes;
    private Camera.Size previewSize;
    private int surfaceWidth, surfaceHeight;

    /**
     * cam must be non-null because getParameters is called on it directly. The supported size
     * lists are read only here, once.
     */
    public CameraPreview(Context context, Camera cam) {
        super(context);
        camera = cam;

        // supported preview sizes
        Camera.Parameters parameters = cam.getParameters();
        if (parameters != null) {
            supportedPreviewSizes = parameters.getSupportedPreviewSizes();
            supportedPictureSizes = parameters.getSupportedPictureSizes();
        }

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceCreated(SurfaceHolder holder) {

    }

    /**
     * Only the preview is stopped; the Camera stays open and previewSize is kept for the next
     * surfaceChanged.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the preview is stopped; releasing the Camera is left to the activity.
        if (camera != null)
            camera.stopPreview();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Stored before the null checks, so the preview size getters report the surface size even
        // without a camera.
        surfaceWidth = w;
        surfaceHeight = h;
        if (camera == null || this.holder.getSurface() == null)
            return;

        // stop preview before making changes
        try {
            camera.stopPreview();
        } catch (Exception e){
            // ignore: tried to stop a non-existent preview
        }

        // set to preferred preview size (is set onMeasure())
        if (previewSize != null) {
            // A fresh Parameters object is fetched each time, so other camera settings are kept
            // and only the two sizes change.
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            // The picture size is matched to the preview's ratio, so the captured picture has the
            // same shape as what the preview shows.
            Camera.Size pictureSize = getMatchingPictureSize(previewSize.width, previewSize.height);
            if (pictureSize != null)
                parameters.setPictureSize(pictureSize.width, pictureSize.height);
            camera.setParameters(parameters);
        }

        // start preview with new settings
        try {
            camera.setPreviewDisplay(this.holder);
            camera.startPreview();

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Default to min height and width
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // The measured size comes from the measure specs, not from the camera; the chosen preview
        // size never changes the view's own size.
        setMeasuredDimension(width, height);

        if (supportedPreviewSizes != null)
            previewSize = getOptimalPreviewSize(width, height);
    }

    /**
     * Example: for an 800×600 view the target is 1.333. 640×480 matches with a height difference
     * of 120, 1280×720 is skipped on ratio, and 800×600 matches with a difference of 0 and wins.
     */
    private Camera.Size getOptimalPreviewSize(int w, int h) {
        double targetRatio = (double) w / h;

        if (supportedPreviewSizes == null)
            return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        // Try to find an size match aspect ratio and size
        for (Camera.Size size : supportedPreviewSizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                continue;
            if (Math.abs(size.height - h) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - h);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : supportedPreviewSizes) {
                if (Math.abs(size.height - h) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - h);
                }
            }
        }
        return optimalSize;
    }

    private Camera.Size getMatchingPictureSize(int w, int h) {
        double targetRatio = (double) w / h;

        if (supportedPictureSizes == null)
            return null;

        List<Camera.Size> candidates = new ArrayList<Camera.Size>();

        // Candidates must be within the ratio tolerance and at least as tall as the preview, so
        // smaller pictures are never chosen.
        for (Camera.Size size : supportedPictureSizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                continue;
            if (size.height >= h) {
                candidates.add(size);
            }
        }

        // choose best match
        if (candidates.size() > 0) {
            Collections.sort(candidates, new Comparator<Camera.Size>() {
                @Override
                public int compare(Camera.Size one, Camera.Size two) {
                    return one.height - two.height;
                }
            });
            // After sorting by height ascending, the middle candidate is taken at index size()/2,
            // rounded down: 3 candidates give index 1, and 4 give index 2.
            return candidates.get(Math.round(candidates.size() / 2));
        }

        // With no candidate, surfaceChanged leaves the camera's current picture size in place.
        return null;
    }

    public int getPreviewWidth() {
        // The surface width from the last surfaceChanged; it is 0 until the first one arrives.
        return surfaceWidth;
    }

    public int getPreviewHeight() {
        return surfaceHeight;
    }
}
