/*
 * Holds the app-wide state in the single Application object. On start-up it reads the installation
 * id, token and credentials from the default SharedPreferences, loads the issue store from the
 * file cache, and keeps the stored issue only if its cached index.xml and root.xml both exist. The
 * request methods build an XML document with createRequest and post it through a connection from
 * getConnection. When the service accepts a value, they record it in preferences (remote version,
 * issue id, token) so an unchanged value is not sent again. Status, index and root node come from
 * memory first, then from cached XML files, with failures reported through the Callback. The
 * static helpers use the instance set in onCreate, so they work only after the Application exists.
 */
package nl.valvovo.core;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import nl.torvilio.service.ServiceConnection;
import nl.torvilio.service.ServiceConnectionException;
import nl.torvilio.service.ServiceResponse;
import nl.torvilio.utils.AppUtils;
import nl.torvilio.utils.DeviceUtils;
import nl.torvilio.xml.XMLDocument;
import nl.torvilio.xml.XMLElement;

/**
 * Android creates one Application object per process, and onCreate publishes it through instance,
 * which every static method here dereferences.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class IBoxApp extends Application implements IBoxLocationListener {
    // Element names used inside request documents; changing a value changes the tag the service
    // receives.
    public static final String XML_KEY_ENGINE = "engine";
    public static final String XML_KEY_INSTALLATION = "installation";
    public static final String XML_KEY_VERSION = "version";
    public static final String XML_KEY_OS = "os";
    public static final String XML_KEY_MODEL = "model";
    public static final String XML_KEY_PRODUCTION = "production";
    public static final String XML_KEY_ISSUE_ID = "issueID";
    public static final String XML_KEY_FEED_ID = "feedID";
    public static final String XML_KEY_TOKEN = "token";
    public static final String XML_KEY_USERNAME = "username";
    public static final String XML_KEY_PASSWORD = "password";
    public static final String XML_KEY_CACHE_ID = "cacheID";

    // Messages carried by the ServiceConnectionException that updateVersion and updateToken throw
    // when the reply is missing or its root is not OK.
    public static final String UNEXPECTED_EMPTY_RESPONSE = "Unexpected empty response!";
    public static final String INVALID_RESPONSE = "Invalid response!";

    // OS is sent only in the register request; ENGINE is copied into engine in onCreate, and
    // createRequest adds it to every request.
    public static final String OS = "android";
    public static final String ENGINE = "3.2";

    // Defaults for getConnection: the host is config.prefix, a dot and HOST, reached over SSL at
    // HOST_PATH; a set config.serviceUrl overrides host, port and SSL.
    public static final String HOST = "appservice.example";
    public static final String HOST_PATH = "/cgi-bin/XBoxService4SO";
    public static final boolean HOST_SSL = true;

    // Each method here that takes a Callback also signals failure by returning false or null, so
    // passing null is allowed and only silences the report.
    public interface Callback {
        void onError(IBoxError error);
    }

    // Stays null until onCreate runs; Instance() returns it as is, and the static helpers need it
    // set.
    private static IBoxApp instance;

    // Loaded from the default SharedPreferences in onCreate; each setter updates the field and the
    // stored value together.
    private String token;
    private String username;
    private String password;
    // Null until performRegister receives one from the service. Once set, createRequest adds it to
    // every request, and performStatus clears it when the service answers EBoxInvalidInstallation.
    private String installation;
    private String engine;
    private String version;
    private String model;
    private IBoxCapabilities capabilities;

    private IBoxDisplay display;
    private IBoxCache cache;
    private IBoxStore store;
    private IBoxConfig config;
    // Selected issue, restored from the store in onCreate and replaced by performIndex and
    // selectIssue; updateIssue, performIndex, getIndex and getRoot key their work on its id.
    private IBoxIssue issue;
    // status and index are cached results: getStatus and getIndex return them once set,
    // performStatus and performIndex replace them, and selectIssue clears only index.
    private IBoxStatus status;
    private IBoxIndex index;
    private IBoxNodeManager nodeManager;
    private IBoxResourceManager resourceManager;

    // Null until a fix is known; set from createLocationManager and onLocationChanged and never
    // reset.
    private LatLng currentLocation;
    private IBoxLocationManager locationManager;

    // Maps a fragment name to a class name, filled through addCustomFragment; adding a name again
    // replaces the earlier class name.
    private Map<String, String> customFragments;

    // Android runs this before any Activity, so preferences and files can be read here, but the
    // display cannot be measured yet (see initDisplay).
    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        instance = this;
        engine = ENGINE;
        version = AppUtils.getVersionName(this);
        model = DeviceUtils.getDeviceName();
        // A missing key yields null: a null installation makes performRegister register, and a
        // null token makes updateToken do nothing.
        installation = prefs.getString(IBoxPreference.INSTALLATION, null);
        token = prefs.getString(IBoxPreference.TOKEN, null);
        username = prefs.getString(IBoxPreference.USERNAME, null);
        password = prefs.getString(IBoxPreference.PASSWORD, null);

        capabilities = new IBoxCapabilities(this);
        config = new IBoxConfig();
        // cache is built before the store because store.load reads from it.
        cache = new IBoxCache(this);
        customFragments = new HashMap<String, String>();
        store = new IBoxStore();
        store.load(cache);
        // Keeps the stored selection only when index.xml and root.xml both exist under that
        // issue's id, the two files that getIndex and getRoot read. Calling cache.file with an id
        // also creates that id's directory if it is absent.
        issue = store.selected();
        if (issue != null) {
            File indexFile = cache.file(issue.id,"index.xml");
            if (!indexFile.exists()) {
                issue = null;
            } else {
                File rootFile = cache.file(issue.id, "root.xml");
                if (!rootFile.exists()) {
                    issue = null;
                }
            }
        }
        // Built fresh here, then replaced again by each successful performIndex.
        nodeManager = new IBoxNodeManager();
        resourceManager = new IBoxResourceManager();
    }

    // Removes children before their directory because File.delete cannot remove a non-empty
    // directory; the results of delete are not checked.
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child: fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    // Returns null if called before onCreate.
    public static IBoxApp Instance() {
        return instance;
    }

    // Must run before performRegister on an unregistered install, because the register request
    // reads display.
    public void initDisplay(Activity activity) {
        display = new IBoxDisplay(activity);
    }

    public String installation() {
        return installation;
    }

    public IBoxCache cache() {
        return cache;
    }

    public IBoxConfig config() {
        return config;
    }

    public IBoxDisplay display() {
        return display;
    }

    public IBoxIssue issue() {
        return issue;
    }

    // The field is set before apply, which writes to disk asynchronously, so getUsername sees the
    // new value at once.
    public void setUsername(String username) {
        this.username = username;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(IBoxPreference.USERNAME, username);
        editor.apply();
    }

    public void setPassword(String password) {
        this.password = password;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(IBoxPreference.PASSWORD, password);
        editor.apply();
    }
    // A token that differs from the stored remote_token is sent by the next updateToken.
    public void setToken(String token) {
        this.token = token;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(IBoxPreference.TOKEN, token);
        editor.apply();
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public IBoxNodeManager getNodeManager() {
        return nodeManager;
    }

    public IBoxResourceManager getResourceManager() {
        return resourceManager;
    }

    // Returns null for a name that was never added.
    public static String customFragmentByName(String fragName) {
        return instance.customFragments.get(fragName);
    }

    public static void addCustomFragment(String name, String className) {
        instance.customFragments.put(name, className);
    }

    public LatLng currentLocation() {
        return currentLocation;
    }

    // A null location is ignored, so the last fix is kept.
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
        }
    }

    // The manager is built only once; the initial fix is read before this object is added as a
    // listener.
    private void createLocationManager() {
        if (locationManager == null) {
            locationManager = new IBoxLocationManager(this);
            Location location = locationManager.currentLocation();

            if (location != null) {
                currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
            }
            locationManager.addListener(this);
        }
    }

    // Repeated calls reuse the same manager but call start again each time with the new maxCount.
    public static void startGetLocation(int maxCount) {
        instance.createLocationManager();
        instance.locationManager.start(maxCount);
    }

    // Returns a new connection on each call. Without serviceUrl, prefix "demo" gives host "demo."
    // + HOST, path HOST_PATH and SSL on. With serviceUrl, Uri supplies the host and the port (-1
    // when the URL names no port) and SSL is turned off, while the path stays HOST_PATH.
    public ServiceConnection getConnection() {
        ServiceConnection connection = new ServiceConnection();
        connection.host = config.prefix + "." + HOST;
        connection.path = HOST_PATH;
        connection.ssl = HOST_SSL;
        if (config.serviceUrl != null) {
            Uri service = Uri.parse(config.serviceUrl);
            connection.host = service.getHost();
            connection.port = service.getPort();
            connection.ssl = false;
        }

        return connection;
    }

    // Every request root holds engine and, once registered, installation; callers append their own
    // children to documentElement. Example: createRequest("register") before registering gives a
    // register root holding only engine.
    public XMLDocument createRequest(String tagName) {
        XMLDocument document = new XMLDocument();
        XMLElement root = document.createElement(tagName);
        document.appendChild(root);

        root.setElementText(XML_KEY_ENGINE, engine);
        if (installation != null) {
            root.setElementText(XML_KEY_INSTALLATION, installation);
        }

        return document;
    }

    // Does nothing and returns true when an installation is already known. On failure it calls
    // onError with IBoxError.registerFailed and returns false.
    public boolean performRegister(Callback onError) {
        if (installation == null) {
            XMLDocument document = createRequest("register");
            // Besides engine, the register request carries version, os, model, production as "1"
            // or "0", and the display and capabilities elements.
            document.documentElement().setElementText(XML_KEY_VERSION, version);
            document.documentElement().setElementText(XML_KEY_OS, OS);
            document.documentElement().setElementText(XML_KEY_MODEL, model);
            document.documentElement().setElementText(XML_KEY_PRODUCTION, config.production ? "1" : "0");
            display.saveTo(document.documentElement());
            capabilities.saveTo(document.documentElement());
            ServiceConnection connection = getConnection();
            ServiceResponse response = null;
            try {
                response = connection.post("app:register", document);
            } catch (ServiceConnectionException ex) {
                if (onError != null) {
                    onError.onError(new IBoxError(IBoxError.registerFailed));
                }
                return false;
            }
            // A null reply, a reply without a root, or a root not named register ends in the same
            // registerFailed report as a connection error.
            if (response != null) {
                XMLDocument xml = response.getXML();
                if (xml != null && xml.documentElement() != null && xml.documentElement().name().equals("register")) {
                    installation = xml.documentElement().getElementText(XML_KEY_INSTALLATION);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(IBoxPreference.INSTALLATION, installation);
                    // Storing the version as remote_version means performStatus and updateVersion
                    // send it again only after the app version changes.
                    editor.putString(IBoxPreference.REMOTE_VERSION, version);
                    editor.apply();
                    return true;
                }
            }
            if (onError != null) {
                onError.onError(new IBoxError(IBoxError.registerFailed));
            }
            return false;
        }
        return true;
    }

    // Returns false with IBoxError.statusFailed when not registered. It never registers on its own
    // except after the server rejects the installation.
    public boolean performStatus(Callback onError) {
        if (installation != null) {
            XMLDocument document = createRequest("status");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // version is added only when it differs from remote_version, for example after an
            // update changes the version name; a null remote_version always differs.
            if(version != null) {
                String remoteVersion = prefs.getString(IBoxPreference.REMOTE_VERSION, null);
                if(!version.equals(remoteVersion))
                    document.documentElement().setElementText(XML_KEY_VERSION, version);
            }

            ServiceConnection connection = getConnection();
            ServiceResponse response = null;
            try {
                response = connection.post("app:status", document);
            } catch (ServiceConnectionException ex) {
                // Only EBoxInvalidInstallation is recovered from. Dropping installation,
                // remote_issueID and remote_token forces a fresh registration and makes updateIssue
                // and updateToken resend the issue and the token, after which the status call is
                // repeated. If registration fails, response stays null and the callback fires
                // twice: once with IBoxError.registerFailed and once with IBoxError.statusFailed.
                if (!ex.getName().equals("EBoxInvalidInstallation")) {
                    if (onError != null) {
                        onError.onError(new IBoxError(IBoxError.statusFailed));
                    }
                    return false;
                }
                else {
                    installation = null;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(IBoxPreference.REMOTE_ISSUE_ID, null);
                    editor.putString(IBoxPreference.REMOTE_TOKEN, null);
                    editor.apply();
                    if (performRegister(onError)) {
                        return performStatus(onError);
                    }
                }
            }
            if (response != null) {
                XMLDocument xml = response.getXML();
                if (xml != null && xml.documentElement() != null && xml.documentElement().name().equals("status")) {
                    // remote_version is updated only after a valid status reply, so after a failed
                    // call the version is sent again next time.
                    if (version != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(IBoxPreference.REMOTE_VERSION, version);
                        editor.apply();
                    }
                    // The new status replaces any cached one; updateAvailable compares the
                    // selected issue against it.
                    status = new IBoxStatus();
                    status.readFrom(xml.documentElement());
                    return true;
                }
            }
        }
        if (onError != null) {
            onError.onError(new IBoxError(IBoxError.statusFailed));
        }
        return false;
    }

    // Throws instead of taking a Callback: either the ServiceConnectionException from post, or one
    // with UNEXPECTED_EMPTY_RESPONSE or INVALID_RESPONSE. Does nothing when version is null or
    // already equals remote_version.
    public void updateVersion() throws ServiceConnectionException {
        if (version != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String remoteVersion = prefs.getString(IBoxPreference.REMOTE_VERSION, null);
            if (!version.equals(remoteVersion)) {
                XMLDocument document = createRequest("updateVersion");
                document.documentElement().setElementText(XML_KEY_VERSION, version);

                ServiceConnection connection = getConnection();
                ServiceResponse response = connection.post("app:updateVersion", document);
                if (response == null) {
                    throw new ServiceConnectionException(UNEXPECTED_EMPTY_RESPONSE);
                }

                XMLDocument xml = response.getXML();
                if (xml == null || xml.documentElement() == null || !xml.documentElement().name().equals("OK")) {
                    throw new ServiceConnectionException(INVALID_RESPONSE);
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(IBoxPreference.REMOTE_VERSION, version);
                editor.apply();
            }
        }
    }

    // Skips the network when the server already has this issue id, tracked in remote_issueID. With
    // no issue selected it reports IBoxError.statusFailed and returns false.
    public boolean updateIssue(Callback onError) {
        if (issue != null) {
            // Ids are compared as decimal strings: issue id 42 matches a stored "42" and skips the
            // request.
            String issueId = Integer.toString(issue.id);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String remoteIssueId = prefs.getString(IBoxPreference.REMOTE_ISSUE_ID, null);
            if (issueId.equals(remoteIssueId)) {
                return true;
            }

            XMLDocument document = createRequest("updateIssue");
            document.documentElement().setElementText(XML_KEY_ISSUE_ID, issueId);

            ServiceConnection connection = getConnection();
            ServiceResponse response = null;
            try {
                response = connection.post("app:updateIssue", document);
            } catch (ServiceConnectionException ex) {
                if (onError != null) {
                    onError.onError(new IBoxError(IBoxError.statusFailed));
                }
                return false;
            }
            if (response != null) {
                XMLDocument xml = response.getXML();
                if (xml != null && xml.documentElement() != null && xml.documentElement().name().equals("OK")) {
                    // remote_issueID is written only after an OK reply, so any failure leads to a
                    // retry on the next call.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(IBoxPreference.REMOTE_ISSUE_ID, issueId);
                    editor.apply();
                    return true;
                }
            }
        }
        if (onError != null) {
            onError.onError(new IBoxError(IBoxError.statusFailed));
        }
        return false;
    }

    // Requests the index for the selected issue, or without issueID when none is selected. On a
    // complete reply it replaces issue, index and nodeManager, writes index.xml and root.xml under
    // the new issue's id, and records that issue as selected in the store.
    public boolean performIndex(Callback onError) {
        XMLDocument document = createRequest("index");
        XMLElement node = document.documentElement();
        if (node != null) {
            if (issue != null) {
                node.setElementText(XML_KEY_ISSUE_ID, Integer.toString(issue.id));
            }

            ServiceConnection connection = getConnection();
            ServiceResponse response = null;
            try {
                response = connection.post("app:index", document);
            } catch (ServiceConnectionException ex) {
                if (onError != null) {
                    onError.onError(new IBoxError(IBoxError.indexFailed));
                }
                return false;
            }
            // A reply without a stream is handled like a wrong reply.
            if (response != null && response.stream != null) {
                try {
                    XMLDocument indexDocument = response.getXML();
                    XMLElement root = indexDocument.documentElement();
                    // The reply must be an "app" root with "node", "index" and "issue" children.
                    // Anything else, or an IOException, falls through to IBoxError.indexFailed.
                    if (root != null && root.name().equals("app")) {
                        XMLElement rootNode = root.findElement("node");
                        XMLElement rootIndex = root.findElement("index");
                        XMLElement rootIssue = root.findElement("issue");
                        if (rootNode != null && rootIndex != null && rootIssue != null) {
                            issue = new IBoxIssue();
                            issue.readFrom(rootIssue);
                            // The feed id is written as a feedID attribute on the cached index
                            // element; getIndex copies index.getFeedId() into issue.feedId when it
                            // reads this file back.
                            rootIndex.setAttribute("feedID", Integer.toString(issue.feedId));
                            // Both files are written before store.save, which matches the check
                            // onCreate makes on the stored selection at the next start.
                            cache.saveStringToFile(rootIndex.getOuterXML(), issue.id, "index.xml");
                            cache.saveStringToFile(rootNode.getOuterXML(), issue.id, "root.xml");
                            store.update(issue);
                            store.select(issue);
                            store.save(cache);
                            store.cleanup(false);
                            index = new IBoxIndex();
                            index.readFrom(rootIndex);
                            nodeManager = new IBoxNodeManager();
                            return true;
                        }
                    }
                } catch (IOException ex) {
                }
            }
        }
        if (onError != null) {
            onError.onError(new IBoxError(IBoxError.indexFailed));
        }
        return false;
    }

    // Same contract as updateVersion, applied to token and remote_token: no request when token is
    // null or already sent, and remote_token is stored only after an OK reply.
    public void updateToken() throws ServiceConnectionException {
        if (token != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String remoteToken = prefs.getString(IBoxPreference.REMOTE_TOKEN, null);
            if (!token.equals(remoteToken)) {
                XMLDocument document = createRequest("updateToken");
                document.documentElement().setElementText(XML_KEY_TOKEN, token);

                ServiceConnection connection = getConnection();
                ServiceResponse response = connection.post("app:updateToken", document);
                if (response == null) {
                    throw new ServiceConnectionException(UNEXPECTED_EMPTY_RESPONSE);
                }

                XMLDocument xml = response.getXML();
                if (xml == null || xml.documentElement() == null || !xml.documentElement().name().equals("OK")) {
                    throw new ServiceConnectionException(INVALID_RESPONSE);
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(IBoxPreference.REMOTE_TOKEN, token);
                editor.apply();
            }
        }
    }

    // Finds the status entry for the selected issue's rootId and language id; an update exists
    // when that entry's id differs. Example: selected id 10 with status listing id 12 for the same
    // root and language gives true. status must already be set by performStatus or getStatus.
    public boolean updateAvailable() {
        if (issue != null) {
            IBoxIssue snapshot = status.issueBy(issue.rootId, issue.language.id);
            return snapshot != null && snapshot.id != issue.id;
        }
        return false;
    }

    // The result is memoized. When nothing is in memory, it falls back to status.xml in the cache
    // root. Both an unreadable file and a wrong root name end in IBoxError.statusFailed.
    public IBoxStatus getStatus(Callback onError) {
        // Only the memoized value or the cached file is used; no request is sent here.
        if (status != null) {
            return status;
        }

        // cache.file(String) resolves in the cache root, not in an issue directory.
        File file = cache.file("status.xml");
        if (file.exists()) {
            XMLDocument document = new XMLDocument();
            try {
                // The stream is closed in finally whether or not parsing succeeds; a failing close
                // is ignored.
                FileInputStream stream = new FileInputStream(file);
                try {
                    document.setAsXMLInputStream(stream);
                } finally {
                    try {
                        stream.close();
                    } catch (IOException ex) {
                    }
                }
                XMLElement root = document.documentElement();
                if (root != null && root.name().equals("status")) {
                    status = new IBoxStatus();
                    status.readFrom(root);
                    return status;
                }
            } catch (FileNotFoundException e) {
            }
        }

        if (onError != null) {
            onError.onError(new IBoxError(IBoxError.statusFailed));
        }
        return null;
    }

    // Memoized like getStatus but read from the selected issue's index.xml. No selected issue, no
    // file, or a root not named index each report IBoxError.statusFailed.
    public IBoxIndex getIndex(Callback onError) {
        if (index != null) {
            return index;
        }

        if (issue != null) {
            File file = cache.file(issue.id,"index.xml");
            if (file.exists()) {
                XMLDocument document = new XMLDocument();
                try {
                    FileInputStream stream = new FileInputStream(file);
                    try {
                        document.setAsXMLInputStream(stream);
                    } finally {
                        try {
                            stream.close();
                        } catch (IOException ex) {
                        }
                    }
                    XMLElement root = document.documentElement();
                    if (root != null && root.name().equals("index")) {
                        index = new IBoxIndex();
                        index.readFrom(root);
                        // issue.feedId is overwritten from the loaded index each time the file is
                        // read.
                        issue.feedId = index.getFeedId();
                        return index;
                    }
                } catch (FileNotFoundException e) {
                }
            }
        }

        if (onError != null) {
            onError.onError(new IBoxError(IBoxError.statusFailed));
        }
        return null;
    }

    // Needs both the index and root.xml of the selected issue; the parsed root element is read
    // into the node that index.getRoot() returns.
    public IBoxNode getRoot(Callback onError) {
        if (issue != null) {
            // A null callback suppresses the index error, so the caller sees only
            // IBoxError.rootFailed.
            IBoxIndex index = getIndex(null);
            if (index != null) {
                File file = cache.file(issue.id, "root.xml");
                if (file.exists()) {
                    XMLDocument document = new XMLDocument();
                    try {
                        FileInputStream stream = new FileInputStream(file);
                        try {
                            document.setAsXMLInputStream(stream);
                        } finally {
                            try {
                                stream.close();
                            } catch (IOException ex) {
                            }
                        }
                        XMLElement root = document.documentElement();
                        if (root != null && root.name().equals("node")) {
                            IBoxNode node = index.getRoot();
                            // When index.getRoot() is null, null is returned without calling
                            // onError, unlike the other failure paths.
                            if (node != null) {
                                node.readFrom(root);
                            }
                            return node;
                        }
                    } catch (FileNotFoundException e) {
                    }
                }
            }
        }

        if (onError != null) {
            onError.onError(new IBoxError(IBoxError.rootFailed));
        }
        return null;
    }

    // Clearing index makes the next getIndex read the new issue's index.xml, while status and
    // nodeManager are kept. Saving the store lets onCreate restore this selection at the next
    // start, provided both of its cache files exist.
    public void selectIssue(IBoxIssue issue) {
        index = null;
        this.issue = issue;
        store.update(issue);
        store.select(issue);
        store.save(cache);
    }

}
