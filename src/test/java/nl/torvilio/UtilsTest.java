/*
 * Checks the static helpers in nl.torvilio.utils one at a time, under Robolectric so that Android
 * classes such as Bitmap and a shadow MediaMetadataRetriever are available. Each test builds its
 * input inline and asserts only on return values and on files on disk.
 */
package nl.torvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.GregorianCalendar;

import nl.torvilio.utils.DateUtils;
import nl.torvilio.utils.DiskCache;
import nl.torvilio.utils.LocationUtils;
import nl.torvilio.utils.MovieUtils;
import nl.torvilio.utils.PasswordUtils;
import nl.torvilio.utils.SimpleMessage;
import nl.torvilio.utils.StrUtils;

/** L13: the utils. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void datesParseInBothFormsAndEmptyOnesAreNull() {
        GregorianCalendar date = DateUtils.ParseDateStr("20240315");
        assertEquals(date, DateUtils.ParseDateStr("2024-03-15 10:30:00"));
        // The short display form puts the day first, with dashes between day, month and four-digit
        // year.
        assertEquals("15-03-2024", DateUtils.ShortDisplayDate(date));
        // An all-zero date gives null rather than a calendar, in both the compact and the dashed
        // form.
        assertNull(DateUtils.ParseDateStr("00000000"));
        assertNull(DateUtils.ParseDateStr("0000-00-00"));
    }

    @Test
    public void diskCacheMakesTemporaryFilesAndClearsThem() throws Exception {
        DiskCache cache = new DiskCache("test-");
        // Each new file is created on disk at once and named with the cache's prefix.
        File file = cache.newFile().getFile();
        assertTrue(file.getName().startsWith("test-") && file.exists());
        cache.clear();
        assertFalse(file.exists());
    }

    @Test
    public void distanceAndHeadingBetweenTwoPoints() {
        LatLng amsterdam = new LatLng(52.3676, 4.9041);
        LatLng utrecht = new LatLng(52.0907, 5.1214);
        // Distances are in metres. The two city centres are about 34 km apart, and a tolerance of
        // 1 km allows for the earth model used.
        assertEquals(34_000, LocationUtils.distanceBetween(amsterdam, utrecht), 1_000);
        // Both heading checks keep the longitude fixed, so the headings are exact: due north is 0
        // and due south is π, in radians.
        assertEquals(0, LocationUtils.heading(utrecht, new LatLng(53.0, 5.1214)), 1e-9);
        assertEquals(Math.PI, LocationUtils.heading(amsterdam, new LatLng(51.0, 4.9041)), 1e-9);
    }

    @Test
    public void movieThumbnailIsScaledToTheGivenWidthOrIsNullWithoutAFrame() {
        // The shadow retriever returns this 320×240 frame for the path and time -1. Any other path
        // has no frame.
        ShadowMediaMetadataRetriever.addFrame("/movies/a.mp4", -1, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        Bitmap thumbnail = MovieUtils.createThumbnail(new File("/movies/a.mp4"), 160, -1);
        // Scaling to width 160 keeps the 4:3 aspect, so the height is 240 × 160 / 320 = 120.
        assertEquals(160, thumbnail.getWidth());
        assertEquals(120, thumbnail.getHeight());
        assertNull(MovieUtils.createThumbnail(new File("/movies/none.mp4"), 160, -1));
    }

    @Test
    public void passwordHashIsSha256() {
        // 64 hex digits are 32 bytes, the length of a SHA-256 digest. The helper writes the digits
        // in lowercase.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                StrUtils.bytesToHexString(PasswordUtils.getHash("abc")));
    }

    @Test
    public void simpleMessageReadsAndWritesHeaders() {
        SimpleMessage message = new SimpleMessage("NOTIFY * HTTP/1.1\nNT: upnp:rootdevice\nHOST: local");
        // The whole first line, including the protocol, becomes the method field.
        assertEquals("NOTIFY * HTTP/1.1", message.method);
        assertEquals("upnp:rootdevice", message.byName("NT"));
        assertNull(message.byName("USN"));
        message.add("USN", "uuid:1");
        // Lines are written with a bare \n, not \r\n, and the first line is kept first.
        assertTrue(new String(message.getBytes()).startsWith("NOTIFY * HTTP/1.1\n"));
        assertTrue(new String(message.getBytes()).contains("USN: uuid:1\n"));
    }

    @Test
    public void stringsSplitAroundAPattern() {
        assertEquals("b.c", StrUtils.after(".", "a.b.c"));
        assertEquals("", StrUtils.after("x", "a.b.c"));
        // afterRev and beforeRev split at the last occurrence, while after and before split at the
        // first.
        assertEquals("c", StrUtils.afterRev(".", "a.b.c"));
        assertEquals("a", StrUtils.before(".", "a.b.c"));
        assertEquals("a.b.c", StrUtils.before("x", "a.b.c"));
        assertEquals("a.b", StrUtils.beforeRev(".", "a.b.c"));
        assertEquals("Word", StrUtils.capitalize("word"));
        assertTrue(StrUtils.randomHex(8).matches("[0-9a-f]{8}"));
    }
}
