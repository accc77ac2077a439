/*
 * Intercepts links clicked in the app's WebViews and turns custom schemes into app actions:
 * dialing, store links, closing the activity, alert dialogs and navigation to nodes by id. For
 * "x:" and "camera:" links it parses the optional query string into params, sets the camera flag
 * and asks the node manager for the node. onNodeCompletion later reads those two fields to choose
 * which activity to launch. A node whose face marks a cached resource file starts a second
 * asynchronous request, and onResourceCompletion copies that file into a shared cache folder and
 * opens it through a FileProvider URI. A new x: or camera: link that arrives before the node
 * overwrites params and camera.
 */
package nl.valvovo.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import nl.torvilio.utils.NameValuePair;
import nl.torvilio.utils.StrUtils;
import nl.valvovo.camera.IBoxCameraOverlayActivity;

public class IBoxWebViewClient extends WebViewClient implements IBoxNodeWork.Callback, IBoxResourceWork.Callback {
    private IBoxApp app = IBoxApp.Instance();
    private IBoxConfig config = IBoxApp.Instance().config();
    private Activity owner;
    /**
     * Query parameters of the most recent x: or camera: link, or null when that link had no query;
     * onNodeCompletion passes them to the activity it launches.
     */
    private List<NameValuePair> params;
    /**
     * True when the pending node request came from a camera: link, which makes onNodeCompletion
     * open the camera overlay activity instead of the node's own activity.
     */
    private boolean camera;

    public IBoxWebViewClient(Activity owner)
    {
        this.owner = owner;
    }

