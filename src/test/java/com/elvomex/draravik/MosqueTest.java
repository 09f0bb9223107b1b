/*
 * Exercises the mosque screens under Robolectric against the test server from ServerRule. It
 * covers MyMosque's timings, messages, errors, push registration and sharing, MasjidSearch's
 * result list, and MasjidMap's markers leading to MasjidInfo and its vote. Choosing a mosque is
 * replayed through MyMosque's menu, the search dialog and an activity result, with the chosen id
 * written to preferences. Server calls finish off the main thread, so each check after a request
 * first waits with ServerRule.await on a visible effect, such as a view's visibility, an enabled
 * checkbox or a marker count.
 */
package com.elvomex.draravik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draravik.apiv2.DraraVikApiV2;
import com.draravik.apiv2.Masjid;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MosqueTest {

    @Rule
    public ServerRule serverRule = new ServerRule();

    private final Application context = RuntimeEnvironment.getApplication();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Searches for a mosque from My mosque's menu and returns as if the search chose masjidId. */
    private void chooseMosque(MyMosque mosque, String query, int masjidId) {
        // The menu item opens the search dialog. ShadowDialog returns the latest dialog, so no
        // other dialog may open in between.
        shadowOf(mosque).clickMenuItem(R.id.mymosque_menu_setMosque);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_searchmasjid_edit)).setText(query);
        dialog.findViewById(R.id.dialog_searchmasjid_search).performClick();
        // Pressing search starts MasjidSearch with the typed query as EXTRA_QUERY.
        Intent search = shadowOf(mosque).getNextStartedActivity();
        assertEquals(query, search.getStringExtra(MasjidSearch.EXTRA_QUERY));
        // The id is written before the result arrives. This matches MasjidSearch, which stores the
        // picked id and then returns RESULT_MASJID_SET.
        PrefHelper.setIqamahMasjidId(context, masjidId);
        shadowOf(mosque).receiveResult(search, MasjidSearch.RESULT_MASJID_SET, null);
    }

    @Test
    public void myMosqueShowsTodaysTimingsOrTheServersError() {
        PrefHelper.setIqamahMasjidId(context, 1);
        final MyMosque mosque = Robolectric.buildActivity(MyMosque.class).setup().get();
        // Once the timings container is visible, the server's answer for mosque 1 has been shown.
        ServerRule.await(() -> mosque.timingsContainer.getVisibility() == View.VISIBLE);

        // The expected Fajr time steps weekly through the month, using index (day - 1) / 7 capped
        // at 3. Days 1 to 7 give 05:25, day 15 gives 14 / 7 = 2 and so 05:35, and day 22 onward
        // gives 05:40.
        int day = new DateTime().getDayOfMonth();
        String[] fajr = {"05:25", "05:30", "05:35", "05:40"};
        assertEquals(fajr[Math.min(3, (day - 1) / 7)], text(mosque, R.id.mymosque_fajrTime));
        assertEquals("Masjid Al-Noor", mosque.getSupportActionBar().getTitle());
        assertTrue(text(mosque, R.id.mymosque_date).startsWith("Timings from "));
        assertEquals(View.GONE, mosque.errorTV.getVisibility());
        LinearLayout messages = (LinearLayout) mosque.findViewById(R.id.mymosque_pushMessagesList);
        // The server's data for this mosque holds two push messages, each shown as a child view.
        assertEquals(2, messages.getChildCount());
        // The mosque turns ads off for the day it was seen.
        assertEquals(new DateTime().toString("yyyy-MM-dd"), PrefHelper.getMasjidDisabledAdsDate(context));

        // Tapping the second message opens PushMessageActivity. Building that activity from the
        // same intent shows the message's full text.
        messages.getChildAt(1).performClick();
        Intent opened = shadowOf(mosque).getNextStartedActivity();
        assertEquals(PushMessageActivity.class.getName(), opened.getComponent().getClassName());
        PushMessageActivity message = Robolectric.buildActivity(PushMessageActivity.class, opened).setup().get();
        assertEquals("Fundraising dinner on Saturday after Maghrib.", text(message, R.id.push_message_content));

        // A mosque the server does not know, as if a search had just chosen it.
        chooseMosque(mosque, "Nowhere", 42);
        // For an id the server does not know, the error view shows the server's message after two
        // line breaks, and the timings are hidden.
        ServerRule.await(() -> mosque.errorTV.getVisibility() == View.VISIBLE);
        assertEquals("\n\nNo mosque has the id 42.", text(mosque, R.id.mymosque_error));
        assertEquals(View.GONE, mosque.timingsContainer.getVisibility());
    }

    @Test
    public void afterTheFirstMosqueIsChosenRefreshShowsAndPushCanBeTurnedOn() {
        final MyMosque mosque = Robolectric.buildActivity(MyMosque.class).setup().get();
        // With no mosque chosen yet, the refresh item is hidden; the wait covers the activity's
        // startup work.
        ServerRule.await(() -> !mosque.toolbar.getMenu().findItem(R.id.mymosque_menu_refresh).isVisible());

        chooseMosque(mosque, "Noor", 1);
        // The test waits for the push checkbox to be enabled as well as the timings to show, so
        // the push step of the mosque change has finished first.
        ServerRule.await(() -> mosque.timingsContainer.getVisibility() == View.VISIBLE
                && mosque.pushNotificationsCheck.isEnabled());
        assertTrue("refresh shown", mosque.toolbar.getMenu().findItem(R.id.mymosque_menu_refresh).isVisible());
        // Quietly dropping a registration that was never made leaves push off.
        assertFalse(mosque.pushNotificationsCheck.isChecked());

        // Turning push on sends a registration. Once the checkbox is enabled again, it must show
        // checked, with the choice stored in preferences and recorded on the server.
        mosque.pushNotificationsCheck.performClick();
        ServerRule.await(() -> mosque.pushNotificationsCheck.isEnabled());
        assertTrue(mosque.pushNotificationsCheck.isChecked());
        assertTrue(PrefHelper.getMasjidPushNotificationsEnabled(context));
        // Reads a single entry of the server's registrations, so the check assumes the server
        // holds just one, tied to mosque 1.
        assertEquals(Integer.valueOf(1), serverRule.server.registrations.values().iterator().next());

        // A mosque chosen elsewhere is registered at the next update.
        PrefHelper.setIqamahMasjidId(context, 4);
        // The id was changed directly in preferences, not through the screen. GCMHelper's update
        // must still send it, so the registration's mosque becomes 4.
        new com.elvomex.draravik.push.GCMHelper(context).updateGCMRegistration(context);
        assertEquals(Integer.valueOf(4), serverRule.server.registrations.values().iterator().next());
    }

    @Test
    public void aServerFailureShowsItsCodeAndSharingAndPushStillWork() {
        // Appending /missing to the server address in the system property sends the app's requests
        // to paths the server does not serve, so it answers 404.
        System.setProperty(ServerUtilities.SERVER_SETTING, System.getProperty(ServerUtilities.SERVER_SETTING) + "/missing");
        PrefHelper.setIqamahMasjidId(context, 1);
        final MyMosque mosque = Robolectric.buildActivity(MyMosque.class).setup().get();
        ServerRule.await(() -> mosque.errorTV.getVisibility() == View.VISIBLE);
        // With no message from the server, the error view shows the generic text followed by the
        // HTTP code.
        assertEquals("\n\nThere was an unknown error. (404)", text(mosque, R.id.mymosque_error));

        // Sharing still works after the timings failed; the chooser's wrapped intent carries the
        // invitation text.
        shadowOf(mosque).clickMenuItem(R.id.mymosque_menu_share);
        Intent share = shadowOf(mosque).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("I want my masjid prayer timings"));

        // Dropping the old registration fails too; push stays off, as the user left it.
        chooseMosque(mosque, "Queens", 4);
        // The wait ends when the mosque change's push step has finished and the checkbox is
        // enabled again.
        ServerRule.await(() -> mosque.pushNotificationsCheck.isEnabled());
        assertFalse(mosque.pushNotificationsCheck.isChecked());
    }

    @Test
    public void theMosquePickedInASearchBecomesTheUsersMosque() {
        // Opening MasjidSearch with a query starts the search at once. The list adapter is set
        // once the server's results arrive.
        Intent search = new Intent(context, MasjidSearch.class).putExtra(MasjidSearch.EXTRA_QUERY, "cairo");
        final MasjidSearch activity = Robolectric.buildActivity(MasjidSearch.class, search).setup().get();
        ServerRule.await(() -> activity.getListAdapter() != null);
        ListView list = activity.getListView();
        // Two rows come back for this query. Row 1 is the mosque with id 1, shown as its name
        // followed by a newline and more detail.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(((String) list.getAdapter().getItem(1)).startsWith("Masjid Al-Noor\n"));

        // Picking the row stores its id, sets RESULT_MASJID_SET and finishes; chooseMosque follows
        // this same contract.
        shadowOf(list).performItemClick(1);
        assertEquals(1, PrefHelper.getIqamahMasjidId(context));
        assertEquals(MasjidSearch.RESULT_MASJID_SET, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theMapMarksNearbyMosquesAndOpensOneWhoseVoteTheServerCounts() {
        // A network fix timed now is set as the last known location, so the map has a position
        // once permission arrives.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(40.7306);
        here.setLongitude(-73.9352);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        MasjidMap map = Robolectric.buildActivity(MasjidMap.class).setup().get();
        // The grant is recorded in the shadow and then delivered by hand, with the last request's
        // code and result 0, which is PackageManager.PERMISSION_GRANTED.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        map.onRequestPermissionsResult(shadowOf(map).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {0});
        final GoogleMap googleMap = ((SupportMapFragment) map.getSupportFragmentManager()
                .findFragmentById(R.id.masjidmap_mapfragment)).getMap();
        // Markers appear after the nearby-mosque request returns. This position yields one mosque,
        // with its address as the snippet.
        ServerRule.await(() -> !googleMap.getMarkers().isEmpty());
        assertEquals(1, googleMap.getMarkers().size());
        Marker marker = googleMap.getMarkers().get(0);
        assertEquals("Islamic Center of Queens", marker.getTitle());
        assertEquals("57 Queens Blvd, New York", marker.getSnippet());
        // A circle is drawn at the user's position and the camera is centred there; the 1e-9
        // tolerance absorbs double rounding.
        assertEquals(40.7306, googleMap.getCircles().get(0).getCenter().latitude, 1e-9);
        assertEquals(-73.9352, googleMap.getCamera().target.longitude, 1e-9);

        // Tapping the marker's info window starts MasjidInfo, with the whole Masjid serialized
        // into the intent.
        googleMap.clickInfoWindow(marker);
        Intent info = shadowOf(map).getNextStartedActivity();
        assertEquals(MasjidInfo.class.getName(), info.getComponent().getClassName());
        Masjid masjid = (Masjid) info.getSerializableExtra(MasjidInfo.SERIALIZED_MASJID);
        assertEquals(4, masjid.id);

        final MasjidInfo infoScreen = Robolectric.buildActivity(MasjidInfo.class, info).setup().get();
        assertEquals("+1 718 555 0101", text(infoScreen, R.id.masjidinfo_phone));
        // A positive vote goes to the server, and the info text is redrawn from the counts it
        // returns. A fresh API call then confirms the server stored 21 positive votes.
        infoScreen.findViewById(R.id.masjidinfo_vote_good).performClick();
        ServerRule.await(() -> text(infoScreen, R.id.masjidinfo_vote_info).startsWith("21/"));
        assertEquals("21/22 confirmed this mosque.", text(infoScreen, R.id.masjidinfo_vote_info));
        assertEquals(21, new DraraVikApiV2(context).getNearbyMasjids(40.7306, -73.9352).get(0).votePositive);

        // Passing MasjidInfo's result code back to the map makes it fetch the mosques again. Once
        // the latest dialog closes, there must still be one marker, so the old markers were
        // replaced rather than added to.
        shadowOf(map).receiveResult(info, shadowOf(infoScreen).getResultCode(), null);
        ServerRule.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("the refetched mosques replace the old markers", 1, googleMap.getMarkers().size());
    }
}
