/*
 * Runs the app start against a local content service that serves the files of the feed folder. The
 * tests cover the choice dialog for several roots or issues, the error dialog and its retry when
 * the service cannot be reached, re-registration of an installation the service does not know,
 * fetching a newer issue, caching every node and resource, the offline download of chosen items,
 * and sending the push token. Tests change the feed by editing feed.xml or node files on disk
 * before the start reads them, so each change must be made before the start it should affect.
 */
package com.zennenia.fourso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import appservice.ContentService;
import nl.valvovo.core.IBoxApp;
import nl.valvovo.core.IBoxManagerDownloadTask;
import nl.valvovo.core.IBoxManagerItem;
import nl.valvovo.firebase.FirebaseTokenRegistrationService;
import nl.valvovo.ibox.IBoxActivity;

/** J2–J5, J17, J18: the start against the content service stand-in. */
public class LoadTest extends AppTestBase {
    /**
     * after must occur in feed.xml, because insert is placed right after its first occurrence. For
     * example, editFeed("</root>", X) makes X the element that directly follows the first root.
     */
    private void editFeed(String after, String insert) throws IOException {
        File file = new File(feed, "feed.xml");
        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        int at = xml.indexOf(after) + after.length();
        Files.write(file.toPath(), (xml.substring(0, at) + insert + xml.substring(at)).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The language code and caption are derived from the number, so issue(11, 2, ...) gives code
     * l2 and caption L2. Each issue has feed 100 and root node 1.
     */
    private static String issue(int id, int language, String description) {
        return "<issue><ID>" + id + "</ID><description>" + description + "</description><language><ID>" + language
                + "</ID><code>l" + language + "</code><caption>L" + language + "</caption></language>"
                + "<feedID>100</feedID><node>1</node></issue>";
    }

    private static AlertDialog waitForDialog() {
        // A dialog that has been created but is not yet showing does not count, so the wait checks
        // both conditions.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String itemText(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // The item text is read from the adapter, so no row view needs to be laid out.
        return list.getAdapter().getItem(position).toString();
    }

    private static void chooseAndReachMainScreen(AlertDialog dialog, int position) {
        // Choosing an item lets the start continue; the main screen's intent is then started and
        // shown.
        shadowOf(dialog).clickOnItem(position);
        showActivity(waitForStartedActivity());
    }

    @Test
    public void severalRootsAreListedAndTheChosenRootsIssueLoads() throws IOException {
        editFeed("</root>", "<root><ID>2</ID><title>Second brand</title>" + issue(20, 1, "Second edition") + "</root>");
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = waitForDialog();
        // The roots are listed in feed order: the original root first, then the one appended after
        // it.
        assertEquals("Sample Brand", itemText(dialog, 0));
        assertEquals("Second brand", itemText(dialog, 1));
        chooseAndReachMainScreen(dialog, 1);
        // Issue 20 belongs only to the appended root, so this proves the second root's issue was
        // the one loaded.
        assertEquals(20, IBoxApp.Instance().issue().id);
    }

    @Test
    public void severalIssuesOfOneRootAreListedAndTheChosenOneLoads() throws IOException {
        // The added issue 11 has language 2, so the single root now offers two issues to choose
        // from.
        editFeed("</issue>", issue(11, 2, "Second language"));
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = waitForDialog();
        assertEquals("Sample edition", itemText(dialog, 0));
        assertEquals("Second language", itemText(dialog, 1));
        chooseAndReachMainScreen(dialog, 1);
        assertEquals(11, IBoxApp.Instance().issue().id);
    }

    @Test
    public void serviceDownShowsTheErrorAndRetryRecovers() throws IOException {
        int closedPort;
        // Binding to port 0 takes a free port. Closing the socket leaves nothing listening there,
        // so the start's connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        IBoxApp.Instance().config().serviceUrl = "http://127.0.0.1:" + closedPort;
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = waitForDialog();
        // Error 1 is the code the start reports when the service cannot be reached.
        assertEquals("Loading failed (error 1).", shadowOf(dialog).getMessage().toString());

        // The service URL is pointed back at the running service before retrying, so the positive
        // button's retry can succeed.
        IBoxApp.Instance().config().serviceUrl = service.url();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An activity start is the sign that the retried start completed, and that completion is
        // what sets the installation.
        waitFor(() -> shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertNotNull(IBoxApp.Instance().installation());
    }

    @Test
    public void anInstallationTheServiceForgotRegistersAgain() throws IOException {
        startToMainScreen();
        // Registers push-token-1 against the first service's installation.
        Robolectric.buildIntentService(FirebaseTokenRegistrationService.class,
                new Intent().putExtra("token", "push-token-1")).handleIntent();
        String first = IBoxApp.Instance().installation();
        // A new service on a fresh port serves the same feed but has no record of the first
        // installation.
        ContentService restarted = new ContentService(0, feed);
        restarted.start();
        try {
            IBoxApp.Instance().config().serviceUrl = restarted.url();
            startToMainScreen();
            // Starting against the restarted service yields a different installation, and that new
            // installation is known to the new service.
            String second = IBoxApp.Instance().installation();
            assertNotEquals(first, second);
            assertNotNull(restarted.installation(second));
            // The push service runs again, with no new token: the new installation gets the one kept.
            Robolectric.buildIntentService(FirebaseTokenRegistrationService.class, new Intent()).handleIntent();
            assertEquals("push-token-1", restarted.installation(second).get("token"));
        } finally {
            restarted.stop();
        }
    }

    @Test
    public void aNewerIssueForTheSameRootAndLanguageIsFetched() throws IOException {
        startToMainScreen();
        // Issue 11 keeps language 1 and the same root, so it replaces the current issue. Node 2's
        // title is changed as well, so the check below shows that node content is fetched again
        // rather than reused from the cache.
        editFeed("</issue>", issue(11, 1, "Newer edition"));
        Path child = new File(feed, "nodes/2.xml").toPath();
        String xml = new String(Files.readAllBytes(child), StandardCharsets.UTF_8);
        Files.write(child, xml.replace("<title>Welcome</title>", "<title>Welcome back</title>").getBytes(StandardCharsets.UTF_8));
        IBoxActivity main = startToMainScreen();
        assertEquals(11, IBoxApp.Instance().issue().id);
        // The service records issueID "11" for the installation, so the app reported the issue it
        // switched to.
        assertEquals("11", service.installation(IBoxApp.Instance().installation()).get("issueID"));
        // The first row now reads "Welcome back", the edited title of node 2.
        assertEquals("Welcome back", StartTest.rowTexts(ScreensTest.screen(main).getView()).get(0));
    }

    @Test
    public void theStartCachesEveryNodeAndResourceOfTheFeed() {
        startToMainScreen();
        IBoxApp app = IBoxApp.Instance();
        // The root's content comes with the index, as root.xml.
        assertTrue(app.cache().file(10, "root.xml").exists());
        // 1.xml is exempt because node 1 is the issue's root, whose content the cache holds as
        // root.xml.
        for (String node : new File(feed, "nodes").list()) {
            assertTrue(node, node.equals("1.xml") || app.cache().file(10, node).exists());
        }
        // Resources are looked up by file name alone, without an issue id.
        for (String resource : new File(feed, "files").list()) {
            assertTrue(resource, app.cache().file(resource).exists());
        }
    }

    @Test
    public void theOfflineDownloadMarksEachItemItFetchedOrFoundCached() {
        startToMainScreen();
        IBoxApp app = IBoxApp.Instance();
        // Removing one resource forces one real download, while 585 and node 2 stay cached.
        app.cache().file("cache586.png").delete();
        List<IBoxManagerItem> items = new ArrayList<>();
        // Each pair is {kind, id}: 585 and 586 are resource ids with kind 1, and 2 is a node id
        // with kind 0.
        for (int[] kindAndId : new int[][] {{1, 585}, {1, 586}, {0, 2}}) {
            IBoxManagerItem item = new IBoxManagerItem();
            item.kind = kindAndId[0];
            item.id = kindAndId[1];
            items.add(item);
        }
        List<IBoxManagerItem> completed = new ArrayList<>();
        // execute runs the task in the background. The completion callback fills completed, and
        // waitFor polls until it is non-empty.
        new IBoxManagerDownloadTask(new IBoxManagerDownloadTask.Callback() {
            public void onDownloadProgress(long done, long total) { }
            public void onDownloadCompletion(List<IBoxManagerItem> items) { completed.addAll(items); }
        }, items).execute();
        waitFor(() -> !completed.isEmpty());
        for (IBoxManagerItem item : completed) {
            // ok must be set both for the item fetched anew and for the items found already
            // cached.
            assertTrue(item.kind + ":" + item.id, item.ok);
        }
        // The deleted resource is back in the cache after the download.
        assertTrue(app.cache().file("cache586.png").exists());
    }

    @Test
    public void thePushTokenReachesTheService() {
        startToMainScreen();
        Intent intent = new Intent().putExtra("token", "push-token-1");
        // handleIntent runs the registration service on this intent before returning.
        Robolectric.buildIntentService(FirebaseTokenRegistrationService.class, intent).handleIntent();
        assertEquals("push-token-1", service.installation(IBoxApp.Instance().installation()).get("token"));
        // Besides sending the token, the registration subscribes to the "global" topic.
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("global"));
    }
}
