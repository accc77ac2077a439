/*
 * Parses a location lookup result: an address and its latitude and longitude read from a result
 * element. isValid is true only when the address is non-empty and both coordinates parse as
 * numbers.
 */
package nl.valvovo.core;

import com.google.android.gms.maps.model.LatLng;

import nl.torvilio.xml.XMLElement;

public class IBoxLocation {
	
	public String address;
	public double latitude;
	public double longitude;
	/**
	 * Stays false when the element is null, has no result child, or has an empty address.
	 */
	public Boolean isValid = false;
	
	public IBoxLocation(XMLElement xmlElement) {
		
		if (xmlElement != null) {
			
			XMLElement labelElement = xmlElement.findElement("result");
			
			if (labelElement != null) {
				
				this.address = labelElement.getElementText("address");
				
				// The address must be non-empty before the coordinates are parsed.
				if (this.address.length() > 0) {
					
					this.isValid = true;
					
					try {
						
						this.latitude = Double.parseDouble(labelElement.getElementText("latitude"));
						this.longitude = Double.parseDouble(labelElement.getElementText("longitude"));
					} catch (NumberFormatException e) {
						
						// Coordinate text that cannot be parsed invalidates the whole location,
						// even though the address was found.
						this.isValid = false;
					}
				}
			}
			
		}
	}
	
	/**
	 * Latitude and longitude stay 0.0 unless they were parsed, so this yields (0, 0) for an
	 * invalid location.
	 */
	public LatLng getLatLng() {
		
		return new LatLng(latitude, longitude);
	}
	
}
