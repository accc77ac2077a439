/*
 * Saves raw camera image bytes as a JPEG off the main thread. doInBackground decodes the bytes,
 * rotates the bitmap to undo the given orientation, passes it through the overridable
 * processBitmap hook and writes it to a timestamped file under the public Pictures directory.
 * AsyncTask then runs onPostExecute on the main thread, which hands the File, or null on any
 * failure, to the optional Callback.
 */
package nl.torvilio.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Saves a picture instance on the filesystem, rotated according to the given orientation.
 */
public class CameraSavePictureTask extends AsyncTask<Void, Void, File> {
	/**
	 * In degrees. Only 0, 90, 180 and 270 lead to a rotation in doInBackground; any other value
	 * leaves the decoded bitmap as it is.
	 */
	protected final int orientation;
	private final byte[] data;
	private final String dir;
	private final Callback callback;

	private static final String TAG = "CameraSavePictureTask";
	
	public interface Callback {
		public void onPictureSaved(File picture);
	}
	
	public CameraSavePictureTask(byte[] data, String dir, int orientation, Callback callback) {
		this.data = data;
		this.dir = dir;
		this.orientation = orientation;
		this.callback = callback;
	}
	
	@Override
	protected void onPostExecute(File picture) {
		if (callback != null) {
			callback.onPictureSaved(picture);
		}
	}

	@Override
	protected File doInBackground(Void... data) {
		File picture;
		try {
			picture = getOutputFile();
		} catch (FileNotFoundException e) {
			// null tells onPictureSaved that nothing was saved: here the picture directories could
			// not be created.
			return null;
		}
		
		try {
			Bitmap b = BitmapFactory.decodeByteArray(this.data, 0, this.data.length);
			
			// Each orientation is turned by its complement to 360, so 90 becomes 270 and 270
			// becomes 90, while 0 and 180 keep their value.
			if (orientation == 0) {
				b = rotate(b, 0);
			} else if (orientation == 90) {
				b = rotate(b, 270);
			} else if (orientation == 180) {
				b = rotate(b, 180);
			} else if (orientation == 270) {
				b = rotate(b, 90);
			}
			
			b = processBitmap(b);

			FileOutputStream fos = new FileOutputStream(picture);
			// Quality 100 keeps the most detail. compress returns false when it could not write
			// the image, and the task then reports null.
			boolean written = b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			if (!written) {
				return null;
			}
		} catch (FileNotFoundException e) {
			Log.d(TAG, "File not found: " + e.getMessage());
			return null;
		} catch (IOException e) {
			Log.d(TAG, "Error accessing file: " + e.getMessage());
			return null;
		}
		return picture;
	}
	
	private File getOutputFile() throws FileNotFoundException {
		File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		
		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				throw new FileNotFoundException();
			}
		}
		
		// application dir
		File appDir = new File(mediaStorageDir, this.dir);
		if (!appDir.exists()) {
			if (!appDir.mkdirs()) {
				throw new FileNotFoundException();
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// The path is Pictures/<dir>/IMG_yyyyMMdd_HHmmss.jpg. The name has one-second resolution,
		// so two saves within the same second get the same path.
		return new File(appDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
	}
	
	/**
	 * Rotates about the origin. createBitmap with this matrix and filtering on builds a new bitmap
	 * sized to the turned bounds, so 90 degrees swaps the width and height.
	 */
	private static Bitmap rotate(Bitmap b, int degrees) {
		int w = b.getWidth();
		int h = b.getHeight();
		
		Matrix mtx = new Matrix();
		mtx.setRotate(degrees);
		return Bitmap.createBitmap(b, 0, 0, w, h, mtx, true);
	}
	
	
	/**
	 * Hook that runs after rotation and before compression. Subclasses may override it to change
	 * or replace the bitmap; here it returns the bitmap unchanged.
	 */
	public Bitmap processBitmap(Bitmap b) {
		return b;
	}
}
