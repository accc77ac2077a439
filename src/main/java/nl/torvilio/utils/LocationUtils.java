/*
 * Does great-circle math on LatLng points treated as on a sphere. distanceBetween uses the
 * haversine formula and returns meters, heading returns the initial bearing in radians, and the
 * two converters switch between degrees and radians.
 */
package nl.torvilio.utils;

import static java.lang.Math.PI;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import com.google.android.gms.maps.model.LatLng;

public class LocationUtils {

  public static double distanceBetween(LatLng a, LatLng b) {

    // deze formule berekend de afstand tussen 2 lat-lng punten
    // ongeveer hetzelfde als android.location.Location.distanceBetween
    double lata = toRad(a.latitude);
    double lona = toRad(a.longitude);
    double latb = toRad(b.latitude);
    double lonb = toRad(b.longitude);

    double dlat2 = (latb - lata) / 2;
    double dlon2 = (lonb - lona) / 2;

    // Haversine term of half the chord length squared; cc below turns it into the central angle
    // between the points.
    double ee = sin(dlat2) * sin(dlat2) + cos(lata) * cos(latb) * sin(dlon2) * sin(dlon2);

    // The atan2 form stays accurate both for very close points and for nearly opposite ones.
    double cc = 2 * atan2(sqrt(ee), sqrt(1 - ee));

    double r = 6371000; // earth radius in meters

    return (r * cc);
  }

  public static double toDegrees(double latlon) {

    // Example: PI converts to 180.0 degrees.
    return latlon/PI*180.0;
  }

  public static double toRad(double latlon) {

    return latlon/180.0*PI;
  }

  public static double heading(LatLng a, LatLng b) {

    double lata = LocationUtils.toRad(a.latitude);
    double lona = LocationUtils.toRad(a.longitude);
    double latb = LocationUtils.toRad(b.latitude);
    double lonb = LocationUtils.toRad(b.longitude);

    double lonDiff = lonb - lona;

    // Radians in the range -PI to PI, measured from north toward east: from (0,0) to (0,1) this is
    // atan2(positive, 0) = PI/2, meaning due east.
    return atan2(sin(lonDiff) * cos(latb),
                 cos(lata) * sin(latb) - sin(lata) * cos(latb) * cos(lonDiff));
  }

}
