package nl.valvovo.core;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Vector;

/**
 * Keeps the best fix from the network and GPS providers, notifies listeners of each improvement
 * and unregisters after a set number of them.
 */
public class IBoxLocationManager implements LocationListener {
	
	/**
	 * 2 × 60 × 1000 = 120,000 ms.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	
	private LocationManager locationManager;
	private Location currentLocation;
	private Vector<IBoxLocationListener> listeners = new Vector<IBoxLocationListener>();
	/**
	 * Counts accepted, better fixes since start(), not every update.
	 */
	private int count = 0;
	private int maxCount = 3;
	
	/**
	 * Synchronized with addListener and removeListener so the list does not change while it is
	 * walked.
	 */
	private synchronized void notifyListeners(Location location) {
		
		for (int i = 0; i < listeners.size(); i++) {
			
			listeners.elementAt(i).onLocationChanged(location);
		}
	}
	
	/*
	 * LocationListener
	 */
	@Override
	public void onLocationChanged(Location location) {
		
		if (isBetterLocation(location, currentLocation)) {
			
			currentLocation = location;
			count += 1;
			notifyListeners(currentLocation);
		}
		
		// A maxCount of 0 or less keeps updates running until stop(); before start() the limit is
		// 3.
		if (maxCount > 0 && count >= maxCount) {
			
			locationManager.removeUpdates(this);
		}
	}
	
	@Override
	public void onProviderDisabled(String provider) {}
	
	@Override
	public void onProviderEnabled(String provider) {}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	
	private boolean isSameProvider(String provider1, String provider2) {
		
		if (provider1 == null) {
			
			return provider2 == null;
		}
		
		return provider1.equals(provider2);
	}
	
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		
		if (location == null) {
			// No new location is never better
			return false;
		}
		
		if (currentBestLocation == null) {
			// A new location is always better than no location
			return true;
		}
		
		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		// Example: a fix 3 minutes newer wins regardless of accuracy; one 3 minutes older always
		// loses.
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		boolean isNewer = timeDelta > 0;
		
		// If it's been more than two minutes since the current location, use the new location
		if (isSignificantlyNewer) {
			
			return true;
		} else if (isSignificantlyOlder) {
			
			return false;
		}
		
		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		// Example: 250 m against 30 m gives 220, rejected even from the same provider.
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;
		
		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(location.getProvider(),
				currentBestLocation.getProvider());
		
		// Determine location quality using a combination of timeliness and accuracy
		if (isMoreAccurate) {
			
			return true;
		} else if (isNewer && !isLessAccurate) {
			
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			
			return true;
		}
		
		return false;
	}
	
	public IBoxLocationManager(Context context) {
		
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// getLastKnownLocation may return null for either provider and throws SecurityException
		// without location permission.
		currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		
		if (this.isBetterLocation(location, currentLocation)) {
			
			currentLocation = location;
		}
	}
	
	public void start(int maxCount) {
		
		count = 0;
		// Restarting resets the count and sets a new limit.
		this.maxCount = maxCount;
		
		// minTime 0 and minDistance 0 request every update from both providers.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0.0f, this);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, this);
	}
	
	public void stop() {
		
		locationManager.removeUpdates(this);
	}
	
	public Location currentLocation() {
		
		return currentLocation;
	}
	
	public synchronized void addListener(IBoxLocationListener listener) {
		
		// Adding the same listener twice has no effect.
		if (listeners.contains(listener)) {
			
			return;
		}
		
		listeners.addElement(listener);
	}
	
	public synchronized void removeListener(IBoxLocationListener listener) {
		
		if (listeners.contains(listener)) {
			
			listeners.removeElement(listener);
		}
	}
}
