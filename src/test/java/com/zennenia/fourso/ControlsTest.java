package com.zennenia.fourso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import nl.valvovo.core.IBoxApp;
import nl.valvovo.core.IBoxConfig;
import nl.valvovo.firebase.IBoxJobService;
import nl.valvovo.menu.IBoxMenuItem;
import nl.valvovo.menu.IBoxMenuView;

/** J19 the scheduled job, J21 the menu bar control. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest extends AppTestBase {
    @Test
    public void scheduledJobLogsAndFinishes() {
        IBoxJobService service = Robolectric.buildService(IBoxJobService.class).create().get();
        assertFalse(service.onStartJob(null));
        assertEquals("Performing long running task in scheduled job",
                ShadowLog.getLogsForTag("IBoxJobService").get(0).msg);
    }

    private static void tapAt(IBoxMenuView menu, float x) {
        long now = SystemClock.uptimeMillis();
        menu.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
    }

    @Test
    public void menuDrawsMaskedIconsReportsTheTappedItemAndGathersTheRestUnderMore() {
        // The app's menu is off; this is the control with the app's drawables as its art.
        IBoxConfig config = IBoxApp.Instance().config();
        config.menuBackground = R.drawable.drawer_shadow;
        config.menuOverlay = R.drawable.camera_back;
        config.menuIconBackground = R.drawable.map_icon;
        config.menuIconBackgroundHighlighted = R.drawable.ic_maps_indicator_current_position;
        config.menuIconMore = R.drawable.ic_drawer;
        config.stdIcon = R.drawable.std_icon;
        IBoxMenuView menu = new IBoxMenuView(RuntimeEnvironment.getApplication());
        List<IBoxMenuItem> items = new ArrayList<>();
        for (String title : new String[] {"A", "B", "C", "D", "E"}) {
            IBoxMenuItem item = new IBoxMenuItem();
            item.title = title;
            items.add(item);
            menu.addMenuItem(item);
        }
        List<IBoxMenuItem> clicked = new ArrayList<>();
        menu.setOnClickListener((IBoxMenuView.OnClickListener) clicked::add);
        // Slots are as wide as the overlay (96): 4 fit in 400, centred at 8; the 4th is "meer".
        menu.layout(0, 0, 400, 80);
        menu.initItems();

        tapAt(menu, 8 + 96 + 10);
        assertEquals("B", clicked.get(0).title);
        assertEquals(1, menu.selectedItem);
        assertNotNull(clicked.get(0).highlighted);
        tapAt(menu, 8 + 3 * 96 + 10);
        assertNull(clicked.get(1));

        // The icon (a full square) masks the icon background, a red dot: red in the middle, clear
        // in the corners.
        Bitmap icon = items.get(0).normal;
        assertEquals(Color.rgb(211, 47, 47), icon.getPixel(16, 16) | 0xFF000000);
        assertEquals(0, Color.alpha(icon.getPixel(0, 0)));
        // The background is tiled over the whole width.
        Bitmap screen = Bitmap.createBitmap(400, 80, Bitmap.Config.ARGB_8888);
        menu.draw(new Canvas(screen));
        assertEquals(158, Color.red(screen.getPixel(399, 1)));
    }
}
