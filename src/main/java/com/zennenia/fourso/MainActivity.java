/*
 * Fills the shared IBoxConfig from IBoxApp.Instance() with this app's settings, then hands control
 * to the IBoxSplashActivity base class. The settings cover the storage dir and prefix, the splash
 * and main activities with their layouts, the browser, location and messaging switches, map pins,
 * and the camera screen's layout, buttons, titles and logo. Every assignment comes before
 * super.onCreate, so the config is complete by the time the base class's onCreate runs.
 */
package com.zennenia.fourso;

import android.os.Bundle;

import nl.valvovo.core.IBoxApp;
import nl.valvovo.core.IBoxConfig;
import nl.valvovo.ibox.IBoxActivity;
import nl.valvovo.ibox.IBoxSplashActivity;

public class MainActivity extends IBoxSplashActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The object is fetched once and edited in place; nothing is passed to the base class,
        // which has to get the values from the same IBoxApp instance.
        IBoxConfig config = IBoxApp.Instance().config();
        config.dir = "4so";
        config.prefix = "4so6";
        config.production = true;
        config.appName = "Sample Brand";
        config.autoIndex = true;
        config.splashLayoutId = R.layout.activity_splash;
        config.splashFragmentContainerId = R.id.fragment_container;
        config.splashFragmentLayoutId = R.layout.fragment_splash;
        // Given as a long literal, matching the field's type.
        config.splashDelay = 5000L;
        // Both the main activity and the general activity setting point to the same IBoxActivity
        // class.
        config.mainActivity = IBoxActivity.class;
        config.activity = IBoxActivity.class;
        config.activityLayoutId = R.layout.ibox_activity;
        config.activityFragmentContainerId = R.id.fragment_container;
        config.fragItemLayoutId = R.layout.ibox_frag_item;
        config.fragGroupLayoutId = R.layout.ibox_frag_group;
        config.fragGroupRowLayoutId = R.layout.ibox_frag_group_row;
        config.fragWebLayoutId = R.layout.ibox_frag_web;
        config.fragPhotoAlbumLayoutId = R.layout.ibox_frag_photoalbum;
        // The colour screens find their views by the same tags as the group and photo album.
        config.fragColorsLayoutId = R.layout.ibox_frag_group;
        config.fragColorsRowLayoutId = R.layout.ibox_frag_group_row;
        config.fragColorLayoutId = R.layout.ibox_frag_photoalbum;
        config.locationEnabled = false;
        config.stdPin = R.drawable.map_icon;
        config.stdIcon = R.drawable.std_icon;
        config.currentLocationPin = R.drawable.ic_maps_indicator_current_position;
        config.useExternalBrowser = false;
        config.externalLinkUsesInternalBrowser = true;
        config.defaultMenuEnabled = false;
        config.firebaseMessagingEnabled = false;
        config.cameraActivityLayoutId = R.layout.activity_camera;
        // Zero here, where the neighbouring camera settings hold real resource ids.
        config.cameraActivityCaptureButtonId = 0;
        config.cameraActivityFrameLayoutId = R.id.frameLayout;
        config.cameraActivityRelativeLayoutId = R.id.relativeLayout;
        config.cameraBackBitmapId = R.drawable.camera_back;
        config.cameraCaptureBitmapId = R.drawable.camera_takepicture;
        config.cameraNextBitmapId = R.drawable.camera_next;
        config.cameraPrevBitmapId = R.drawable.camera_prev;
        config.cameraRetakeBitmapId = R.drawable.camera_retake;
        config.cameraSaveBitmapId = R.drawable.camera_save;
        config.cameraTitleEnabled = true;
        // Both font settings are relative paths, not resource ids.
        config.cameraTitleFont = "fonts/DINPro-Regular.ttf";
        config.cameraExtraTitleEnabled = true;
        config.cameraExtraTitle = "www.brand.example";
        config.cameraExtraTitleFont = "fonts/DINPro-Regular.ttf";
        config.cameraLogoEnabled = true;
        config.cameraLogo = "cache585.png";

        // Must stay last, so that every setting above is in place before the base class's creation
        // code runs.
        super.onCreate(savedInstanceState);
    }
}