    /**
     * Returns true only when file's canonical path lies under dir. Canonical paths resolve ".."
     * and symbolic links, and the appended separator stops a sibling folder such as "shared2" from
     * matching "shared". Any IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies the whole source into dest, creating or truncating it, with one channel transfer from
     * offset 0 for the source's size. The nested finally blocks close the output and then the
     * input even when the transfer throws.
     */
    private void copyFile(File sourceFile, File destFile) throws IOException {
        FileInputStream f = new FileInputStream(sourceFile);
        try {
            FileOutputStream fos;
            fos = new FileOutputStream(destFile);
            try {
                FileChannel cin = f.getChannel();
                FileChannel cout = fos.getChannel();
                long size = cin.size();
                cin.transferTo(0L, size, cout);
            } finally {
                fos.close();
            }
        }
        finally {
            f.close();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String link)
    {
        // Returning true tells the WebView the link was handled, so it does not navigate; if no
        // dialer app exists the link is dropped silently.
        if (link.startsWith("tel:")) {
            try {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(link));
                owner.startActivity(intent);
            } catch (ActivityNotFoundException ignore) {
            }
            return true;
        }
        if (link.startsWith("market:")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(link));
                owner.startActivity(intent);
            } catch (ActivityNotFoundException ignore) {
            }
            return true;
        }
        // "x:back" must be tested before the general "x:" prefix, otherwise it would reach
        // Integer.parseInt and throw.
        if (link.equals("x:back")) {
            owner.finish();
            return true;
        }
        if (link.startsWith("x:")) {
            // Reset so that a link without a query does not reuse params left by an earlier link.
            params = null;
            int pos = link.indexOf("?");
            if (pos != -1) {
                // Dummy host so the query part can be parsed as a URI
                Uri uri = Uri.parse("http://app.example" + link.substring(pos));

                params = new ArrayList<>();
                Set<String> names = uri.getQueryParameterNames();
                for (String name : names) {
                    String value = uri.getQueryParameter(name);
                    NameValuePair param = new NameValuePair(name, value);
                    params.add(param);
                }
                // Strips the query so that only the node id remains; for example, "x:42?a=1" gives
                // params a=1 and nodeId 42.
                link = link.substring(0, pos);
            }
            // A non-numeric id throws NumberFormatException here.
            int nodeId = Integer.parseInt(link.substring(2));
            camera = false;
            // The lookup is asynchronous, and the node arrives in onNodeCompletion.
            app.getNodeManager().getNode(nodeId, this);
            return true;
        }
        if (link.startsWith("alert:")) {
            // The text after "alert:" has the form "title:message", and the title ends at the
            // first colon. For example, "alert:Info:Hello%20there" gives title "Info" and message
            // "Hello there" after URL decoding. With no colon, indexOf returns -1 and substring
            // throws.
            String msg = link.substring(6);
            String title = msg.substring(0, msg.indexOf(":"));
            msg = msg.substring(msg.indexOf(":") + 1);
            try {
                // If decoding fails, the still-encoded message is shown.
                msg = URLDecoder.decode(msg, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(owner);
            AlertDialog dlg = builder.create();
            dlg.setTitle(title);
            dlg.setMessage(msg);
            // The OK button only dismisses the dialog.
            dlg.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            });
            dlg.show();
            return true;
        }
        if (link.startsWith("camera:")) {
            params = null;
            int pos = link.indexOf("?");
            if (pos != -1) {
                Uri uri = Uri.parse("http://app.example" + link.substring(pos));

                params = new ArrayList<>();
                Set<String> names = uri.getQueryParameterNames();
                for (String name : names) {
                    String value = uri.getQueryParameter(name);
                    NameValuePair param = new NameValuePair(name, value);
                    params.add(param);
                }
                link = link.substring(0, pos);
            }
            // substring(7) skips "camera:"; for example, "camera:7?mode=x" opens node 7 in the
            // camera overlay with params mode=x.
            int nodeId = Integer.parseInt(link.substring(7));
            camera = true;
            app.getNodeManager().getNode(nodeId, this);
            return true;
        }
        // When the config asks for an external browser, only http and https links leave the app.
        // Every other link falls through to false, and the WebView loads it itself.
        if (config.useExternalBrowser) {
            if (link.startsWith("http://") || link.startsWith("https://") )
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(link));
                owner.startActivity(intent);
                return true;
            }
        }
        return false;
    }

    

    @Override
    public void onNodeCompletion(final IBoxNodeWork work, IBoxError error) {
        final IBoxNode node = work.getNode();
        if (camera) {
            IBoxFragmentFactory.launchActivity(owner, IBoxCameraOverlayActivity.class, node, params);
        } else {
            // Face 120 either opens inside the app, by switching the face's class name to the web
            // view, or hands node.link to another app.
            if (node.getFace().getId() == 120) {  // link
                if (config.externalLinkUsesInternalBrowser) {
                    node.getFace().className = "IBoxWebView";
                    IBoxFragmentFactory.launchActivityForNode(owner, node, params);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(node.link));
                    owner.startActivity(intent);
                }
            } else if (node.getFace().getId() == 520) { // cached resource file
                String file = node.file;
                if (file != null && file.startsWith("cache")) {
                    // The resource id is parsed from the file name by the StrUtils helpers, using
                    // the "cache" prefix and the "." separator. A non-numeric result throws
                    // NumberFormatException.
                    int id = Integer.parseInt(StrUtils.beforeRev(".", StrUtils.after("cache", file)));
                    // The downloaded file arrives in onResourceCompletion.
                    app.getResourceManager().getResource(id, this);
                }
            } else {
                IBoxFragmentFactory.launchActivityForNode(owner, node, params);
            }
        }
    }

    @Override
    public void onResourceCompletion(IBoxResourceWork work, IBoxError error, boolean syncInProgress) {
        // A file that could not be downloaded opens nothing.
        if (error != null) {
            return;
        }
        IBoxResource resource = work.getResource();

        // Copy file to shared folder to make it visible for external apps.

        File shareDir = new File(owner.getCacheDir(), "shared");
        if (!shareDir.exists()) {
            // The folder is created on first use.
            shareDir.mkdir();
        }

        File source = work.getPath();
        // The resource title names the copy. The check below drops any title that would resolve
        // outside the shared folder, such as one containing "../".
        File dest = new File(shareDir, resource.getTitle());
        if (!isInsideDir(shareDir, dest)) {
            return;
        }
        // An existing copy with the same length as the source is reused without copying again.
        if (!dest.exists() || dest.length() != source.length()) {
            try {
                this.copyFile(source, dest);
            } catch (IOException e) {
                // After a failed copy nothing opens.
                e.printStackTrace();
                return;
            }
        }

        // Start activity

        Uri uri = FileProvider.getUriForFile(owner, "com.zennenia.fileprovider", dest);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        // The read grant lets the receiving app open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        owner.startActivity(intent);
    }
}
