/*
 * Pulls one frame from a video file with MediaMetadataRetriever and scales it so the aspect ratio
 * is kept. It returns null when no frame can be read.
 */
package nl.torvilio.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

public class MovieUtils {

  public static Bitmap createThumbnail(File f, int newWidth, int newHeight) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    Bitmap bm = null;
    try {
      retriever.setDataSource(f.getAbsolutePath());
      // A negative time lets the retriever return any frame it considers representative.
      bm = retriever.getFrameAtTime(-1);
    } catch(RuntimeException e) {
      // geen frame beschikbaar, er komt dan geen thumbnail
    } finally {
      try {
        // Release runs in finally so native resources are freed even when reading the frame
        // failed.
        retriever.release();
      } catch (RuntimeException | IOException e) {
        // Ignore failures while cleaning up.
      }
    }

    if (bm == null) {
      return null;
    }

    int sourceHeight = bm.getHeight();
    int sourceWidth = bm.getWidth();

    // -1 marks a side to derive; when newWidth is given, the height is always derived from it,
    // even if newHeight was also given.
    if(newWidth == -1 && newHeight == -1) {
      return bm;
    } else if(newWidth == -1) {
      // Example: a 640x480 source with newHeight 120 gives a width of 160.
      newWidth = (int)(((float)newHeight/(float)sourceHeight)*(float)sourceWidth);
    } else {
      newHeight = (int)(((float)newWidth/(float)sourceWidth)*(float)sourceHeight);
    }

    return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
  }
}
