/*
 * Decides whether a new fix means the user moved to another place and records it. The first of the
 * stored recent locations counts as current, and a fix within 5 km of it is ignored. For a farther
 * fix the closest stored location is found: within 5 km it is reused and its access time
 * refreshed, otherwise the fix is reverse-geocoded and inserted as a new row. The chosen location
 * goes into preferences with an ACTION_LOCATION_UPDATED broadcast, and after a move the
 * notification scheduler and widget service are restarted; a first-ever location is saved without
 * that restart.
 */
package com.elvomex.draravik.bglocation;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import com.elvomex.draravik.DBLocations;
import com.elvomex.draravik.NotificationScheduler;
import com.elvomex.draravik.PrefHelper;
import com.elvomex.draravik.ServerUtilities;
import com.elvomex.draravik.UserLocation;
import com.elvomex.draravik.widgets.WidgetUpdateService;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Handles new locations reported by the background location service.
 */
public class LocationReceiver {

    private static final String TAG = "LocationReceiver";
    public static final String ACTION_LOCATION_UPDATED = "LOCATION_UPDATED";
    private Context context;

    public LocationReceiver(Context context){
        this.context = context;
    }

    /**
     * Example: current 3 km away is ignored; 12 km away with a stored place 2 km from the fix
     * reuses that place; with the nearest stored place 8 km away a new row is inserted.
     */
    public void onNewLocation(Location location) {
        UserLocation curUserLoc = getCurrentUserLocation();

        Log.i(TAG, "Got Location "+location);
        if(curUserLoc == null){
            Log.i(TAG, "New location is the ONLY location.");
            saveNewUserLocation(location);
        }
        else{
            double distanceFromLast = distance(curUserLoc.lat, curUserLoc.lon, location.getLatitude(), location.getLongitude());
            // distance returns kilometres, so 5 means 5 km here and below.
            if(distanceFromLast > 5){
                Log.i(TAG, "New location is "+distanceFromLast+"km away from current.");
                UserLocation closestLoc = findClosestExistingLocation(location.getLatitude(), location.getLongitude());
                if(closestLoc == null){
                    saveNewUserLocation(location);
                }
                else {
                    double distClosest = distance(closestLoc.lat, closestLoc.lon, location.getLatitude(), location.getLongitude());
                    if(distClosest < 5){
                        // location already exists. Just update access time!
                        DBLocations.setAccessedAt(context, closestLoc.id, System.currentTimeMillis());
                        PrefHelper.setLocation(context, closestLoc);
                        broadcastLocationIntent(context, closestLoc);
                    }
                    else{
                        saveNewUserLocation(location);
                    }
                }

                rescheduleNotifications(context);
                refreshWidgets(context);
            }
            else{
                Log.i(TAG, "Not using new location since it's only "+distanceFromLast+"km away from old.");
            }
        }
    }

    private UserLocation findClosestExistingLocation(double lat, double lon) {
        // Scans every recent location; with equal distances the earlier entry wins because the
        // comparison is strict.
        List<UserLocation> locs = DBLocations.getAllRecentLocations(context);
        UserLocation closest = null;
        double closestDist = Double.MAX_VALUE;

        for(UserLocation loc : locs){
            double d = distance(lat, lon, loc.lat, loc.lon);
            if(d < closestDist) {
                closest = loc;
                closestDist = d;
            }
        }

        return closest;
    }

    /**
     * Spherical law of cosines on an Earth radius in metres, divided by 1000 for kilometres.
     * Example: two points on one meridian 1° of latitude apart give cosAngle = cos(1°), an angle
     * of 0.01745 rad, 0.01745 × 6,371,000 ≈ 111,195 m, about 111.2 km.
     */
    private double distance(double lat1, double lon1, double lat2, double lon2) {
        // Spherical law of cosines
        double R = 6371000; // metres
        double φ1 = Math.PI * lat1 / 180;
        double φ2 = Math.PI * lat2 / 180;
        double Δλ = (Math.PI * lon2 / 180) - (Math.PI * lon1 / 180);

        double cosAngle = Math.sin(φ1) * Math.sin(φ2) + Math.cos(φ1) * Math.cos(φ2) * Math.cos(Δλ);
        double distance = R * Math.acos(cosAngle);
        return distance/1000; // in km
    }

    private void saveNewUserLocation(Location location) {
        Geocoder gCoder = new Geocoder(context, Locale.getDefault());
        try {
            List<Address> addresses = gCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            // Only a null result, not an empty list, triggers the server lookup.
            if(addresses == null)
                addresses = ServerUtilities.getLocationInfo(location.getLatitude()+", "+location.getLongitude());

            // Name kept when no address is found.
            String locationName = "---";
            if (addresses != null && !addresses.isEmpty()) {
                Address addr = addresses.get(0);
                locationName = getAddressName(addr);
            }

            // Coordinates are stored as integer microdegrees; 51.507351 becomes 51507351, the cast
            // dropping any further fraction.
            long locId = DBLocations.insertLocation(context, locationName, (int)(location.getLatitude()*1E6), (int)(location.getLongitude()*1E6), System.currentTimeMillis());
            // Reads the stored row back, so preferences and the broadcast get the record with its
            // database id.
            UserLocation newUserLocation = DBLocations.getLocation(context, locId);
            PrefHelper.setLocation(context, newUserLocation);
            broadcastLocationIntent(context, newUserLocation);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null when no locations are stored, which makes the next fix the first saved one.
     */
    private UserLocation getCurrentUserLocation() {
        List<UserLocation> locs = DBLocations.getAllRecentLocations(context);
        return locs.isEmpty() ? null : locs.get(0);
    }

    /**
     * Picks the first non-null of locality, feature name, sub-locality, admin area and country;
     * returns null if all are null.
     */
    private String getAddressName(Address addr){
        String area = addr.getLocality();
        if(area == null)
            area = addr.getFeatureName();
        if(area == null)
            area = addr.getSubLocality();
        if(area == null)
            area = addr.getAdminArea();
        if(area == null)
            area = addr.getCountryName();
        return area;
    }

    private void rescheduleNotifications(Context context) {
        Intent i = new Intent(context, NotificationScheduler.class);
        // Stopping first means a running scheduler is torn down and started afresh, not just sent
        // another start command.
        context.stopService(i);
        context.startService(i);
    }

    private void refreshWidgets(Context context) {
        Intent i = new Intent(context, WidgetUpdateService.class);
        context.startService(i);
    }

    private void broadcastLocationIntent(Context context, UserLocation userLocation){
        // The broadcast has no extras, so only the action name signals the change.
        Intent intent = new Intent();
        intent.setAction(ACTION_LOCATION_UPDATED);
        context.sendBroadcast(intent);
    }
}
