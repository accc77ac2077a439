/*
 * Handles page links the way a tap in the WebView would, by passing each URL to the Welcome
 * screen's web view client through followLink. Each test then checks the outcome: the intent that
 * was started, the dialog shown, or the screen finishing. The links covered are node links with
 * parameters, back, alert, tel, market, http(s) (opened externally only when configured), camera,
 * link nodes and file nodes. Two tests delete a file both from the app cache and from the feed
 * folder the service serves, so nothing can be loaded, and then check the failure path.
 */
package com.zennenia.fourso;

import static com.zennenia.fourso.CameraTest.field;
import static com.zennenia.fourso.ScreensTest.followLink;
import static com.zennenia.fourso.ScreensTest.loadedHtml;
import static com.zennenia.fourso.ScreensTest.screen;
import static com.zennenia.fourso.ScreensTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import nl.valvovo.camera.IBoxCameraOverlayActivity;
import nl.valvovo.core.IBoxApp;
import nl.valvovo.core.IBoxResourceWork;
import nl.valvovo.fragment.IBoxFragError;
import nl.valvovo.fragment.IBoxFragWeb;
import nl.valvovo.ibox.IBoxActivity;

/** J14: the links of page content, handed to IBoxWebViewClient as the WebView does on a tap. */
public class LinksTest extends AppTestBase {
    /**
     * Every link test starts on the Welcome item screen, because its web view is the one that
     * receives the links.
     */
    private IBoxActivity welcome() {
        return tapRow(startToMainScreen(), "Welcome");
    }

    @Test
    public void nodeLinkOpensTheNodeWithItsParamsHtmlEncoded() {
        // followLink returns true when the client handled the URL itself. The parameter is
        // percent-decoded into the intent extra as "Ann <B>", and it is HTML-escaped when the
        // node's page inserts it.
        assertTrue(followLink(welcome(), "x:4?name=Ann%20%3CB%3E"));
        Intent intent = waitForStartedActivity();
        assertEquals(4, intent.getIntExtra(IBoxActivity.EXTRA_NODE_ID, 0));
        assertEquals("Ann <B>", intent.getStringExtra("name"));
        assertTrue(loadedHtml(showActivity(intent)).contains("<p>Written for Ann &lt;B&gt;.</p>"));
    }

