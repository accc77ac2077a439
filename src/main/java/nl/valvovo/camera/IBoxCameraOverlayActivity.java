package nl.valvovo.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.ref.WeakReference;

import nl.torvilio.camera.CameraPlacementHelper;
import nl.torvilio.camera.CameraPreview;
import nl.torvilio.camera.CameraSavePictureTask;
import nl.torvilio.utils.ScalingUtils;
import nl.valvovo.core.IBoxApp;
import nl.valvovo.core.IBoxBitmapFactory;
import nl.valvovo.core.IBoxError;
import nl.valvovo.core.IBoxIndex;
import nl.valvovo.core.IBoxNode;
import nl.valvovo.core.IBoxNodeWork;
import nl.valvovo.ibox.IBoxActivity;

/**
 * Camera activity that shows a movable, resizable overlay image above the preview and burns it
 * into the saved photo. The status field is -1 before the camera opens, 0 while previewing, 1
 * between shutter and picture callback, 2 while the photo is shown, and 3 while it is being saved.
 * Buttons only react in the status they belong to.
 */
public class IBoxCameraOverlayActivity extends IBoxCameraActivity {

	/**
	 * Pixel inset from the screen edge, passed to the placement helper for every button.
	 */
	protected static final int margin = 30;

	// camera status not open, open (preview), displaying photo, working
	protected int status = -1;
	
	// orientation fixed, when overlay is shown (moving & resizing).
	protected int overlayOrientation = 0;
	
	// display properties.
	private Point displaySize;
	
	// overlay class (exist, when activty is on screen).
	protected OverlaySurfaceView overlaySurfaceView;
	
