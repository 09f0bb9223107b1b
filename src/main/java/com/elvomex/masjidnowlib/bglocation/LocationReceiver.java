package com.elvomex.masjidnowlib.bglocation;

import android.content.BroadcastReceiver;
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
import com.google.android.gms.location.FusedLocationProviderApi;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Broadcast receiver that receives intents from the Fused Location Provider.
 */
public class LocationReceiver extends BroadcastReceiver {

    private static final String TAG = "LocationReceiver";

    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        // The fused provider puts the fix under this extra key; a broadcast without it, such as
        // an availability update, carries no fix and changes nothing.
        Location location = intent.getParcelableExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED);
        if (location == null) {
            return;
        }
        // Store current location in pref
        UserLocation curUserLoc = getCurrentUserLocation();
        // With no stored locations the fix is saved as is, and no notifications or widgets are
        // refreshed.
        if(curUserLoc == null) {
            Log.i(TAG, "New location is the ONLY location.");
            saveNewUserLocation(location);
        } else {
            double distanceFromCur =
                    distance(curUserLoc.lat, curUserLoc.lon,
                            location.getLatitude(), location.getLongitude());
            // Moves under 10 km from the current location are ignored, so small drift changes
            // nothing.
            if(distanceFromCur > 10) {  // X km away from cur location
                Log.i(TAG, "New location is " + distanceFromCur + "km away from current.");
                // Before inserting, looks for a stored place near the new fix so a return to a
                // known place reuses its row.
                UserLocation closestExisting =
                        findClosestExistingLocation(location.getLatitude(), location.getLongitude());
                if(closestExisting == null) {
                    saveNewUserLocation(location);
                } else {
                    double distFromClosest =
                            distance(closestExisting.lat, closestExisting.lon,
                                    location.getLatitude(), location.getLongitude());
                    // If the closest older location is over X km away, then add new location
                    if(distFromClosest < 10) {
                        // Update the accessedAt value
                        DBLocations.setAccessedAt(context, closestExisting.id, System.currentTimeMillis());
                        // And set it as new location
                        PrefHelper.setLocation(context, closestExisting);
                    } else {
                        saveNewUserLocation(location);
                    }
                }
                // Clear old notifications, and reschedule new one at new time
                rescheduleNotifications(context);
                // Update widgets appropriately.
                refreshWidgets(context);
            } else {
                Log.i(TAG, "Not using new location since it's only " +
                        distanceFromCur + "km away from old.");
            }
        }
    }

    // Find the stored location closest to the given coordinates.
    private UserLocation findClosestExistingLocation(double nlat, double nlon) {
        List<UserLocation> locs = DBLocations.getAllRecentLocations(context);
        // Starts at the largest double so the first stored location always wins; an empty list
        // returns null.
        double minDistBase = Double.MAX_VALUE;
        UserLocation closestExisting = null;
        for(UserLocation existing : locs) {
            double distFromClosest =
                    distance(nlat, nlon, existing.lat, existing.lon);
            if(distFromClosest < minDistBase) {
                closestExisting = existing;
                minDistBase = distFromClosest;
            }
        }
        return closestExisting;
    }

    // Compute the distance between two lat,lon coordinates, in km
    private double distance(double lat1, double lon1, double lat2, double lon2) {
        // Degrees to radians; for example 180 degrees becomes pi.
        double φ1 = (Math.PI * lat1)/180 , φ2 = (Math.PI * lat2)/180;
        double Δλ = (Math.PI * lon2)/180 - (Math.PI * lon1)/180;
        // Earth radius in metres; the result is divided by 1000 to give km.
        double R = 6371000;
        // using the "Spherical Law of Cosines":
        return (Math.acos( Math.sin(φ1)*Math.sin(φ2) + Math.cos(φ1)*Math.cos(φ2) * Math.cos(Δλ) ) * R) / 1000;
    }

    // Call this only if the new location is more than 10km away from all old ones
    private void saveNewUserLocation(Location location) {

        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(
                    location.getLatitude(), location.getLongitude(), 1);

            if(addresses == null) {
                // Falls back to a server lookup only when the geocoder returns null, not when it
                // returns an empty list.
                addresses = ServerUtilities.getLocationInfo(location.getLatitude() + ", " + location.getLongitude());
            }

            // Stored as the name when no address comes back; getAddressName itself may still
            // return null.
            String locationName = "---";
            if(addresses != null && !addresses.isEmpty()) {
                Address addr = addresses.get(0);
                locationName = getAddressName(addr);
            }

            // Coordinates are stored as integer microdegrees; for example 51.5074 becomes
            // 51507400.
            long locId =
                    DBLocations.insertLocation(context,
                            locationName,
                            (int)(location.getLatitude() * 1E6),
                            (int)(location.getLongitude() * 1E6),
                            System.currentTimeMillis());

            UserLocation newUserLocation = DBLocations.getLocation(context, locId);
            PrefHelper.setLocation(context, newUserLocation);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Return the current location, which in our case is the most recent location
    private UserLocation getCurrentUserLocation() {
        // We fetch the ALL the locations based on accessedAt
        List<UserLocation> locs = DBLocations.getAllRecentLocations(context);
        // The list is read in accessedAt order, so the first item is the latest accessed place.
        if(locs.isEmpty()) {
            return null;
        } else {
            return locs.get(0);
        }
    }

    private String getAddressName(Address addr) {
        // Tries progressively broader names: city, feature, district, region, then country; null
        // if all are absent.
        String area = addr.getLocality();
        if(area == null)
            area = addr.getFeatureName();
        if(area == null)
            area = addr.getSubLocality();
        if(area == null)
            area = addr.getAdminArea(); // at least prints something... albeit a state/province
        if(area == null)
            area = addr.getCountryName(); // at least prints something.. it should anyway
        return area;
    }

    private void rescheduleNotifications(Context context) {
        Intent i = new Intent(context, NotificationScheduler.class);
        // Stopping first makes the scheduler start over and rebuild notifications for the new
        // place.
        context.stopService(i);
        context.startService(i);
    }

    private void refreshWidgets(Context context) {
        Intent i = new Intent(context, WidgetUpdateService.class);
        context.startService(i);
    }
}
