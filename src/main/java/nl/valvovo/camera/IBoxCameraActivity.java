/*
 * Full-screen camera screen that opens the device camera in the background, shows a live preview
 * and saves a still picture to the configured directory. onResume starts CameraOpenTask, and its
 * completion callback sets the display rotation and adds a CameraPreview to the frame layout;
 * onPause undoes this and releases the camera. A capture runs from the button through takePicture
 * to pictureCallback, then to CameraSavePictureTask once storage permission is held, and
 * onPictureSaved restarts the preview. The picture bytes, the frozen orientation and doSavePicture
 * carry a capture across the storage permission request.
 */
package nl.valvovo.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.io.File;

import nl.torvilio.camera.CameraOpenTask;
import nl.torvilio.camera.CameraOrientationHelper;
import nl.torvilio.camera.CameraPreview;
import nl.torvilio.camera.CameraSavePictureTask;
import nl.valvovo.core.IBoxApp;
import nl.valvovo.core.IBoxConfig;

public class IBoxCameraActivity extends AppCompatActivity implements CameraOpenTask.Callback, CameraOrientationHelper.Callback, ActivityCompat.OnRequestPermissionsResultCallback, CameraSavePictureTask.Callback
{
    /**
     * Request codes that let onRequestPermissionsResult tell the camera answer apart from the
     * storage answer.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 100;
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 110;

    protected IBoxConfig config;
    protected RelativeLayout layout;
    protected ImageButton captureButton;


    protected CameraOpenTask cameraOpenTask;
    protected Camera camera;
    protected CameraPreview cameraPreview;
    protected CameraOrientationHelper orientationHelper;

    /**
     * currentOrientation follows the device through the orientation helper, while
     * captureOrientation freezes it at the moment of the shot, so turning the device before the
     * save finishes does not change the stored orientation.
     */
    protected int currentOrientation, captureOrientation;

    /**
     * Holds the picture bytes between the shutter callback and the save task; they are cleared
     * once the picture is saved or the storage permission is refused.
     */
    protected byte[] picdata;
    /**
     * Set when storage permission is granted after a capture, so that onResume performs the save
     * the picture callback could not.
     */
    protected boolean doSavePicture;
    protected CameraSavePictureTask cameraSavePictureTask;

