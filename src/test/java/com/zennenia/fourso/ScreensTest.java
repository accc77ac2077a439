/*
 * Opens each screen of the sample feed from the main screen and checks what it shows: group, item,
 * web, colour, photo and map screens, plus a custom fragment registered for a face class. Its
 * static helpers are also imported by the link tests. screen takes a node activity's fragment,
 * tapRow opens the row with a given title, followLink feeds a URL to the web view client, and
 * loadedHtml returns the HTML passed to the web view. Views are found by tag ("listview",
 * "webview", "viewpager", "textview1", "backButton"), so renaming a tag in a layout breaks these
 * lookups.
 */
package com.zennenia.fourso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import nl.valvovo.core.IBoxApp;
import nl.valvovo.fragment.IBoxFragColor;
import nl.valvovo.fragment.IBoxFragColors;
import nl.valvovo.fragment.IBoxFragItem;
import nl.valvovo.fragment.IBoxFragMap;
import nl.valvovo.fragment.IBoxFragPhoto;
import nl.valvovo.fragment.IBoxFragPhotoAlbum;
import nl.valvovo.fragment.IBoxFragWeb;
import nl.valvovo.ibox.IBoxActivity;

/** J6–J13, J15, J20: each node screen of the sample feed, opened from the main screen. */
public class ScreensTest extends AppTestBase {
    /**
     * This assumes the node's screen is the first fragment the activity's fragment manager holds.
     */
    static Fragment screen(IBoxActivity activity) {
        return activity.getSupportFragmentManager().getFragments().get(0);
    }

