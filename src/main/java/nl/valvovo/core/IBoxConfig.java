/*
 * Holds settings as public fields that keep Java defaults (false, 0, null) until assigned. IBoxApp
 * creates one empty instance and reads production, prefix and serviceUrl when registering and
 * connecting.
 */
package nl.valvovo.core;

@SuppressWarnings({"unused", "WeakerAccess", "SameParameterValue"})
public class IBoxConfig {
    // Sent as "1" or "0" in the register request.
    public boolean production;
    // Joined with a dot in front of HOST to form the default service host; for example "demo"
    // gives "demo." + HOST, and a null prefix yields a host starting with "null.".
    public String prefix;
    public String dir;
    public Class<?> activity;
    public Class<?> mainActivity;
    public int activityLayoutId;
    public int activityFragmentContainerId;
    public int notificationIcon;
    public int fragGroupLayoutId;
    public int fragGroupRowLayoutId;
    public int fragItemLayoutId;
    public int fragColorLayoutId;
    public int fragColorsLayoutId;
    public int fragColorsRowLayoutId;
    public int fragPhotoAlbumLayoutId;
    public int fragWebLayoutId;
    public int currentLocationPin;
    public int stdPin;
    public int stdIcon;
    public int menuBackground;
    public int menuOverlay;
    public int menuIconMore;
    public int menuIconBackground;
    public int menuIconBackgroundHighlighted;
    public int cameraActivityLayoutId;
    public int cameraActivityRelativeLayoutId;
    public int cameraActivityFrameLayoutId;
    public int cameraActivityCaptureButtonId;
    public int cameraCaptureBitmapId;
    public int cameraPrevBitmapId;
    public int cameraNextBitmapId;
    public int cameraFlipBitmapId;
    public int cameraRetakeBitmapId;
    public int cameraSaveBitmapId;
    public int cameraBackBitmapId;
    public boolean cameraTitleEnabled;
    public String cameraTitleFont;
    public String cameraLogo;
    public boolean cameraLogoEnabled;
    public String cameraExtraTitle;
    public boolean cameraExtraTitleEnabled;
    public String cameraExtraTitleFont;
    public boolean cameraFlipEnabled;
    public long splashDelay;
    public boolean useExternalBrowser;
    public boolean externalLinkUsesInternalBrowser;
    public String appName;
    public boolean autoIndex;
    public int splashLayoutId;
    public int splashFragmentLayoutId;
    public int splashFragmentContainerId;
    public boolean locationEnabled;
    public boolean defaultMenuEnabled;
    public boolean firebaseMessagingEnabled;
    // Where the content service is, as "http://host:port" (plain http); unset, the app uses its
    // https host.
    public String serviceUrl;

}
