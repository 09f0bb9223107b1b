/*
 * Robolectric tests of the location flows. They cover the city search and recent-location pick in
 * SetLocationActivity, editing and deleting in EditLocations, background fixes through
 * LocationServiceManager, BackgroundLocationService and LocationReceiver, and
 * LocationNameLookupTask. Each flow is checked by what it leaves in DBLocations and PrefHelper and
 * by which services it starts and which broadcasts it sends. Saved coordinates are integer
 * microdegrees.
 */
package com.elvomex.draravik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.widget.EditText;

import com.elvomex.draravik.bglocation.BackgroundLocationService;
import com.elvomex.draravik.bglocation.LocationReceiver;
import com.elvomex.draravik.bglocation.LocationServiceManager;
import com.elvomex.draravik.widgets.WidgetUpdateService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowLooper;

/**
 * The shadow makes the platform geocoder absent and empty, so any names the tests expect cannot
 * come from it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationsTest.GeocoderWithoutBackend.class)
public class LocationsTest {

    /** A device whose platform geocoder has no backend: it finds nothing. */
    @Implements(Geocoder.class)
    public static class GeocoderWithoutBackend {
        @Implementation
        protected static boolean isPresent() {
            return false;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return null;
        }

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            return null;
        }
    }

    @Rule
    public ServerRule serverRule = new ServerRule();

    private final Application context = RuntimeEnvironment.getApplication();

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    @Test
    public void aCitySearchSavesANamedLocationAndReturnsIt() {
        // The current place is Cairo (30.0444, 31.2357), so 31235700 is the old longitude the
        // result must return.
        PrefHelper.setLocation(context, 30044400, 31235700, "Cairo");
        org.robolectric.android.controller.ActivityController<SetLocationActivity> controller =
                Robolectric.buildActivity(SetLocationActivity.class).setup();
        SetLocationActivity activity = controller.get();
        activity.findViewById(R.id.setlocation_cityButton).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.dialog_searchcity_editText)).setText("Toronto");
        click(search, R.id.dialog_searchcity_okButton);
        // After OK, the latest dialog is the search progress.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Pausing and resuming mid-search checks that the progress dialog is dismissed on pause.
        controller.pause().resume();
        // ProgressDialog extends AlertDialog, so the wait also excludes it and only ends once the
        // results list is showing.
        ServerRule.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));

        assertFalse("the progress closes after a pause", progress.isShowing());
        AlertDialog results = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Toronto, CA", results.getListView().getAdapter().getItem(0));
        shadowOf(results).clickOnItem(0);
        assertFalse("the search dialog closes after a pick", search.isShowing());

        // The naming dialog is prefilled with the city name, which is then replaced with a custom
        // name.
        Dialog name = ShadowDialog.getLatestDialog();
        assertEquals("Toronto", ((EditText) name.findViewById(R.id.dialog_namelocation_editText)).getText().toString());
        ((EditText) name.findViewById(R.id.dialog_namelocation_editText)).setText("Uncle's house");
        click(name, R.id.dialog_namelocation_okButton);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(MainActivity.ACTION_SET_LOCATION, result.getAction());
        assertEquals("the old place is returned", 31235700, result.getIntExtra(SetLocationActivity.RESULT_EXTRA_OLD_LON, 0));
        UserLocation saved = DBLocations.getAllRecentLocations(context).get(0);
        assertEquals("Uncle's house", saved.name);
        // The newest saved place holds the custom name and Toronto's latitude; the preferences
        // keep the longitude as -79383200 microdegrees, which is -79.3832.
        assertEquals(43.6532, saved.lat, 1e-6);
        assertEquals("Uncle's house", PrefHelper.getUserLocationName(context));
        assertEquals(-79383200, PrefHelper.getUserLongitude(context));
    }

    @Test
    public void aRecentLocationIsPicked() {
        // Giza was accessed at 1000 and Makkah at 2000, so the recent list shows Makkah first and
        // index 1 is Giza.
        DBLocations.insertLocation(context, "Giza", 30013100, 31208900, 1000L);
        DBLocations.insertLocation(context, "Makkah", 21422500, 39826200, 2000L);
        PrefHelper.setLocation(context, 21422500, 39826200, "Makkah");
        SetLocationActivity activity = Robolectric.buildActivity(SetLocationActivity.class).setup().get();
        activity.findViewById(R.id.setlocation_recentButton).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(39826200, shadowOf(activity).getResultIntent().getIntExtra(SetLocationActivity.RESULT_EXTRA_OLD_LON, 0));
        assertEquals("Giza", PrefHelper.getUserLocationName(context));
        assertEquals(30013100, PrefHelper.getUserLatitude(context));
        // Picking Giza makes it current and moves it to the front of the recent list.
        assertEquals("Giza", DBLocations.getAllRecentLocations(context).get(0).name);
    }

    @Test
    public void editLocationsSavesAndDeletes() {
        long id = DBLocations.insertLocation(context, "Work", 30000000, 31000000, 1000L);
        Intent intent = new Intent(context, EditLocations.class).putExtra(EditLocations.KEY_LOCATION_ID, id);
        EditLocations activity = Robolectric.buildActivity(EditLocations.class, intent).setup().get();
        // 30000000 microdegrees is shown as 30.0.
        assertEquals("30.0", ((EditText) activity.findViewById(R.id.edit_locations_latitudeEdit)).getText().toString());
        ((EditText) activity.findViewById(R.id.edit_locations_locationNameEdit)).setText("Office");
        ((EditText) activity.findViewById(R.id.edit_locations_latitudeEdit)).setText("north");
        activity.findViewById(R.id.edit_locations_saveButton).performClick();
        // A non-numeric latitude blocks the save: the activity stays open and the stored name is
        // unchanged.
        assertFalse(activity.isFinishing());
        assertEquals("Work", DBLocations.getLocation(context, id).name);

        ((EditText) activity.findViewById(R.id.edit_locations_latitudeEdit)).setText("30.05");
        activity.findViewById(R.id.edit_locations_saveButton).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("Office", DBLocations.getLocation(context, id).name);
        assertEquals(30.05, DBLocations.getLocation(context, id).lat, 1e-6);

        activity = Robolectric.buildActivity(EditLocations.class, intent).setup().get();
        activity.findViewById(R.id.edit_locations_deleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is idled so the work from the confirmation runs before the row is checked.
        ShadowLooper.idleMainLooper();
        assertNull(DBLocations.getLocation(context, id));
        assertTrue(activity.isFinishing());
    }

    private static Location fix(double lat, double lon) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    @Test
    public void aFarFixSavesANewPlaceAndANearOneReusesASavedPlace() {
        // Two saved places, with Downtown current.
        DBLocations.insertLocation(context, "Pyramids", 29979200, 31134200, 1000L);
        DBLocations.insertLocation(context, "Downtown", 30044400, 31235700, 2000L);
        PrefHelper.setLocation(context, 30.0444, 31.2357, "Downtown");
        // The boot broadcast makes LocationServiceManager start BackgroundLocationService.
        new LocationServiceManager().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(BackgroundLocationService.class.getName(), started.getComponent().getClassName());
        // No Play services answer here, so the fix is fed to the service as the fused provider would.
        Robolectric.buildService(BackgroundLocationService.class, started).create().get()
                .onLocationChanged(fix(30.0460, 31.2380));
        assertEquals("within 5 km nothing changes", 2, DBLocations.getAllRecentLocations(context).size());
        assertTrue(shadowOf(context).getBroadcastIntents().isEmpty());

        LocationReceiver receiver = new LocationReceiver(context);
        // The fix (29.98, 31.135) is about 12 km from Downtown but about 0.1 km from Pyramids, so
        // the saved Pyramids entry is reused instead of a new row. Pyramids moves to the front and
        // becomes current, NotificationScheduler and then WidgetUpdateService are started, and
        // ACTION_LOCATION_UPDATED is broadcast.
        receiver.onNewLocation(fix(29.9800, 31.1350));
        assertEquals(2, DBLocations.getAllRecentLocations(context).size());
        assertEquals("Pyramids", DBLocations.getAllRecentLocations(context).get(0).name);
        assertEquals("Pyramids", PrefHelper.getUserLocationName(context));
        assertEquals(NotificationScheduler.class.getName(),
                shadowOf(context).getNextStartedService().getComponent().getClassName());
        assertEquals(WidgetUpdateService.class.getName(),
                shadowOf(context).getNextStartedService().getComponent().getClassName());
        assertEquals(LocationReceiver.ACTION_LOCATION_UPDATED, shadowOf(context).getBroadcastIntents().get(0).getAction());

        // The fix (31.21, 29.92) is far from both saved places, so a third place is saved under
        // the name Alexandria and becomes current at 31210000 microdegrees.
        receiver.onNewLocation(fix(31.2100, 29.9200));
        List<UserLocation> places = DBLocations.getAllRecentLocations(context);
        assertEquals(3, places.size());
        assertEquals("Alexandria", places.get(0).name);
        assertEquals("Alexandria", PrefHelper.getUserLocationName(context));
        assertEquals(31210000, PrefHelper.getUserLatitude(context));
        assertEquals(LocationReceiver.ACTION_LOCATION_UPDATED, shadowOf(context).getBroadcastIntents().get(1).getAction());
    }

    @Test
    public void theLookupTaskNamesAnEstimatedLocation() {
        final List<String> answers = new ArrayList<String>();
        // The listener records one string per callback: the name and country code on success, or
        // "failed".
        LocationNameLookupTask task = new LocationNameLookupTask(context, new LocationNameLookupTask.LocationNameListener() {
            @Override
            public void onSuccess(double lat, double lon, String name, String countryCode) {
                answers.add(name + " " + countryCode);
            }

            @Override
            public void onFailure(double lat, double lon) {
                answers.add("failed");
            }
        });
        // Latitude 24.87 and longitude 67.02 are passed as the two parameters; the test waits for
        // either callback and expects the success answer.
        task.execute(24.87, 67.02);
        ServerRule.await(() -> !answers.isEmpty());
        assertEquals("Karachi PK", answers.get(0));
    }
}