	// Rect for overlay when saving the picture to photo album or sharing
	// with other apps.
	private Rect saveOverlayRect;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	// The display size is read once here; the placement helper and the default overlay rect
    	// are both built from it.
    	Display display = getWindowManager().getDefaultDisplay();
    	displaySize = new Point();
    	display.getSize(displaySize);
	}

	// called when SHUTTER button at bottom of screen is pressed.
	@Override
	protected void capture() {
		if(camera != null) {
			// Freezes the overlay angle for the save task, so a rotation after the shutter does
			// not change how the overlay is mapped onto the photo.
			captureOrientation = overlayOrientation;
			camera.takePicture(null, null, pictureCallback);
		}
	}
		
	// called when photo has been taken. 
	// 1. view photo.
	// 2. reset to take next photo.
	protected Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] picdata, Camera camera) {
			// Status 2 shows the retake and save buttons. The raw JPEG bytes are kept for a later
			// save.
			status = 2;
			IBoxCameraOverlayActivity.this.picdata = picdata;
		}
	};
	
	@Override
	public void onPictureSaved(File savedFile) {
		// Back to status 2 so retake and save are offered again after saving. Nothing is shared
		// when the picture could not be saved.
		status = 2;
		if (savedFile == null) {
			return;
		}
		
        // The file is scanned first so the share intent gets a media content URI instead of a bare
        // file path.
        MediaScannerConnection.scanFile(this,
                new String[]{savedFile.getPath()}, null, 
                new MediaScannerConnection.MediaScannerConnectionClient() {

					@Override
					public void onMediaScannerConnected() {
					}

					@Override
					public void onScanCompleted(String path, Uri uri) {
						Intent shareIntent = new Intent();
						shareIntent.setAction(Intent.ACTION_SEND);
						shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
						shareIntent.setType("image/jpeg");
						startActivity(Intent.createChooser(shareIntent, "Send to"));
					}
                });
	}

	// Orientation Listener. Rotations of SHUTTER, NEXT, PREV and BACK
	// are adapted to the way the user holds the device.
	// But there is a distinction between the camera orientation when
	// taking a picture, and the orientation of the overlay. The overlay
	// orientation is fixed after taking a picture, to enable moving and
	// resizing in one orientation.
	@Override
	public void onOrientationChange(int orientation) {
		currentOrientation = orientation;
		// The overlay angle only follows the device before the camera opens and during preview.
		// From the shutter until retake it stays fixed, so dragging and pinching happen in one
		// frame.
		if(status == 0 || status == -1) {
			// only update when (still) viewing overlay. 
			overlayOrientation = currentOrientation;
		}
	}
	
	@Override
	public void onPause() {
		// kind of a bit nasty to do this in this activity now...
		if(overlaySurfaceView != null) {
			// Removing the overlay view destroys its surface, which stops the render thread in
			// surfaceDestroyed. The next camera open then adds a fresh overlay view.
			FrameLayout frameLayout = findViewById(IBoxApp.Instance().config().cameraActivityFrameLayoutId);
			if (frameLayout != null){ frameLayout.removeView(overlaySurfaceView); }
			overlaySurfaceView = null;
		}
		super.onPause();
	}
	
	
	public IBoxNode getNode() {
		IBoxNode result = null;
		// Returns null when the intent has no extras or no index is available.
		Bundle bundle = getIntent().getExtras();
		int nodeId = -1;
		if (bundle != null) {
			nodeId = bundle.getInt(IBoxActivity.EXTRA_NODE_ID);
			IBoxIndex index = IBoxApp.Instance().getIndex(null);
			if (index != null) result = index.getRoot().byId(nodeId);
		}
		return result;
	}		

	//<editor-fold defaultstate="collapsed" desc="Camera Open">
	// camera has been initialized successfully (or camera == null)
	@Override
	public void cameraOpenTaskCompleted(int cameraId, Camera camera) {
		this.camera = camera;
		cameraOpenTask = null;

		// Status 0 is set even when no camera was opened, so the overlay's buttons still work.
		status = 0;
		
		if(this.camera != null) {
			
			// Portrait orientation preview changes default landscape preview. 
			setCameraDisplayOrientation(cameraId, camera);
			
			// preview
			cameraPreview = new CameraPreview(this, this.camera);
			
	    	// node
	    	IBoxNode node = getNode(); 
	    	
			// Alpha Layer
	    	overlaySurfaceView = new OverlaySurfaceView(this, node);
			
			// Add Views to Root Layout.
	    	FrameLayout frameLayout = findViewById(IBoxApp.Instance().config().cameraActivityFrameLayoutId);
			if (frameLayout != null) {
                // Children added later are drawn above earlier ones. The preview and overlay are
                // added in opposite orders depending on the API level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    frameLayout.addView(cameraPreview);
                    frameLayout.addView(overlaySurfaceView);
                } else {
                    frameLayout.addView(overlaySurfaceView);
                    frameLayout.addView(cameraPreview);
                }
            }
		}
	}
	//</editor-fold>
	

	
	@Override
	public void onSavePermissionFailed() {
	}
	
	
	@Override
	public void savePicture() {
		// a photo is being saved.
		// user can display camera with retake button.
		status = 3;
		// Status 3 hides all capture and review buttons until onPictureSaved sets status 2 again.
		new MyCameraSavePictureTask(this, picdata, config.dir, captureOrientation, this).execute();
	}

	
    //
    // Save picture task.
    //
    
	private static class MyCameraSavePictureTask extends CameraSavePictureTask {

		/**
		 * A weak reference keeps the running task from holding the activity alive. processBitmap
		 * gives up once the activity is gone.
		 */
		private WeakReference<IBoxCameraOverlayActivity> contextReference;
		/**
		 * Taken when the save starts: leaving the screen removes both from the activity while the
		 * photo is still being saved. As views they hold the activity until the save ends.
		 */
		private final CameraPreview cameraPreview;
		private final OverlaySurfaceView overlaySurfaceView;
		
		MyCameraSavePictureTask(IBoxCameraOverlayActivity activityRef, byte[] picdata, String dir, int captureOrientation, Callback cb) {
			super(picdata, dir, captureOrientation, cb);
			contextReference = new WeakReference<IBoxCameraOverlayActivity>(activityRef);
			cameraPreview = activityRef.cameraPreview;
			overlaySurfaceView = activityRef.overlaySurfaceView;
		}

		// Process Bitmap with overlay, logo and text.
		@Override
		public Bitmap processBitmap(Bitmap tempBitmap) {
			
			IBoxCameraOverlayActivity activityContext = contextReference.get(); 
				
			// abort if we cannot get activity context.
			if(activityContext == null) {
				// Returns null when the activity has already been collected.
				return null;
			}
			
			//
			// Calculate/define positions before asking for mutable copy.
			//
			
			int tempWidth = tempBitmap.getWidth();
			int tempHeight = tempBitmap.getHeight();
			
			// preview dimensions
			int overlayWidth;
			int overlayHeight;
			
			// preview is always landscape
			if(orientation == 0 || orientation == 180) {
				// The overlay rect is in screen pixels. The preview size is swapped for 90 and 270
				// so it is compared in the same frame as the photo.
				overlayWidth = cameraPreview.getPreviewWidth();
				overlayHeight = cameraPreview.getPreviewHeight();
			} else {
				overlayWidth = cameraPreview.getPreviewHeight();
				overlayHeight = cameraPreview.getPreviewWidth();
			}
			
			// the rect.
			Rect overlayRect = new Rect(activityContext.saveOverlayRect);
			int rectWidth = overlayRect.width();
			int rectHeight = overlayRect.height(); 
			int rectLeft;
			int rectTop;
		
			// Adjust Overlay Rect to rotation of cameraSavePictureTask.
			// The view has rotated, so we need to recompute the position 
			// of the rectangle. Height/width are reversed, and the part 
			// that is left is left/bottom of the original. 
			if(orientation == 0) {
				// The overlay was drawn on screen rotated about its rect's centre by the same
				// angle as the photo. In the photo's frame only the centre moves, and the rect
				// keeps its width and height.
				rectLeft = (int) overlayRect.left;
				rectTop = (int) overlayRect.top;
			} else if(orientation == 180) {
				// Mirrors the rect on both axes. For example, with an overlay width of 1000, left
				// 100 and width 200, the new left is 1000 - 100 - 200 = 700.
				rectLeft = (int) (overlayWidth - overlayRect.left - rectWidth);
				rectTop = (int) (overlayHeight - overlayRect.top - rectHeight);
			} else if(orientation == 90) {
				// Rotates the centre point. For example, a centre of (300, 200), a 100x100 rect
				// and an overlayHeight of 800 give left 200 - 50 = 150 and top 800 - (300 + 50) =
				// 450.
				rectLeft = (int) (overlayRect.centerY() - (rectWidth >> 1));
				rectTop = (int) (overlayHeight - (overlayRect.centerX() + (rectHeight >> 1)));
			} else {
				rectLeft = (int) (overlayWidth - (overlayRect.centerY() + (rectWidth >> 1)));
				rectTop = (int) (overlayRect.centerX() - (rectHeight >> 1));
			}
					
			// Scaling factor and offset of captured bitmap.
			// Depending on GUI-Layout the final image is cropped or a black bar is added.
			// (to always receive full image use MAX. To always fill the complete screen use MIN)
			double scaleX = tempWidth / (double)overlayWidth;
			// For example, a 1600x1200 photo over an 800x480 preview gives scaleX 2 and scaleY
			// 2.5. The factor is 2, and offsetY = (1200 - 2 * 480) / 2 = 120 centres the preview
			// vertically.
			double scaleY = tempHeight / (double)overlayHeight;
			double scaleFactor = 0;
			int offsetX = 0;
			int offsetY = 0;
			if(scaleX < scaleY) {
				scaleFactor = scaleX;	
				offsetY = (int) Math.round((tempHeight - scaleFactor * overlayHeight) / 2.f);
		    } else {
		    	scaleFactor = scaleY;
		    	offsetX = (int) Math.round((tempWidth - scaleFactor * overlayWidth) / 2.f);
		    }
			
			// Adjust for scaling and offset.
			rectLeft = offsetX + (int) Math.round(scaleFactor * rectLeft);
			// Screen rect to photo pixels. With the numbers above, a top of 50 becomes 120 + 2 *
			// 50 = 220.
			rectTop = offsetY + (int) Math.round(scaleFactor * rectTop);
			rectWidth = (int) Math.round(scaleFactor * rectWidth);
			rectHeight = (int) Math.round(scaleFactor * rectHeight);
			Rect scaledOverlayRect = new Rect(rectLeft, rectTop, rectLeft + rectWidth, rectTop + rectHeight);
			
			//
			// Canvas.
			//
			
			// Create new Bitmap.
			Bitmap bitmap = Bitmap.createBitmap(tempWidth, tempHeight, Bitmap.Config.ARGB_8888);
			// A new mutable ARGB bitmap is drawn into; the photo is copied in first, then the
			// overlay, bar, texts and logo are drawn on top.
			Canvas canvas = new Canvas(bitmap);
	        canvas.setDensity(tempBitmap.getDensity());

	        // Paint photograph, no rotation.
            canvas.drawBitmap(tempBitmap, 0, 0, null);
			
            // Plot Overlay bitmap depending on position & size of overlay control on screen.
            if(overlaySurfaceView == null) {
            	try {
					Thread.sleep(0);
					// TODO: when pict has been taken before overlay is properly initialised, add waiting routine.
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            }
            float referenceWidth;
			// Holds the lock so the overlay bitmap cannot be swapped by a node load while it is
			// copied into the photo.
			synchronized (overlaySurfaceView.bitmapLock) {
		        Bitmap bmp = overlaySurfaceView.overlayBitmap;
		        // A node without a cached image has no overlay bitmap.
		        if (bmp != null) {
		            Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		            canvas.drawBitmap(bmp, src, scaledOverlayRect, null);
		        }
                
	    		// Reference size for text. 1280x960 is the size of the reference image
	    		// used to compute default sizes of the IBOXBranding. 
	    		referenceWidth = tempWidth > tempHeight ? tempWidth : tempHeight;
			}
    		// Sizes scale with the photo's longer side over 960. For example, a 1920-pixel side
    		// gives unit 2, an 80 * 2 = 160 px bar and 64 px title text.
    		float unit = referenceWidth / 960;
    		
    		// Draw rectangle.
    		float recHeight = 80 * unit;
    		RectF rect = new RectF(0, tempHeight - recHeight, tempWidth, tempHeight);
    	    Paint recPaint = new Paint();
    	    // Alpha 204 of 255 makes the bar about 80% opaque.
    	    recPaint.setARGB(204, 24, 24, 24);	    	    
    	    canvas.drawRect(rect, recPaint);
    	    
			// Title. 
    	    if(IBoxApp.Instance().config().cameraTitleEnabled) {
    	    	// Not optimal to do this every time, but works for now. The title is the overlay's
    	    	// node, which next and previous may have changed.
    	    	IBoxNode node = overlaySurfaceView.node;
				Typeface typeFace = Typeface.createFromAsset(
					activityContext.getAssets(), 
					IBoxApp.Instance().config().cameraTitleFont);
				Paint overlayPaint = new Paint();
				overlayPaint.setTypeface(typeFace);
				overlayPaint.setTextSize(32 * unit);
				overlayPaint.setColor(Color.WHITE);
				overlayPaint.setStyle(Paint.Style.FILL);
				overlayPaint.setAntiAlias(true);
				// Ascent is negative, so this half-sum is the offset from the baseline to the
				// text's middle. Subtracting it puts the text's centre on the bar's centre line.
				float hh = (overlayPaint.descent() + overlayPaint.ascent()) / 2;
				float xPos = 25 * unit;
				float yPos = tempHeight - (recHeight/2.f) - hh;
				canvas.drawText(node.title, xPos, yPos , overlayPaint);
    	    }
    	    
    	    // Extra informative text.
    	    if(IBoxApp.Instance().config().cameraExtraTitleEnabled) {
				Typeface typeFace = Typeface.createFromAsset(
						activityContext.getAssets(), 
						IBoxApp.Instance().config().cameraExtraTitleFont);
				Paint overlayPaint = new Paint();
				overlayPaint.setTypeface(typeFace);
				overlayPaint.setTextSize(20 * unit);
				overlayPaint.setColor(Color.WHITE);
				overlayPaint.setStyle(Paint.Style.FILL);
				overlayPaint.setAntiAlias(true);
				float hh = (overlayPaint.descent() + overlayPaint.ascent()) / 2;
				Rect bounds = new Rect();
				String timestamp = IBoxApp.Instance().config().cameraExtraTitle;
				overlayPaint.getTextBounds(timestamp, 0, timestamp.length(), bounds);
				float unitRight = 25 * unit;
				// Right-aligns the text at 25 units from the right edge, using its measured width.
				float xPos = tempWidth - unitRight - bounds.width();
				float yPos = tempHeight - (recHeight/2.f) - hh;
				canvas.drawText(timestamp, xPos, yPos , overlayPaint);	
    	    }
			    
    	    // logo
    	    if(IBoxApp.Instance().config().cameraLogoEnabled) {
    	    	
    	    	// load bitmap
    	    	BitmapFactory.Options options = new BitmapFactory.Options();
	    		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	    		options.inScaled = false;
	    		options.inDither = false;

	    		// The logo is a square of 120 units, placed 50 units in from the top and right
	    		// edges.
	    		float logoDim = 120 * unit;
	    		String logoFileName = IBoxApp.Instance().cache().file(IBoxApp.Instance().config().cameraLogo).getAbsolutePath();
	    		Bitmap logoBitmap = BitmapFactory.decodeFile(logoFileName, options);

		    		
				// top-right position.	
				float unit50 = 50 * unit;
				float left = tempWidth - logoDim - unit50; 
				float top = unit50; 
				RectF dest = new RectF(left, top, left + logoDim, top + logoDim);
					
				// plot.
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				canvas.drawBitmap(logoBitmap, null, dest, paint);
    	    }
			return bitmap;
		}
	}
	
	// manages rendering of overlay.
	class OverlayThread extends Thread {
		
		/**
		 * Render loop for the overlay surface. It runs until setRunning(false) and draws once per
		 * canvas that lockCanvas returns.
		 */
		private final SurfaceHolder surfaceHolder;
		private final OverlaySurfaceView overlaySurfaceView;
		private volatile boolean _run = false;

		private OverlayThread(SurfaceHolder surfaceHolder, OverlaySurfaceView overlaySurfaceView) {
			this.surfaceHolder = surfaceHolder;
			this.overlaySurfaceView = overlaySurfaceView;
		}

		private void setRunning(boolean running) {
			_run = running;
		}

		@Override
		public void run() {
			while (_run) {
				Canvas c = null;
				try {
					// lockCanvas returns null when the surface is not available. That frame is
					// skipped, and the canvas is posted only when one was locked.
					c = surfaceHolder.lockCanvas(null);
					if (c != null) {
						synchronized (surfaceHolder) {
							overlaySurfaceView.onDraw(c);
						}
					}
				} finally {
					if (c != null) {
						surfaceHolder.unlockCanvasAndPost(c);
					}
				}
			}
		}

	}

	// overlay, a SurfaceView with bitmap of photo, draws 
	// SHUTTER, BACK buttons etc. Only when this SurfaceView is 
	// visible, onDraw is called. 
	class OverlaySurfaceView extends SurfaceView implements SurfaceHolder.Callback, IBoxNodeWork.Callback{

		/**
		 * Created in surfaceCreated and stopped and joined in surfaceDestroyed.
		 */
		private OverlayThread thread;
	    
		private boolean backButtonPressed;
	    private boolean flipButtonPressed;
	    private boolean captureButtonPressed;
	    private boolean prevButtonPressed;
	    private boolean nextButtonPressed;
	    private boolean retakeButtonPressed;
	    private boolean saveButtonPressed;

	    private boolean flipEnabled;
	    private boolean prevEnabled;
	    private boolean nextEnabled;
	    
	    private Rect backButtonRect;
	    private Rect flipButtonRect;
	    private Rect captureButtonRect;
	    private Rect prevButtonRect; 
	    private Rect nextButtonRect;
	    private Rect retakeButtonRect;
	    private Rect saveButtonRect;

	    private Bitmap backButtonBitmap;
	    private Bitmap flipButtonBitmap;
	    private Bitmap captureButtonBitmap;
	    private Bitmap prevButtonBitmap;
	    private Bitmap nextButtonBitmap;
	    private Bitmap retakeButtonBitmap;
	    private Bitmap saveButtonBitmap;
	    
	    private Paint normalPaint;
	    private Paint pressedPaint;
	    
		private IBoxNode node;

		// The following is used to position elements of the overlay.
		private CameraPlacementHelper placementHelper;
		private int lastUpdateButtonRotation;
		
		// Region where overlay is drawn by user.
		private Rect rect;

		// Overlay Bitmap. 
		private Bitmap overlayBitmap;
		/**
		 * Guards the overlay bitmap reference across the render thread, node loading and the save
		 * task.
		 */
		private final Object bitmapLock = new Object();

		// Touch Event Modes.
		public static final int MODE_NONE = 0;
	    public static final int MODE_MOVING = 1;
	    public static final int MODE_RESIZING = 2;
	    private int mode = MODE_NONE;
		
		// Touch Event state, Distance between two fingers.
	    private double distance;
	    private int startWidth;
	    private int startHeight;
	    private int deltaX;
	    private int deltaY;
	    
	    // Matrix. 
	    private Matrix matrix = new Matrix();
			
	    // Handler to reset the button status (make button quickly appear pressed).
	    private Handler handler = new Handler();
	    
	    // load node async, the bitmap is reloaded on completion. 
		public void loadNode() {
			// The load is asynchronous. onNodeCompletion reloads the bitmap and resets the rect.
			IBoxApp.Instance().getNodeManager().getNode(node.getId(), this);
		}
		
		public OverlaySurfaceView(Context context, IBoxNode node) {
			super(context);

			this.node = node;
		    
		    // OVERLAY
		    prevEnabled = node.prevSibling() != null;						
		    nextEnabled = node.nextSibling() != null;

		    
		    // The flip button needs both the config switch and a bitmap id other than 0.
		    flipEnabled = config.cameraFlipEnabled && config.cameraFlipBitmapId != 0;

		    // get current CameraPlacementHelper instance.
		    placementHelper = new CameraPlacementHelper(displaySize.x, displaySize.y);

		    // load node image.
			loadNodeBitmap();
		    
			// Load Buttons (bitmaps).
		    backButtonBitmap = BitmapFactory.decodeResource(getResources(), config.cameraBackBitmapId);
			if (flipEnabled) flipButtonBitmap = BitmapFactory.decodeResource(getResources(), config.cameraFlipBitmapId);
			captureButtonBitmap = BitmapFactory.decodeResource(getResources(), config.cameraCaptureBitmapId);
			nextButtonBitmap = BitmapFactory.decodeResource(getResources(), config.cameraNextBitmapId);
			prevButtonBitmap = BitmapFactory.decodeResource(getResources(), config.cameraPrevBitmapId);
			retakeButtonBitmap = BitmapFactory.decodeResource(getResources(), config.cameraRetakeBitmapId);
			saveButtonBitmap = BitmapFactory.decodeResource(getResources(), config.cameraSaveBitmapId);
			
			// Button Paint.
			normalPaint = null;
			// Pressed buttons are drawn at half alpha. A null normal paint draws them unchanged.
			pressedPaint = new Paint();
			pressedPaint.setAlpha(128);
	
			// Button positioning.
			updateButtons(true);
			
			// BaseClass.
			SurfaceHolder holder = getHolder();
			// A translucent format lets the preview show through wherever onDraw clears to
			// transparent.
			holder.setFormat(PixelFormat.TRANSLUCENT);
		    holder.addCallback(this);
		    setFocusable(true); 
		}

		public void loadNodeBitmap() {
			Bitmap bmpBitmap = IBoxBitmapFactory.decode(IBoxApp.Instance().cache().file(node.image));
			// Swapped under the lock; the render thread and the save task read it under the same
			// lock.
			synchronized(bitmapLock) { overlayBitmap = bmpBitmap; }
			
			if(overlayBitmap != null) {
		    
		    	int oldw = overlayBitmap.getWidth(); 
				int oldh = overlayBitmap.getHeight();
				int newh = 0;
				int neww = 0;
				
				// The default overlay box is 90% of the shorter display side. For example,
				// 1080x1920 gives 972, and after fitting the box is centred, at left (1080 - 972)
				// / 2 = 54 for full width.
				if(displaySize.x > displaySize.y) {
					newh = Math.round(0.9f * displaySize.y);
					neww = newh; 
				} else {
					neww = Math.round(0.9f * displaySize.x);
					newh = neww; 
				}
				
				Rect dstRect = ScalingUtils.calculateDstRect(oldw, oldh, neww, newh, ScalingUtils.ScalingLogic.FIT);
				neww = dstRect.width();
				newh = dstRect.height(); 
				// Centred on both axes. This rect is the starting point that the user then moves
				// and resizes.
				int border = Math.round((displaySize.x - neww) / 2.f); 
				int left = border;
				int top = Math.round((displaySize.y - newh) / 2.f);
			
				rect = new Rect(left, top, left + neww, top + newh);
			}
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			int x = (int)(event.getX());
            int y = (int)(event.getY());			
	        
			// The following action items are meaningful:
			// ACTION_DOWN, ACTION_POINTER_DOWN, ACTION_MOVE, ACTION_POINTER_UP, ACTION_UP.
			// See: MotionEvent.
			
	        switch (action) {

	        case MotionEvent.ACTION_DOWN:
	        	
	        	// Detect touch on Buttons.
	        	backButtonPressed = 		backButtonRect != null 		&& backButtonRect.contains(x, y);
	        	// Hit tests only happen on the first finger down. Each test needs its rect to be
	        	// set.
	        	flipButtonPressed = 	 	flipEnabled 				&& flipButtonRect != null 		&& flipButtonRect.contains(x, y);
	        	captureButtonPressed = 		captureButtonRect != null 	&& captureButtonRect.contains(x, y);
	        	retakeButtonPressed = 		retakeButtonRect != null 	&& retakeButtonRect.contains(x, y);
	        	saveButtonPressed = 		saveButtonRect != null 		&& saveButtonRect.contains(x, y);
	        	nextButtonPressed = 		nextButtonRect != null 		&& nextButtonRect.contains(x, y);
	        	prevButtonPressed = 		prevButtonRect != null 		&& prevButtonRect.contains(x, y);
	
	        	// Reset pressed state shortly after (in UI thread).
	        	if(backButtonPressed) 		handler.postDelayed(new Runnable() { public void run() { backButtonPressed = false; 	} }, 100);
	        	// Each pressed flag clears after 100 ms on the UI thread, so the button only
	        	// flashes at half alpha.
	        	if(flipButtonPressed) 		handler.postDelayed(new Runnable() { public void run() { flipButtonPressed = false; } }, 100);
	        	if(captureButtonPressed)	handler.postDelayed(new Runnable() { public void run() { captureButtonPressed = false;} }, 100);
	        	if(retakeButtonPressed)		handler.postDelayed(new Runnable() { public void run() { retakeButtonPressed = false;} }, 100);
	        	if(saveButtonPressed) 		handler.postDelayed(new Runnable() { public void run() { saveButtonPressed = false; } }, 100);
	        	if(nextButtonPressed) 		handler.postDelayed(new Runnable() { public void run() { nextButtonPressed = false; 	} }, 100);
	        	if(prevButtonPressed) 		handler.postDelayed(new Runnable() { public void run() { prevButtonPressed = false; 	} }, 100);

	        	// Backbutton: Return to calling activity.
	        	if(backButtonPressed) {
	        		finish();
	        		return true;
	        	}
	        	
	        	// Buttons: Shutter, retake, save, next, prev
	        	if(flipButtonPressed && status == 0 && flipEnabled) {
					// Only while previewing. The mirrored copy replaces the shown overlay and is
					// what a later save uses.
					overlayBitmap = flip(overlayBitmap);
	        		return true;
	        	} else if(captureButtonPressed && status == 0) {
	        		// Status 1 blocks further shutter presses until the picture callback sets
	        		// status 2.
	        		status = 1;
					IBoxCameraOverlayActivity.this.capture();
	        		return true;
	        	} else if(retakeButtonPressed && status == 2) {
	        		status = 0;
	        		// Retake unfreezes the overlay angle to the current device angle.
	        		overlayOrientation = currentOrientation;
					if(camera != null) {
						camera.startPreview();
					}
		        	return true;
	        	} else if(saveButtonPressed && status == 2) {
	        		// A copy is taken, so moving the overlay after pressing save does not change
	        		// where it lands in the photo.
	        		saveOverlayRect = new Rect(overlaySurfaceView.rect);
					// Without storage permission nothing is saved here.
					if(hasStoragePermission()) {
		        		savePicture();
					}
		        	return true;
	        	} else if(nextButtonPressed && status == 0 && nextEnabled) {
					// Node switching is only allowed in preview. The sibling flags are recomputed
					// for the new node before its image loads.
					node = node.nextSibling();
					prevEnabled = node.prevSibling() != null;						
					nextEnabled = node.nextSibling() != null;
					loadNode();
					return true;
	        	} else if(prevButtonPressed && status == 0 && prevEnabled) {
					node = node.prevSibling();
					prevEnabled = node.prevSibling() != null;						
					nextEnabled = node.nextSibling() != null;
					loadNode();
					return true;
	        	}
	        
	        	// No buttons, Bitmap: Determine Moving / Resizing mode.
				if (x >= rect.left && x <= rect.right && y >= rect.top && y <= rect.bottom) {
		    		// A touch that started no button action and falls inside the overlay starts a
		    		// drag. deltaX and deltaY keep the grab offset from the rect's top-left.
		    		mode = MODE_MOVING;
		    		deltaX = x - rect.left;
	    			deltaY = y - rect.top;
				}
				break;
	         
	        case MotionEvent.ACTION_POINTER_DOWN:
	        	
	        	// Determine Resizing mode.
	            int index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
	                    >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	            // Only a second finger (pointer index 1) starts a resize. The start distance and
	            // the rect size at that moment are the base for later ratios.
	            if (index == 1) {
	            	
	            	// second finger.
					mode = MODE_RESIZING;

					// finger position on touch screen.
		            int x1 = (int)(event.getX(index));
		            int y1 = (int)(event.getY(index));
					
					// Difference between point under finger on first touch vs point.
					// on second touch (first touch always happens first).
					int deltaX = x - x1;
					// x and y are the first pointer's coordinates.
					int deltaY = y - y1;
					
					// distance between fingers.
					distance = Math.sqrt(deltaX*deltaX + deltaY*deltaY);
					
					// keep track of width/height (used for ratio).
					startWidth = rect.width(); 
					startHeight = rect.height();
	            }
	            break;
	            
	        case MotionEvent.ACTION_MOVE:

	        	if(mode == MODE_MOVING) {
	        		
	        		// move rect, keeping its size.
					int width = rect.width();
					int height = rect.height();
					rect.left = x - deltaX;
					rect.right = rect.left + width;
					rect.top = y - deltaY;
					rect.bottom = rect.top + height;
						
	        	} else if(mode == MODE_RESIZING) {
	        		
		        	// increase/decrease by state.
					int x1 = (int)(event.getX(1));
		            int y1 = (int)(event.getY(1));

					// These locals shadow the grab-offset fields, which are read below through
					// this.
					int deltaX = x - x1;
					int deltaY = y - y1;
					
					double newDist = Math.sqrt(deltaX*deltaX + deltaY*deltaY);
					// For example, fingers moving from 200 to 300 px apart give ratio 1.5, and a
					// 400x300 base becomes 600x450.
					double ratio = newDist / distance;
					int newWidth = (int)Math.round(ratio * startWidth);
					int newHeight = (int)Math.round(ratio * startHeight);
	
					// also change offset, does not have to be in middle when 
					// resized during a drag.
					int newDiffX = (int)Math.round(ratio * this.deltaX);
					int newDiffY = (int)Math.round(ratio * this.deltaY);
					
					// default, ratio is kept even when aborted.
					rect.left = x - newDiffX;
					rect.right = rect.left + newWidth;
					rect.top = y - newDiffY;
					rect.bottom = rect.top + newHeight;
	        	}
				break;
	        
	        // Lifting any finger ends both a drag and a resize; a new first touch or second finger
	        // is needed to continue.
	        case MotionEvent.ACTION_POINTER_UP:
	        case MotionEvent.ACTION_UP:
	        	mode = MODE_NONE;
	            break;
	        }
	        return true;
		}	        


		Bitmap flip(Bitmap original) {
	        Matrix m = new Matrix();
	        // A scale of -1 on x mirrors the bitmap left to right into a new bitmap.
	        m.preScale(-1, 1);
	        return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), m, false);
		}
		

	    @Override
	    public void onDraw(Canvas canvas) {
	        // Clears the previous frame to transparent so only the current overlay and buttons
	        // cover the preview.
	        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	        
	        // draw overlay rotated around the center of its rect.
	        canvas.save();
	        // The overlay uses the frozen overlay angle, while buttons below use the live device
	        // angle so they stay upright.
	        canvas.rotate(overlayOrientation, (rect.left + rect.right) / 2, (rect.top + rect.bottom) / 2 );
	    	synchronized(bitmapLock) {
	    		if (overlayBitmap != null) canvas.drawBitmap(overlayBitmap, null, rect, null);
	    	}
	        canvas.restore();
	        
	        // Update state of buttons whenever neccessary.
	        updateButtons(false);
	        
	        // Overlay buttons.
	        drawRotated(canvas, backButtonRect, currentOrientation, backButtonBitmap, backButtonPressed);

	        // Overlay buttons when take picture.
	        if(status == 0) {
	        	// Capture, flip and navigation buttons only show in preview; retake and save only
	        	// while a photo is shown.
	        	if (flipEnabled) drawRotated(canvas, flipButtonRect, currentOrientation, flipButtonBitmap, flipButtonPressed);
	        	drawRotated(canvas, captureButtonRect, currentOrientation, captureButtonBitmap, captureButtonPressed);
	        	if(nextEnabled) drawRotated(canvas, nextButtonRect, currentOrientation, nextButtonBitmap, nextButtonPressed);
	        	if(prevEnabled) drawRotated(canvas, prevButtonRect, currentOrientation, prevButtonBitmap, prevButtonPressed);
	        }
	        
	        // Overlay buttons when display picture.
	        if(status == 2) {
	        	drawRotated(canvas, retakeButtonRect, currentOrientation, retakeButtonBitmap, retakeButtonPressed);
	        	drawRotated(canvas, saveButtonRect, currentOrientation, saveButtonBitmap, saveButtonPressed);
	        }
	    }
	    
	    // Updates the positions of all buttons whenever 
	    // the orientation changes and the first time.
	    // This function performs a large number of arithmetic computations, 
	    // therefore updateButtons stores that status that was last used for 
	    // calculations. The status of the configuration is checked fast.
	    public void updateButtons(boolean forced) {
	    	
	    	// Whenever the rotation changes of the SurfaceView later on,
	    	// we need to recompute the positions of the buttons.
	    	if(forced || lastUpdateButtonRotation != currentOrientation) {

	    		// Set the current configuration, so it can be checked next time.
	    		lastUpdateButtonRotation = currentOrientation;

	    		// Need the offset where to draw buttons for save/retake. We need to make sure
	        	// they are not snapped to the device when they hit the end of the screen.
	        	int offset = (saveButtonBitmap.getWidth() >> 1) + 15;

	        	// Need the width of the button, needed for buttons that anchor along 
	        	// the edge of the screen.
	        	int width = saveButtonBitmap.getWidth() + 15 + margin;

		        // Backbutton.
		        backButtonRect	= placementHelper.getRect(backButtonBitmap, 	currentOrientation, margin, margin, 0);
		        // Rects are rebuilt only when the device angle changed since the last call, or
		        // when forced. Angles other than 0, 90, 180 and 270 keep the previous rects.
		        if (flipEnabled) flipButtonRect		= placementHelper.getRect(flipButtonBitmap, 	currentOrientation, margin, margin, 1);
		        
		        // Shutter Button.
	        	if(currentOrientation == 0) {
	        		// Save and retake sit offset on either side of the capture button's position.
	        		// The offset is half a button width plus 15.
	        		captureButtonRect = 	placementHelper.getRect(captureButtonBitmap, 	currentOrientation, margin, 	0, 	6);
		    		nextButtonRect = 		placementHelper.getRect(nextButtonBitmap, 		currentOrientation, margin, 	margin, 3);
		    		prevButtonRect = 		placementHelper.getRect(prevButtonBitmap, 		currentOrientation, margin, 	margin, 2);
		    		saveButtonRect = 		placementHelper.getRect(saveButtonBitmap, 		currentOrientation, margin, 	offset, 6);
		        	retakeButtonRect = 		placementHelper.getRect(retakeButtonBitmap, 	currentOrientation, margin, 	-offset, 6);
	        	} else if(currentOrientation == 180) {
	        		captureButtonRect = 	placementHelper.getRect(captureButtonBitmap, 	currentOrientation, margin, 	0, 	7);
		    		nextButtonRect = 		placementHelper.getRect(nextButtonBitmap, 		currentOrientation, margin, 	margin, 3);
		    		prevButtonRect = 		placementHelper.getRect(prevButtonBitmap, 		currentOrientation, margin, 	margin, 2);
		    		saveButtonRect = 		placementHelper.getRect(saveButtonBitmap, 		currentOrientation, margin, 	offset, 7);
					retakeButtonRect = 		placementHelper.getRect(retakeButtonBitmap, 	currentOrientation, margin, 	-offset, 7);
	        	} else if(currentOrientation == 270) {
	    			captureButtonRect = 	placementHelper.getRect(captureButtonBitmap, 	currentOrientation, 0, 			margin, 5);
		    		nextButtonRect = 		placementHelper.getRect(nextButtonBitmap, 		currentOrientation, margin, 	width, 3);
		    		prevButtonRect = 		placementHelper.getRect(prevButtonBitmap, 		currentOrientation, margin, 	width, 2);
		    		saveButtonRect = 		placementHelper.getRect(saveButtonBitmap, 		currentOrientation, offset, 	margin, 5);
					retakeButtonRect = 		placementHelper.getRect(retakeButtonBitmap, 	currentOrientation, -offset, 	margin, 5);
	        	} else if(currentOrientation == 90) {
	    			captureButtonRect = 	placementHelper.getRect(captureButtonBitmap, 	currentOrientation, 0, 			margin, 5);
		    		nextButtonRect = 		placementHelper.getRect(nextButtonBitmap, 		currentOrientation, margin, 	width, 3);
		    		prevButtonRect = 		placementHelper.getRect(prevButtonBitmap, 		currentOrientation, margin, 	width, 2);
		    		saveButtonRect = 		placementHelper.getRect(saveButtonBitmap, 		currentOrientation, offset, 	margin, 5);
					retakeButtonRect = 		placementHelper.getRect(retakeButtonBitmap, 	currentOrientation, -offset, 	margin, 5);
	        	}
	    	}
	    }
	    
	    // Draw Bitmap at rotation. Can be used to keep buttons upright
	    // and to display overlay at fixed angle (when taking snapshot)
	    // and variable angle.
	    public void drawRotated(Canvas canvas, Rect dest, int angle, Bitmap bitmap, boolean pressed) {
	    	int centerX = dest.centerX();
	    	int centerY = dest.centerY();
	    	if(angle == 270) {
	    		// When rotated by 90 or 270, width and height swap, so the centre is shifted by
	    		// half their difference. For example, a 100x60 rect gives an offset of -20.
	    		int rectOffset = Math.round((dest.height() - dest.width()) / 2f);
	    		centerX += rectOffset;
	    		centerY += rectOffset;
	    	} else if(angle == 90) {
	    		int rectOffset = Math.round((dest.height() - dest.width()) / 2f);
	    		centerX -= rectOffset;
	    		centerY -= rectOffset;
	    	}

	    	
	    	// create matrix to center & translate bitmap.
    		matrix.reset();
    		// The matrix moves the rect's centre to the origin, rotates there, then moves it to
    		// the (adjusted) centre.
    		matrix.postTranslate(-(dest.width()) / 2, -(dest.height()) / 2);
    		matrix.postRotate(angle);
    		matrix.postTranslate(centerX, centerY);
    		
    		// Paint.
    		Paint paint = pressed ? pressedPaint : normalPaint; 
	    	
			// Draw Bitmap.
			canvas.drawBitmap(bitmap, matrix, paint);
	    }
				
		@Override
	    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	    }

		@Override
	    public void surfaceCreated(SurfaceHolder holder) {
			
			// start the overlay thread.
			SurfaceHolder surfaceHolder = OverlaySurfaceView.this.getHolder();
			// A new thread is made for every created surface, because a finished thread cannot be
			// restarted.
			thread = new OverlayThread(surfaceHolder, OverlaySurfaceView.this);
			thread.setRunning(true);
			thread.start();
	    }

		@Override
	    public void surfaceDestroyed(SurfaceHolder holder) {
			boolean retry = true;
	        // The join is retried on interrupt, so the thread has left its loop before the surface
	        // goes away and no canvas is locked on a dead surface.
	        thread.setRunning(false);
	        while (retry) {
	        	try {
	        		thread.join();
	        		retry = false;
	            } catch (InterruptedException e) {
	            	// retry.
	            }
	        }
	        thread = null;
	    }

		@Override
		public void onNodeCompletion(IBoxNodeWork sender, IBoxError error) {
    		// The bitmap is reloaded whatever the error, and the overlay rect is reset to the
    		// centred default.
    		loadNodeBitmap();			
		}
	}
}
