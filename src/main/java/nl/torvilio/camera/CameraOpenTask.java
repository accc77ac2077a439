/*
 * Opens the first back-facing camera off the main thread with AsyncTask. It then gives both the
 * camera index and the Camera to the callback on the main thread. doInBackground stores cameraId
 * in a field, and onPostExecute reads it afterwards; AsyncTask runs these two in that order. If
 * opening fails, the callback gets a null Camera.
 */
package nl.torvilio.camera;

import android.hardware.Camera;
import android.os.AsyncTask;

public class CameraOpenTask extends AsyncTask<Void, Void, Camera> {
    public interface Callback {
        void cameraOpenTaskCompleted(int cameraId, Camera camera);
    }

    private int     cameraId;
    private final   Callback cameraCallback;

    public CameraOpenTask(Callback cameraCallback) {
        this.cameraCallback = cameraCallback;
    }

    protected void onPreExecute() {

    }

    @Override
    protected Camera doInBackground(Void... params) {
        // Kept in a field because onPostExecute receives only the Camera and still has to report
        // which index was tried.
        cameraId = backFacingCameraId();
        Camera camera = null;
        try {
            camera = Camera.open(cameraId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return camera;
    }

    @Override
    protected void onPostExecute(Camera camera) {
        // A null callback is allowed; the opened Camera is then handed to nobody.
        if (cameraCallback != null)
            cameraCallback.cameraOpenTaskCompleted(cameraId, camera);
    }

    private int backFacingCameraId() {
        int maxCameras = Camera.getNumberOfCameras();
        for (int camNumber = 0; camNumber < maxCameras; camNumber++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(camNumber, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return camNumber;
            }
        }
        // -1 when no camera faces back, including when the device reports zero cameras.
        return -1;
    }
}