    /** Taps the row with that title on a list screen and shows the screen it opens. */
    static IBoxActivity tapRow(IBoxActivity activity, String title) {
        // Row views are built fresh from the adapter only to read their text. The click then goes
        // to the list with the matching position and id, as a real tap would.
        ListView list = (ListView) screen(activity).getView().findViewWithTag("listview");
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (((TextView) row.findViewWithTag("textview1")).getText().toString().equals(title)) {
                list.performItemClick(row, i, adapter.getItemId(i));
                return showActivity(waitForStartedActivity());
            }
        }
        // The test fails outright when no row carries the title.
        throw new AssertionError("no row " + title);
    }

    /** Hands a link to the screen's web view client, as the WebView does on a tap. */
    static boolean followLink(IBoxActivity activity, String link) {
        WebView webView = (WebView) screen(activity).getView().findViewWithTag("webview");
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
        // Idling the main looper runs whatever the client posted, such as starting an activity or
        // showing a dialog, before the result is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return handled;
    }

    static String loadedHtml(IBoxActivity activity) {
        WebView webView = (WebView) screen(activity).getView().findViewWithTag("webview");
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView).getLastLoadDataWithBaseURL();
        // The result is null when nothing was loaded through loadDataWithBaseURL, as on a web
        // screen that loads a URL instead.
        return data == null ? null : data.data;
    }

    @Test
    public void groupRowTapOpensTheChildsScreen() {
        IBoxActivity colours = tapRow(startToMainScreen(), "Colours");
        assertTrue(screen(colours) instanceof IBoxFragColors);
        // The Colours row opens node 5, which is passed in the node extra.
        assertEquals(5, colours.getIntent().getIntExtra(IBoxActivity.EXTRA_NODE_ID, 0));
    }

    @Test
    public void itemShowsTheNodeTextAsHtml() {
        IBoxActivity welcome = tapRow(startToMainScreen(), "Welcome");
        assertTrue(screen(welcome) instanceof IBoxFragItem);
        String html = loadedHtml(welcome);
        // Without parameters, placeholders such as the name and the date are filled with nothing,
        // which is why the page reads "Welcome, " and "Today: ".
        assertTrue(html, html.contains("<h1>Welcome, </h1>"));
        assertTrue(html, html.contains("body { font-family: sans-serif; }"));
        // Besides the shared style, the page carries the node's own background colour.
        assertTrue(html, html.contains("body {background-color:#FFF8E1;}"));
        assertTrue(html, html.contains("<p>Today: </p>"));
    }

    @Test
    public void webScreenLoadsTheLinkOrTheTextAndItsBackButtonCloses() {
        IBoxActivity website = tapRow(startToMainScreen(), "Website");
        assertTrue(screen(website) instanceof IBoxFragWeb);
        WebView webView = (WebView) screen(website).getView().findViewWithTag("webview");
        assertEquals("https://www.brand.example/", shadowOf(webView).getLastLoadedUrl());

        IBoxActivity about = tapRow(startToMainScreen(), "About us");
        // About us has text instead of a link, so it is loaded as HTML, and its name placeholder
        // is empty.
        assertTrue(loadedHtml(about).contains("<p>Written for .</p>"));
        screen(about).getView().findViewWithTag("backButton").performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void coloursListColoursEachRowAndOpensTheColourPages() {
        IBoxActivity colours = tapRow(startToMainScreen(), "Colours");
        ListView list = (ListView) screen(colours).getView().findViewWithTag("listview");
        View row = list.getAdapter().getView(1, null, list);
        // Row 1 takes its colour as its background.
        assertEquals(0xFF0277BD, ((ColorDrawable) row.getBackground()).getColor());

        IBoxActivity ocean = tapRow(colours, "Ocean");
        assertTrue(screen(ocean) instanceof IBoxFragColor);
        ViewPager pager = (ViewPager) screen(ocean).getView().findViewWithTag("viewpager");
        // The pager holds the three colours and opens on index 1, the page of the tapped colour.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // instantiateItem, with the pager as container, builds page 2 without scrolling to it.
        LinearLayout page = (LinearLayout) pager.getAdapter().instantiateItem((View) pager, 2);
        assertEquals(0xFF558B2F, ((ColorDrawable) page.getBackground()).getColor());
    }

    @Test
    public void photoAlbumAndPhotoPageThroughTheCachedImages() {
        IBoxActivity album = tapRow(startToMainScreen(), "Photo album");
        assertTrue(screen(album) instanceof IBoxFragPhotoAlbum);
        ViewPager pager = (ViewPager) screen(album).getView().findViewWithTag("viewpager");
        assertEquals(2, pager.getAdapter().getCount());
        ImageView first = (ImageView) pager.getAdapter().instantiateItem((View) pager, 0);
        // The first album page shows a cached image 120 pixels wide.
        assertEquals(120, first.getDrawable().getIntrinsicWidth());

        IBoxActivity welcome = tapRow(startToMainScreen(), "Welcome");
        // x:11 opens a photo node. Its pager opens on index 1, and that page has an image.
        followLink(welcome, "x:11");
        IBoxActivity workshop = showActivity(waitForStartedActivity());
        assertTrue(screen(workshop) instanceof IBoxFragPhoto);
        pager = (ViewPager) screen(workshop).getView().findViewWithTag("viewpager");
        assertEquals(1, pager.getCurrentItem());
        assertNotNull(((ImageView) pager.getAdapter().instantiateItem((View) pager, 1)).getDrawable());
    }

    static List<String> markerTitles(IBoxActivity map) {
        // This reads each child of the map fragment's root view as a marker label.
        ViewGroup markers = (ViewGroup) screen(map).getView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < markers.getChildCount(); i++) {
            titles.add(((TextView) markers.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    static CameraPosition cameraOf(IBoxFragMap fragment) {
        try {
            // The fragment's map field is private, so it is read by reflection to get the camera
            // position.
            Field map = IBoxFragMap.class.getDeclaredField("map");
            map.setAccessible(true);
            return ((GoogleMap) map.get(fragment)).getCameraPosition();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void mapShowsTheLocatedChildrenAtTheConfiguredCentreAndOpensATappedMarker() {
        IBoxActivity map = tapRow(startToMainScreen(), "Shops");
        IBoxFragMap fragment = (IBoxFragMap) screen(map);
        // Markers arrive after the screen is shown, so the test waits for both located children.
        waitFor(() -> markerTitles(map).size() == 2);
        assertTrue(markerTitles(map).contains("Shop Centre"));
        assertTrue(markerTitles(map).contains("Shop South"));
        CameraPosition camera = cameraOf(fragment);
        // The camera starts at the configured centre, checked to latitude 52.3676 and zoom 12.
        assertEquals(52.3676, camera.target.latitude, 1e-9);
        assertEquals(12f, camera.zoom, 0f);

        ViewGroup markers = (ViewGroup) fragment.getView();
        // Tapping the Shop South marker opens its node, 14.
        markers.getChildAt(markerTitles(map).indexOf("Shop South")).performClick();
        assertEquals(14, waitForStartedActivity().getIntExtra(IBoxActivity.EXTRA_NODE_ID, 0));
    }

    @Test
    public void withLocationOnAFixShowsTheCurrentLocationMarker() {
        // The location permissions are granted before the start, so the app can ask for location
        // updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        IBoxActivity main = startToMainScreen();
        // MainActivity leaves location off; this is the app with it on.
        IBoxApp.Instance().config().locationEnabled = true;
        // Shops is opened once with location enabled, then a fix is simulated, and the test waits
        // until the app holds it as its current location.
        tapRow(main, "Shops");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.37);
        fix.setLongitude(4.9);
        fix.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix);
        waitFor(() -> IBoxApp.Instance().currentLocation() != null);

        IBoxActivity map = tapRow(main, "Shops");
        // With a known location there is a third marker, and the current-location marker comes
        // first.
        waitFor(() -> markerTitles(map).size() == 3);
        assertEquals("Huidige locatie", markerTitles(map).get(0));
    }

    @Test
    public void aRegisteredCustomFragmentIsTheScreenOfItsFaceClass() {
        // Registering a fragment class for the face class IBoxItemView makes the Welcome item,
        // normally an IBoxFragItem, open in IBoxFragWeb.
        IBoxApp.addCustomFragment("IBoxItemView", IBoxFragWeb.class.getName());
        assertTrue(screen(tapRow(startToMainScreen(), "Welcome")) instanceof IBoxFragWeb);
    }
}