    @Test
    public void backClosesAndAlertShowsItsDialog() {
        IBoxActivity welcome = welcome();
        // In alert:Info:Hello%20there, the segment after the scheme becomes the dialog title and
        // the rest, percent-decoded, becomes the message.
        followLink(welcome, "alert:Info:Hello%20there");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Info", shadowOf(dialog).getTitle().toString());
        assertEquals("Hello there", shadowOf(dialog).getMessage().toString());
        // x:back finishes the screen that holds the link.
        followLink(welcome, "x:back");
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void telAndMarketLinksStartTheirIntents() {
        IBoxActivity welcome = welcome();
        // tel: starts ACTION_DIAL with the URI unchanged. Below, market: starts ACTION_VIEW with
        // its URI unchanged.
        followLink(welcome, "tel:0201234567");
        // nextStartedActivity consumes started intents in order, so each check reads the intent
        // produced by the link just followed.
        Intent dial = nextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0201234567", dial.getDataString());
        followLink(welcome, "market:details?id=com.zennenia.fourso");
        Intent market = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market:details?id=com.zennenia.fourso", market.getDataString());
    }

    @Test
    public void httpLinksGoToTheBrowserOnlyWhenTheAppSaysSo() {
        IBoxActivity welcome = welcome();
        // With useExternalBrowser off, the client returns false, which leaves the WebView to load
        // the URL itself. Once the flag is set, the client handles the link and starts an intent
        // carrying the URL.
        assertFalse(followLink(welcome, "https://www.brand.example/"));
        IBoxApp.Instance().config().useExternalBrowser = true;
        assertTrue(followLink(welcome, "https://www.brand.example/"));
        assertEquals("https://www.brand.example/", nextStartedActivity().getDataString());
    }

    @Test
    public void cameraLinkOpensTheOverlayOnItsNode() {
        // camera:<id> starts the camera overlay activity, passing the id as the node extra.
        followLink(welcome(), "camera:18");
        Intent intent = waitForStartedActivity();
        assertEquals(IBoxCameraOverlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(18, intent.getIntExtra(IBoxActivity.EXTRA_NODE_ID, 0));
    }

    @Test
    public void linkNodeOpensInTheWebScreen() {
        // Node 15 is a link node. It opens in the web screen, which loads the node's URL instead
        // of HTML.
        followLink(welcome(), "x:15");
        IBoxActivity news = showActivity(waitForStartedActivity());
        assertTrue(screen(news) instanceof IBoxFragWeb);
        WebView webView = (WebView) screen(news).getView().findViewWithTag("webview");
        assertEquals("https://www.brand.example/news", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void fileNodeIsCopiedToTheSharedFolderAndOpenedThroughTheFileProvider() {
        IBoxActivity welcome = welcome();
        // Node 16 refers to the resource cache590.txt. The file is copied to shared/ under the
        // cache dir, and its FileProvider content URI is started with a read grant so the
        // receiving app can open it.
        followLink(welcome, "x:16");
        Intent view = waitForStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.zennenia.fileprovider/shared/cache590.txt", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File copy = new File(welcome.getCacheDir(), "shared/cache590.txt");
        // The copy has the same length as the file the service serves, so the whole file was
        // copied.
        assertEquals(new File(feed, "files/cache590.txt").length(), copy.length());
    }

    @Test
    public void aFileThatCannotBeDownloadedOpensNothing() {
        IBoxActivity welcome = welcome();
        IBoxApp app = IBoxApp.Instance();
        // With the file gone from both the cache and the service, it can neither be found locally
        // nor downloaded.
        app.cache().file("cache590.txt").delete();
        new File(feed, "files/cache590.txt").delete();
        followLink(welcome, "x:16");
        // The resource manager tries four times before it reports the error.
        IBoxResourceWork[] work = {null};
        // The resource manager's works list and each work's tryCount are private, so the field
        // helper reads them by reflection. The wait ends once the work for resource 590 exists and
        // its tryCount has passed 3; only then can the test be sure no view intent will follow.
        waitFor(() -> {
            for (Object each : (List<?>) field(app.getResourceManager(), "works")) {
                if (((IBoxResourceWork) each).getResource().getId() == 590) {
                    work[0] = (IBoxResourceWork) each;
                }
            }
            return work[0] != null && (int) field(work[0], "tryCount") > 3;
        });
        // No intent was started for the file that could not be fetched.
        assertNull(nextStartedActivity());
    }

    @Test
    public void aNodeThatFailsToLoadShowsTheErrorScreen() {
        // The start is driven by hand here, not through startToMainScreen, so the node can be
        // deleted after the splash finishes and before the main screen opens.
        Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(splash::isFinishing);
        // The Website node is gone from the cache and from the service before the main screen.
        IBoxApp app = IBoxApp.Instance();
        // Node 3 is removed both from the current issue's cache folder and from the feed's nodes
        // folder.
        app.cache().file(app.issue().id, "3.xml").delete();
        new File(feed, "nodes/3.xml").delete();
        IBoxActivity main = showActivity(nextStartedActivity());
        ListView list = (ListView) screen(main).getView().findViewWithTag("listview");
        // Position 1 with id 3 selects the Website row directly, without building its view.
        list.performItemClick(null, 1, 3);
        IBoxActivity failed = showActivity(waitForStartedActivity());
        // The failed load shows the error fragment, whose HTML carries the error code 11.
        assertTrue(screen(failed) instanceof IBoxFragError);
        assertTrue(loadedHtml(failed).contains("This page could not be loaded (error 11)."));
    }
}
