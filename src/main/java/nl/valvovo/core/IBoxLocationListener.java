package nl.valvovo.core;

import android.location.Location;

/**
 * Receives each location that IBoxLocationManager accepts as better than its current one.
 */
public interface IBoxLocationListener {
	
	public void onLocationChanged(Location location);
}
