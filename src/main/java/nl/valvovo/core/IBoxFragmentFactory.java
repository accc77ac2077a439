/*
 * Maps a node to the fragment class that displays it and creates that fragment through reflection,
 * and starts the configured activity for a node. The face's class name is looked up first in
 * IBoxApp's custom fragment table, then in a fixed table of built-in names, and finally falls back
 * to IBoxFragItem.
 */
package nl.valvovo.core;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import nl.torvilio.utils.NameValuePair;
import nl.valvovo.fragment.IBoxFragColor;
import nl.valvovo.fragment.IBoxFragColors;
import nl.valvovo.fragment.IBoxFragGroup;
import nl.valvovo.fragment.IBoxFragItem;
import nl.valvovo.fragment.IBoxFragMap;
import nl.valvovo.fragment.IBoxFragPhoto;
import nl.valvovo.fragment.IBoxFragPhotoAlbum;
import nl.valvovo.fragment.IBoxFragWeb;
import nl.valvovo.ibox.IBoxActivity;

public class IBoxFragmentFactory {
	
	/**
	 * Always returns a class, because every unmatched case ends at the IBoxFragItem default.
	 */
	private static Class<?> getFragmentClassForNode(IBoxNode node) {
		
		Class<?> cls = null;
		String clsname = node.getFace().getClassName();
		// A custom mapping takes priority over the built-in names below.
		String custompath = IBoxApp.customFragmentByName(clsname);
		
		if (custompath != null) {
			
			try {
				
				cls = Class.forName(custompath);
			} catch (ClassNotFoundException e) {
				
				cls = null;
			}
		}
		
		// For example "IBoxWebView" gives IBoxFragWeb, while an unknown name such as "Foo", or a
		// null class name, falls through to IBoxFragItem.
		if (cls == null && clsname != null) {
			
			switch (clsname) {
			
			case "IBoxItemView":
				
				cls = IBoxFragItem.class;
				break;
			case "IBoxGroupView":
				
				cls = IBoxFragGroup.class;
				break;
			case "IBoxWebView":
				
				cls = IBoxFragWeb.class;
				break;
			case "VerfColorsView":
				
				cls = IBoxFragColors.class;
				break;
			case "VerfColorView":
				
				cls = IBoxFragColor.class;
				break;
			case "IBoxMapView":
				
				cls = IBoxFragMap.class;
				break;
			case "IBoxPhotoAlbum":
				
				cls = IBoxFragPhotoAlbum.class;
				break;
			case "IBoxPhoto":
				
				cls = IBoxFragPhoto.class;
				break;
			}
		}
		
		if (cls == null) {
			
			cls = IBoxFragItem.class;
		}
		
		return cls;
	}
	
	/**
	 * True only when the check returns ConnectionResult.SUCCESS; any other status, such as missing
	 * or outdated services, gives false.
	 */
	public static boolean isGooglePlayServicesAvailable() {
		
		int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(IBoxApp.Instance());
		return status == ConnectionResult.SUCCESS;
	}
	
	/**
	 * Uses the class's no-argument constructor, made accessible so that a non-public one also
	 * works; if any listed reflection exception occurs, the result is null.
	 */
	public static Fragment createFragmentForNode(IBoxNode node) {
		
		Fragment fragment = null;
		Class<?> cls = getFragmentClassForNode(node);
		
		if (cls != null) {
			
			Constructor<?> constructor = null;
			
			try {
				
				constructor = cls.getDeclaredConstructor();
				constructor.setAccessible(true);
				fragment = (Fragment) constructor.newInstance();
			} catch (NoSuchMethodException | IllegalArgumentException |
					InstantiationException | IllegalAccessException | InvocationTargetException ex) {}
		}
		
		return fragment;
	}
	
	public static void launchActivity(Context context, Class<?> activityClass, IBoxNode node, List<NameValuePair> params) {
		
		Intent intent = new Intent();
		
		intent.setClass(context, activityClass);
		
		// The node ID and the extra parameters are put on the intent only when a node is given;
		// with a null node, params are ignored and the activity starts without extras.
		if (node != null) {
			
			intent.putExtra(IBoxActivity.EXTRA_NODE_ID, node.getId());
			
			if (params != null) {
				
				for (NameValuePair nameValuePair : params) {
					
					// Each pair becomes a string extra, and a later pair with the same name
					// replaces an earlier one.
					intent.putExtra(nameValuePair.getName(), nameValuePair.getValue());
				}
			}
		}
		
		context.startActivity(intent);
	}
	
	public static void launchActivityForNode(Context context, IBoxNode node, List<NameValuePair> params) {
		
		// The activity class comes from the app configuration, so every node opens the same
		// configured activity.
		launchActivity(context, IBoxApp.Instance().config().activity, node, params);
	}
}
