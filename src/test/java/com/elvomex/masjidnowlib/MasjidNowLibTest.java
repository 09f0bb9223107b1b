package com.elvomex.masjidnowlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;
import android.widget.EditText;

import com.elvomex.draravik.DBLocations;
import com.elvomex.draravik.Home;
import com.elvomex.draravik.LocationsTest;
import com.elvomex.draravik.MasjidMap;
import com.elvomex.draravik.PrefHelper;
import com.elvomex.draravik.Qiblah;
import com.elvomex.draravik.R;
import com.elvomex.draravik.ScreensTest;
import com.elvomex.draravik.ServerRule;
import com.elvomex.draravik.UserLocation;
import com.elvomex.masjidnowlib.bglocation.LocationReceiver;
import com.elvomex.masjidnowlib.daydream.SalahDayDream;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MasjidNowLibTest {

    @Rule
    public ServerRule serverRule = new ServerRule();

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void addMasjid2PostsTheFormThatTheServerStores() {
        Intent intent = new Intent(context, AddMasjid2.class).putExtra("Masjid Latitude", 40742000)
                .putExtra("Masjid Longitude", -73918000).putExtra("Masjid City", "New York");
        AddMasjid2 form = Robolectric.buildActivity(AddMasjid2.class, intent).setup().get();
        form.findViewById(R.id.addmasjid2_saveButton).performClick();
        assertFalse("a name is required", form.isFinishing());

        ((EditText) form.findViewById(R.id.addmasjid2_name)).setText("Masjid Al-Falah");
        ((EditText) form.findViewById(R.id.addmasjid2_phone)).setText("+1 718 555 0199");
        form.findViewById(R.id.addmasjid2_saveButton).performClick();
        assertTrue(form.isFinishing());
        ServerRule.await(() -> !serverRule.server.addedMasjids.isEmpty());
        Map<String, String> posted = serverRule.server.addedMasjids.get(0);
        assertEquals("Masjid Al-Falah", posted.get("name"));
        assertEquals("New York", posted.get("city"));
        assertEquals("40742000", posted.get("latitude"));
        assertEquals("-73918000", posted.get("longitude"));
        assertEquals("United States", posted.get("country"));
    }

    @Test
    public void addMasjid2DiscardsTheFormWithoutPosting() {
        AddMasjid2 form = Robolectric.buildActivity(AddMasjid2.class).setup().get();
        ((EditText) form.findViewById(R.id.addmasjid2_name)).setText("Masjid Al-Falah");
        form.findViewById(R.id.addmasjid2_discardButton).performClick();
        assertTrue(form.isFinishing());
        assertTrue(serverRule.server.addedMasjids.isEmpty());
    }

    @Test
    public void favoritesAndSavedLocationsAreOneStore() {
        FavoritesDBAdapter favorites = new FavoritesDBAdapter(context).open();
        long id = favorites.insertLocationFavorite("Mosque", 21422500, 39826200);
        assertEquals("Mosque", DBLocations.getLocation(context, id).name);

        DBLocations.insertLocation(context, "Home", 30044400, 31235700, System.currentTimeMillis() + 1000);
        Cursor all = favorites.getAllLocationFavorites();
        assertEquals(2, all.getCount());
        all.moveToFirst();
        assertEquals("Home", all.getString(all.getColumnIndex("name")));
        Cursor one = favorites.getLocationFavorite(id);
        assertEquals(39826200, one.getInt(one.getColumnIndex("longitude")));
        favorites.close();
    }

    @Test
    public void editFavoritesRenamesAndDeletes() {
        long id = DBLocations.insertLocation(context, "Work", 30000000, 31000000, 1000L);
        Intent intent = new Intent(context, EditFavorites.class).putExtra("Favorite Id", id);
        EditFavorites edit = Robolectric.buildActivity(EditFavorites.class, intent).setup().get();
        assertEquals("30000000", ((EditText) edit.findViewById(R.id.edit_favorites_latitudeEdit)).getText().toString());
        ((EditText) edit.findViewById(R.id.edit_favorites_favoriteNameEdit)).setText("Office ");
        ((EditText) edit.findViewById(R.id.edit_favorites_longitudeEdit)).setText("31.5");
        edit.findViewById(R.id.edit_favorites_saveButton).performClick();
        assertFalse("microdegrees are whole numbers", edit.isFinishing());
        ((EditText) edit.findViewById(R.id.edit_favorites_longitudeEdit)).setText("31500000");
        edit.findViewById(R.id.edit_favorites_saveButton).performClick();
        UserLocation saved = DBLocations.getLocation(context, id);
        assertEquals("Office", saved.name);
        assertEquals(31.5, saved.lon, 1e-9);

        edit = Robolectric.buildActivity(EditFavorites.class, intent).setup().get();
        edit.findViewById(R.id.edit_favorites_deleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(DBLocations.getLocation(context, id));
    }

    @Test
    public void tabsOpenWithHomeQiblahAndMosques() {
        Tabs tabs = Robolectric.buildActivity(Tabs.class).setup().get();
        ShadowTabHost host = shadowOf(tabs.getTabHost());
        String[][] expected = {{"home", "Home", Home.class.getName()}, {"news", "Qiblah", Qiblah.class.getName()},
                {"schedule", "Mosques", MasjidMap.class.getName()}};
        for (String[] tab : expected) {
            ShadowTabHost.ShadowTabSpec spec = shadowOf(host.getSpecByTag(tab[0]));
            assertEquals(tab[1], spec.getIndicatorLabel());
            assertNotNull(spec.getIndicatorIcon());
            assertEquals(tab[2], spec.getContentAsIntent().getComponent().getClassName());
        }
        assertEquals("home", host.getCurrentTabSpec().getTag());
    }

    @Test
    public void aboutShowsTheCreditsAndLinksToTheStore() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.about_text)).getText().toString().contains("Pro version"));
        about.findViewById(R.id.about_draraVikPro).performClick();
        assertEquals("market://details?id=com.elvomex.masjidnowpro", shadowOf(about).getNextStartedActivity().getDataString());
    }

    @Test
    public void addMasjidTakesAFixToTheForm() {
        AddMasjid add = Robolectric.buildActivity(AddMasjid.class).setup().get();
        add.findViewById(R.id.addmasjid_GPSButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.742);
        fix.setLongitude(-73.918);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        Intent form = shadowOf(add).getNextStartedActivity();
        assertEquals(AddMasjid2.class.getName(), form.getComponent().getClassName());
        assertEquals(40742000, form.getIntExtra("Masjid Latitude", 0));
    }

    @Test
    @Config(shadows = LocationsTest.GeocoderWithoutBackend.class)
    public void addMasjidSaysAnAddressIsNotFoundWhenTheGeocoderHasNoBackend() {
        AddMasjid add = Robolectric.buildActivity(AddMasjid.class).setup().get();
        add.findViewById(R.id.addmasjid_addressButton).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_enteraddress_editText)).setText("Nowhere");
        dialog.findViewById(R.id.dialog_enteraddress_okButton).performClick();
        ServerRule.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Nowhere was not found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = LocationsTest.GeocoderWithoutBackend.class)
    public void setLocationStopsACancelledFixAndLooksAnAddressUpOncePerEnter() throws InterruptedException {
        SetLocation setLocation = Robolectric.buildActivity(SetLocation.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals("cancelling the wait stops the fix", 0, shadowOf(lm).getLocationUpdateListeners().size());

        setLocation.findViewById(R.id.setlocation_addressButton).performClick();
        EditText address = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_enteraddress_editText);
        address.setText("Nowhere");
        address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ServerRule.await(() -> ShadowToast.shownToastCount() > 0);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void setLocationTakesAFavoriteIntoItsOwnSettings() {
        DBLocations.insertLocation(context, "Uncle", 24860700, 67001100, 1000L);
        ActivityController<SetLocation> controller = Robolectric.buildActivity(SetLocation.class).setup();
        SetLocation setLocation = controller.get();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        setLocation.findViewById(R.id.setlocation_favoritesButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(setLocation.isFinishing());
        controller.pause();
        SharedPreferences old = context.getSharedPreferences("User Location", 0);
        assertEquals("Uncle", old.getString("User Location Name", null));
        assertEquals(67001100, old.getInt("User Longitude", 0));
    }

    @Test
    @Config(shadows = LocationsTest.GeocoderWithoutBackend.class)
    public void theOtherVersionsBackgroundLocationAndScreensaverWork() {
        // A broadcast with no fix in it changes nothing.
        new LocationReceiver().onReceive(context, new Intent().putExtra("com.google.android.location.LOCATION_AVAILABILITY", true));
        assertTrue(DBLocations.getAllRecentLocations(context).isEmpty());
        Location fix = new Location("fused");
        fix.setLatitude(21.4225);
        fix.setLongitude(39.8262);
        new LocationReceiver().onReceive(context, new Intent().putExtra("com.google.android.location.LOCATION", fix));
        assertEquals("Makkah", DBLocations.getAllRecentLocations(context).get(0).name);
        assertEquals("Makkah", PrefHelper.getUserLocationName(context));

        Window window = ScreensTest.startDream(Robolectric.buildService(SalahDayDream.class).create().get());
        assertTrue(((TextView) window.getDecorView().findViewById(R.id.daydream_timeLeft)).getText().toString().endsWith("until"));
    }
}
