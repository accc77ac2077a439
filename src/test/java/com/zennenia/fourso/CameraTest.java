/*
 * Drives the camera overlay through Robolectric and reflection: it reads the overlay's private
 * button rectangles, node, bitmap and rect fields and the activity's status, camera and picture
 * callback, and sends synthetic MotionEvents straight to the overlay's onTouchEvent. Each test
 * reaches the overlay from the main screen through openOverlay. A photo is taken by tapping the
 * capture rectangle and then handing a white 640x480 JPEG to the activity's stored picture
 * callback, and a surfaceChanged call sizes the preview before a save. Each saved photo is found
 * through the share chooser the save starts and checked pixel by pixel for the title bar, the logo
 * and the title's length.
 */
package com.zennenia.fourso;

import static com.zennenia.fourso.ScreensTest.followLink;
import static com.zennenia.fourso.ScreensTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import nl.valvovo.camera.IBoxCameraOverlayActivity;
import nl.valvovo.core.IBoxApp;
import nl.valvovo.core.IBoxNode;

/**
 * J16: the camera overlay, opened from a camera: link; the run plays the camera and its surface
 * (ShadowCamera hands takePicture an empty JPEG).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest extends AppTestBase {
    /**
     * Searches the object's class and then each superclass for a field of that name, so fields
     * declared in a parent class are found too; the first match up the chain wins, and the test
     * fails when no class declares the name.
     */
    static Object field(Object owner, String name) {
        try {
            for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (field.getName().equals(name)) {
                        field.setAccessible(true);
                        return field.get(owner);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no field " + name);
    }

    /**
     * Two values per pointer, ids 0, 1, … in order: touch(v, ACTION_DOWN, 10, 20) gives one
     * pointer at (10, 20), and four values give two pointers; an odd trailing value is dropped by
     * the integer division.
     */
    private static void touch(View view, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event time are both now; the trailing arguments are meta state, button state, x
        // and y precision 1, device id, edge flags, source and flags.
        long now = SystemClock.uptimeMillis();
        // The event goes straight to onTouchEvent rather than through dispatchTouchEvent, so no
        // touch listener or parent interception is involved.
        view.onTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Presses and releases at the centre of the rectangle held in the named overlay field.
     */
    private static void tap(View overlay, String button) {
        Rect rect = (Rect) field(overlay, button);
        touch(overlay, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY());
        touch(overlay, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY());
    }

    /**
     * The width of 640 is what the save test expects back in the shared photo.
     */
    private static byte[] photoJpeg() {
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(Color.WHITE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        return jpeg.toByteArray();
    }

    private static void takePicture(IBoxCameraOverlayActivity activity, View overlay) {
        tap(overlay, "captureButtonRect");
        // After the tap, the activity's own picture callback is given a decodable photo together
        // with the activity's camera object.
        Camera.PictureCallback callback = (Camera.PictureCallback) field(activity, "pictureCallback");
        callback.onPictureTaken(photoJpeg(), (Camera) field(activity, "camera"));
    }

    /** Opens the overlay on the red frame (node 18) from its camera: link, with a back camera. */
    private static ActivityController<IBoxCameraOverlayActivity> openOverlay() {
        // The Welcome row's screen holds the camera:18 link; following it starts the overlay
        // activity, whose intent is taken next.
        followLink(tapRow(startToMainScreen(), "Welcome"), "camera:18");
        Intent intent = waitForStartedActivity();
        // Permissions, the camera feature and a back-facing camera 0 are all set before the
        // activity is built, so its setup finds a camera to open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        ActivityController<IBoxCameraOverlayActivity> controller =
                Robolectric.buildActivity(IBoxCameraOverlayActivity.class, intent).setup();
        FrameLayout frame = controller.get().findViewById(IBoxApp.Instance().config().cameraActivityFrameLayoutId);
        // The frame is ready once it holds two children: the preview at index 0 and the overlay at
        // index 1, which is how the tests look them up.
        waitFor(() -> frame.getChildCount() == 2);
        return controller;
    }

    /** Takes a photo and gives the preview its size, as the camera does before a save. */
    private static void takePictureToSave(IBoxCameraOverlayActivity activity, View overlay) {
        takePicture(activity, overlay);
        // The preview is the first child of the overlay's parent and must itself implement
        // SurfaceHolder.Callback for the cast below.
        SurfaceView preview = (SurfaceView) ((FrameLayout) overlay.getParent()).getChildAt(0);
        ((android.view.SurfaceHolder.Callback) preview).surfaceChanged(preview.getHolder(), 0, 320, 240);
    }

    /** The photo that the share chooser, started after the save, hands on. */
    private static Bitmap sharedPicture() {
        Intent chooser = waitForStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND of image/jpeg whose stream URI names the saved file.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        File saved = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("4so", saved.getParentFile().getName());
        // Decoding gives null when the file cannot be read as an image, which the callers'
        // assertions catch.
        return BitmapFactory.decodeFile(saved.getPath());
    }

    @Test
    public void overlayMovesPagesTakesAndSavesThePhotoWithTitleBarAndLogo() {
        IBoxCameraOverlayActivity activity = openOverlay().get();
        FrameLayout frame = activity.findViewById(IBoxApp.Instance().config().cameraActivityFrameLayoutId);
        View overlay = frame.getChildAt(1);
        // The live rect object is kept so later reads see the overlay's changes, while start
        // copies its position before any touch.
        Rect rect = (Rect) field(overlay, "rect");
        Rect start = new Rect(rect);

        // Drag by (20, 10), then pinch the fingers twice as far apart.
        touch(overlay, MotionEvent.ACTION_DOWN, start.centerX(), start.centerY());
        touch(overlay, MotionEvent.ACTION_MOVE, start.centerX() + 20, start.centerY() + 10);
        touch(overlay, MotionEvent.ACTION_UP, start.centerX() + 20, start.centerY() + 10);
        // Only left and top are checked: the drag moves the rect by the finger's offset of (20,
        // 10).
        assertEquals(start.left + 20, rect.left);
        assertEquals(start.top + 10, rect.top);
        // The pinch starts 10 px inside the moved rect's top left corner.
        int x = rect.left + 10, y = rect.top + 10;
        touch(overlay, MotionEvent.ACTION_DOWN, x, y);
        // ACTION_POINTER_INDEX_SHIFT packs pointer index 1 into the action, so the second finger
        // goes down 50 px to the right of the first; the move then spreads them to 100 px.
        touch(overlay, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x + 50, y);
        touch(overlay, MotionEvent.ACTION_MOVE, x, y, x + 100, y);
        touch(overlay, MotionEvent.ACTION_UP, x, y);
        // rect is read anew from the field, so the check holds whether the overlay rescales its
        // rect in place or assigns a new one.
        assertEquals(start.width() * 2, ((Rect) field(overlay, "rect")).width());

        // Next and previous sibling.
        tap(overlay, "nextButtonRect");
        // waitFor runs the looper and background tasks until the overlay has moved from node 18 to
        // its sibling 19, and then back.
        waitFor(() -> ((IBoxNode) field(overlay, "node")).getId() == 19);
        tap(overlay, "prevButtonRect");
        waitFor(() -> ((IBoxNode) field(overlay, "node")).getId() == 18);

        // Capture, retake, capture again, save.
        takePicture(activity, overlay);
        // The test expects status 2 after a capture and 0 after a retake.
        assertEquals(2, field(activity, "status"));
        tap(overlay, "retakeButtonRect");
        assertEquals(0, field(activity, "status"));
        takePictureToSave(activity, overlay);
        tap(overlay, "saveButtonRect");
        Bitmap picture = sharedPicture();
        assertNotNull(picture);
        // The saved photo keeps the captured width of 640.
        assertEquals(640, picture.getWidth());
        // The title bar darkens the bottom; the logo (blue) is a square of 80 px, 33 px in from the
        // top and right edges.
        int bar = picture.getPixel(320, 470);
        // Pixel (320, 470) lies 10 px above the bottom of the 480 px photo, inside the title bar;
        // dark means red and green both below 100.
        assertTrue(Color.red(bar) < 100 && Color.green(bar) < 100);
        // x 640 - 33 - 78 = 529 is 2 px inside the logo's left edge at 640 - 33 - 80 = 527, and y
        // 35 is 2 px below its top edge at 33.
        int logo = picture.getPixel(640 - 33 - 78, 35);
        assertTrue(Color.blue(logo) > 150 && Color.red(logo) < 100);
    }

    /** Where the title's white text ends in the title bar, left of the photo's middle. */
    private static int titleEnd(Bitmap picture) {
        // The largest x with red above 200 in the bottom 53 rows and the left half is the
        // rightmost white text pixel; the result is 0 when none is found.
        int end = 0;
        // For the 480 px photo, y runs from 427 to 479.
        for (int y = picture.getHeight() - 53; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth() / 2; x++) {
                if (Color.red(picture.getPixel(x, y)) > 200) {
                    end = Math.max(end, x);
                }
            }
        }
        return end;
    }

    @Test
    public void aFrameWithoutImageIsTitledWithItsOwnNodeAndSavedAlsoWhenTheScreenIsLeft() {
        ActivityController<IBoxCameraOverlayActivity> controller = openOverlay();
        IBoxCameraOverlayActivity activity = controller.get();
        View overlay = ((FrameLayout) activity.findViewById(IBoxApp.Instance().config().cameraActivityFrameLayoutId)).getChildAt(1);
        // The green frame's image is gone from the cache.
        IBoxApp.Instance().cache().file("cache589.png").delete();
        tap(overlay, "nextButtonRect");
        // Waiting for overlayBitmap to be null as well as for node 19 makes the rest of the test
        // run on the frame that has no image.
        waitFor(() -> ((IBoxNode) field(overlay, "node")).getId() == 19 && field(overlay, "overlayBitmap") == null);

        takePictureToSave(activity, overlay);
        tap(overlay, "saveButtonRect");
        Bitmap picture = sharedPicture();
        // The title is the green frame's (640 / 960 units: text 21.3 px from x 16.7).
        Paint title = new Paint();
        title.setTypeface(Typeface.createFromAsset(activity.getAssets(), IBoxApp.Instance().config().cameraTitleFont));
        // The title size of 32 units scaled by 640 / 960 gives 21.33 px.
        title.setTextSize(32 * 640 / 960f);
        // Both titles start at x 16.7; the measured end must lie nearer the green frame's expected
        // end than the red frame's, since exact pixels depend on the font rendering.
        float green = 16.7f + title.measureText("Green frame"), red = 16.7f + title.measureText("Red frame");
        // The failure message shows the measured end next to the expected one.
        assertTrue(titleEnd(picture) + " " + green, Math.abs(titleEnd(picture) - green) < Math.abs(titleEnd(picture) - red));

        // Saving again, this time leaving the screen while the photo is being saved.
        tap(overlay, "retakeButtonRect");
        takePictureToSave(activity, overlay);
        List<Runnable> saves = new ArrayList<>();
        // The executor only collects the save task instead of running it, so the activity can be
        // paused while the save is still pending.
        ShadowPausedAsyncTask.overrideExecutor(saves::add);
        tap(overlay, "saveButtonRect");
        controller.pause();
        // Running the collected tasks after the pause finishes the save, and the share chooser
        // must still be started.
        saves.forEach(Runnable::run);
        assertNotNull(sharedPicture());
    }
}