    public IBoxCameraActivity()
    {
        // Config is read here because onCreate needs its layout and view ids before anything else.
        this.config = IBoxApp.Instance().config();
        this.cameraOpenTask = null;

        this.currentOrientation = 0;
        this.captureOrientation = 0;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        super.onCreate(savedInstanceState);

        setContentView(config.cameraActivityLayoutId);

        this.layout = findViewById(config.cameraActivityRelativeLayoutId);

        // A zero id means the layout has no capture button, so the lookup is skipped and capture
        // is never wired.
        if (config.cameraActivityCaptureButtonId != 0)
        {
            this.captureButton = findViewById(config.cameraActivityCaptureButtonId);
            if (this.captureButton != null)
            {
                this.captureButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        capture();
                    }
                });
            }
        }

        // The helper reports to onOrientationChange; it is enabled in onResume and disabled in
        // onPause.
        this.orientationHelper = new CameraOrientationHelper(this, this);
    }

    protected void capture()
    {
        if (this.camera != null)
        {
            // The button stays disabled until onPictureSaved or onSavePermissionFailed re-enables
            // it, so a second takePicture cannot start from the button while one is pending.
            if (this.captureButton != null)
                this.captureButton.setEnabled(false);

            this.captureOrientation = this.currentOrientation;
            this.camera.takePicture(null, null, pictureCallback);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // hasCameraPermission starts the permission request when the permission is missing, so the
        // camera is opened only by a later onResume that finds the permission granted.
        if (hasCamera() && hasCameraPermission())
        {
            this.cameraOpenTask = new CameraOpenTask(this);
            this.cameraOpenTask.execute();
        }

        this.orientationHelper.enable();

        // Completes a save that was deferred by the storage permission request; the flag is
        // cleared afterwards, so the save runs once.
        if (this.doSavePicture)
            savePicture();

        this.doSavePicture = false;
    }

    public void onPause()
    {
        super.onPause();

        // Teardown runs in reverse of setup: stop the orientation helper and any pending open,
        // stop preview callbacks, detach the preview view, then release the camera and null it so
        // that capture ignores it.
        this.orientationHelper.disable();

        if (this.cameraOpenTask != null)
        {
            this.cameraOpenTask.cancel(true);
        }

        if (this.camera != null)
        {
            this.camera.setPreviewCallback(null);
            this.camera.stopPreview();
        }

        if (this.cameraPreview != null)
        {
            FrameLayout layout = findViewById(IBoxApp.Instance().config().cameraActivityFrameLayoutId);
            if (layout != null)
                layout.removeView(this.cameraPreview);

            this.cameraPreview = null;
        }

        if (this.camera != null)
        {
            this.camera.release();
            this.camera = null;
        }
    }

    public void onDestroy()
    {
        super.onDestroy();
    }

    public void onOrientationChange(int orientation)
    {
        currentOrientation = orientation;
    }

    public boolean hasCamera()
    {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Returns true only when CAMERA is already granted; otherwise it starts the system request and
     * returns false, and the answer arrives later in onRequestPermissionsResult.
     */
    public boolean hasCameraPermission()
    {
        boolean result = true;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        if(permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // we don't have permission

            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
            }
            else
            {
                // no explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
            }
        }

        if(permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // we don't have permission, but let's wait with a result
            result = false;
        }

        return result;
    }

    /**
     * Same pattern as hasCameraPermission, applied to WRITE_EXTERNAL_STORAGE with its own request
     * code.
     */
    public boolean hasStoragePermission()
    {
        boolean result = true;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // we don't have permission

            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_STORAGE);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_STORAGE);
            }
        }

        if(permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // we don't have permission, but let's wait with a result
            result = false;
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
    {
        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA)
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
            {
                // A refused camera permission closes the activity.
                finish();
            }
        }
        else if (requestCode == MY_PERMISSIONS_REQUEST_STORAGE)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // The save is not started here; onResume picks up the flag.
                this.doSavePicture = true;
            }
            else
            {
                onSavePermissionFailed();
            }
        }
    }

    /**
     * Discards the captured picture, restarts the live preview and re-enables the button so that
     * the user can shoot again.
     */
    public void onSavePermissionFailed()
    {
        picdata = null;
        if (camera != null)
            camera.startPreview();

        if (captureButton != null)
            captureButton.setEnabled(true);
    }

    /**
     * If camera is null, no preview is added and capture does nothing.
     */
    public void cameraOpenTaskCompleted(int cameraID, Camera camera)
    {
        this.camera = camera;
        this.cameraOpenTask = null;

        if (this.camera != null)
        {
            setCameraDisplayOrientation(cameraID, camera);

            cameraPreview = new CameraPreview(this, this.camera);
            FrameLayout layout = findViewById(IBoxApp.Instance().config().cameraActivityFrameLayoutId);
            if (layout != null)
                layout.addView(cameraPreview);
        }
    }

    /**
     * Turns the display rotation into the rotation the preview needs: for the front camera the sum
     * is taken and then mirrored, for the back camera the difference is taken. For example, a back
     * camera with orientation 90 on a display at 90 gives (90 - 90 + 360) % 360 = 0, and a front
     * camera with orientation 270 at rotation 0 gives 270, mirrored to 90.
     */
    public void setCameraDisplayOrientation(int cameraID, Camera camera)
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraID, info);

        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;

        switch (rotation)
        {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        int rotate = 0;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
            rotate = (info.orientation + degrees) % 360;
            rotate = (360 - rotate) % 360;
        }
        else
        {
            // Adding 360 keeps the value non-negative before the modulo when degrees is larger
            // than the sensor orientation.
            rotate = (info.orientation - degrees + 360) % 360;
        }

        camera.setDisplayOrientation(rotate);
    }

    public void savePicture()
    {
        // Passes captureOrientation, not the current orientation, so the saved image matches the
        // device position when the shutter fired.
        this.cameraSavePictureTask = new CameraSavePictureTask(picdata, config.dir, captureOrientation, this);
        this.cameraSavePictureTask.execute();
    }

    public void onPictureSaved(File file)
    {
        // Clears the task and the picture bytes, restarts the preview that stopped with the shot,
        // and re-enables the button.
        cameraSavePictureTask = null;
        picdata = null;
        if (camera != null)
            camera.startPreview();

        if (this.captureButton != null)
            this.captureButton.setEnabled(true);
    }

    private boolean isTablet(Context context)
    {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    final private Camera.PictureCallback pictureCallback = new Camera.PictureCallback()
    {
        public void onPictureTaken(byte[] data, Camera cam)
        {
            // The bytes are stored first so that a save deferred by the storage permission request
            // can still find them.
            picdata = data;
            if (hasStoragePermission())
                savePicture();
        }
    };
}
