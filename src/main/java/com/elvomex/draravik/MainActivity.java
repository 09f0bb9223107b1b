/*
 * Main screen that hosts the navigation drawer, the toolbar and the content fragments, and keeps
 * the user's location in step across them. onCreate builds the UI, counts launches and picks the
 * first-run or returning-run path: location permission, a one-off location estimate and default
 * preferences. A newly found location is reverse-geocoded by LocationNameLookupTask, whose
 * callbacks store it. A location change from the drawer list, SetLocationActivity's result, those
 * callbacks or a broadcast ends in updateLocation, which refreshes the toolbar, drawer header,
 * notifications and widgets. onResume restarts the background location, notification and widget
 * services each time the screen returns.
 */
package com.elvomex.draravik;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvomex.draravik.bglocation.BackgroundLocationService;
import com.elvomex.draravik.bglocation.LocationReceiver;
import com.elvomex.draravik.push.GCMHelper;
import com.elvomex.draravik.widgets.WidgetUpdateService;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Implements the lookup listener so onSuccess and onFailure below receive the result of the
 * reverse-geocoding task started in findLocationName.
 */
public class MainActivity extends AppCompatActivity implements LocationNameLookupTask.LocationNameListener
{

    private static final String TAG = "MainActivity";

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * both places must use the same value.
     */
    public static final int PERMISSIONS_REQUEST_LOCATION = 1;

    /**
     * Holds the most recent lookup task so onStop can clear its estimated-location flag; it stays
     * null until findLocationName runs.
     */
    private LocationNameLookupTask locationNameLookupTask;

    /**
     * Set to this in onCreate so anonymous listeners and dialogs can reach the activity as a
     * Context.
     */
    Context context;

    DrawerLayout drawer;
    ActionBarDrawerToggle drawerToggle;

    private Toolbar toolbar;

    /**
     * onActivityResult reacts to a returned intent only when its action equals this string; other
     * results are ignored.
     */
    public static final String ACTION_SET_LOCATION = "com.draravik.action.SET_LOCATION";

    /**
     * The order of calls matters: setupToolbar must run before estimateLocation, which writes the
     * toolbar subtitle, and setupDrawer before setupDrawerToggle, which needs both the toolbar and
     * the drawer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root_layout);
        this.context = this;

        this.drawer = (DrawerLayout)findViewById(R.id.root_drawer);

        // Runs before increaseRunCount, so the first fragment receives the count from before this
        // launch, which is 0 on a fresh install.
        setupDefaultScreen();
        setupToolbar();
        setupDrawer();
        setupDrawerToggle();

        // The count is read before it is increased, so runCount describes earlier launches only;
        // the first launch sees 0 and takes the new-install path.
        int runCount = DraraVik.getRunCount(this);
        DraraVik.increaseRunCount(this);

        boolean newApp = (runCount == 0);

        if (newApp) {
            // This is a new app install.
            SmartPrefs.setSmartDefaults(this, null);
            // Below Android M location permission is granted at install time, so the last known
            // fix can be read at once; on M and later nothing is read here and location arrives
            // through the background service once permission is granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // No need for permissions on older versions.
                estimateLocation();
            } else {
                askForLocationPermission();
            }

            // Only a new install turns on the Asr notification; a returning user's notification
            // choices are left as they are.
            turnOnAsrNotification();
        } else {
            // Ask for location permissions.
            boolean upgrade = checkNewVersion();
            // The permission request here depends on the value checkNewVersion returns.
            if (!upgrade) {
                askForLocationPermission();
            }
        }

        // rate the app if user launched/upgraded a few times.
        if (!AppRater.onAppLaunched(context, runCount)) {
            // The upgrade prompt runs only when AppRater.onAppLaunched returns false, so a launch
            // shows at most one of the two prompts.
            AppUpgrader.onAppLaunched(context, runCount);
        }

        randomlyAssignAdType();

        // The receiver registered here is unregistered in onDestroy; the two calls form a pair for
        // the activity's lifetime.
        listenForLocationBroadcasts();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The null check and the reset to null keep the receiver from being unregistered twice.
        if (locationBroadcastReceiver != null) {
            unregisterReceiver(locationBroadcastReceiver);
            locationBroadcastReceiver = null;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every return to the screen, so the services pick up any permission or settings
        // change made while the activity was away.
        startBackgroundLocationService();
        rescheduleNotifications();
        refreshWidgets();
        updateDrawerLocations();
    }

    /**
     * Compares the running version code with the last saved one, re-registers for push messages
     * after an upgrade, and shows the What's New dialog when the saved update message differs from
     * the current one.
     */
    private boolean checkNewVersion()
    {
        String versionName = DraraVik.getVersionName(this);
        int versionCode = DraraVik.getVersionCode(this);
        int savedVersionCode = DraraVik.getLastInstalledVersionCode(this);
        // The new code is saved before the comparison below, which uses the value read on the line
        // above, so the upgrade branch runs once per version change.
        DraraVik.setLastInstalledVersionCode(this, versionCode);
        Log.i(TAG, "Currently running version " + versionCode + "(" + versionName + ")");

        // Example: saved code 41 and running code 42 triggers re-registration; a saved code of 42
        // or higher skips it.
        if (versionCode > savedVersionCode) {
            Log.i(TAG, "Upgraded from version " + savedVersionCode + " to version " + versionCode + "(" + versionName + ")" + ".");

            // Tell google about the new version.
            GCMHelper gcm = new GCMHelper(this);
            gcm.updateGCMRegistration(this);
        }

        String message = DraraVik.getLastAppUpdateMessage(this);
        Log.i(TAG, "Last update message " + message);
        // A null saved message skips the dialog, so the dialog appears only when an earlier run
        // stored a different message.
        if (message != null && !message.equals(getString(R.string.whats_new_message))) {
            // Got a new update message and differs from current update message.
            // Show What's New dialog.
            displayWhatsNew();
        }

        // Update last seen message so we can display whats new.
        DraraVik.setLastAppUpdateMessage(this, getString(R.string.whats_new_message));

        return false;
    }

    /**
     * Shares the share action with the drawer's share link through startShareIntent; the neutral
     * button only closes the dialog.
     */
    private void displayWhatsNew()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.whats_new)
                .setMessage(getString(R.string.whats_new_message))
                .setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startShareIntent();
                    }
                })
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Wraps a plain-text ACTION_SEND in a chooser, so the user picks the target app each time.
     */
    private void startShareIntent()
    {
        String shareText = DraraVik.getShareText(context);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_using)));
    }

    /**
     * Writes a default only when the preference has never been set; an existing value is kept as
     * it is.
     */
    private void randomlyAssignAdType()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String key = getString(R.string.pref_preferred_ad_type);
        String value = sp.getString(key, null);
        if (value == null)
        {
            // no saved value yet, default to interstitial.
            PrefHelper.setPreferredAdType(this, "interstitial");
        }
    }

    /**
     * The two boolean flags are passed through to PrefHelper for the Asr prayer.
     */
    private void turnOnAsrNotification()
    {
        PrefHelper.setLegacyNotificationPreference(this, PrayTime.SalahName.Asr, true, true);
    }

    /**
     * Asks for coarse location. When the system reports that an explanation should be shown, which
     * it does after an earlier denial without "don't ask again", a dialog explains first and its
     * OK button makes the actual request.
     */
    private void askForLocationPermission()
    {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.permissions_allow_location_title);

            // Build message
            String msg = context.getString(R.string.permissions_allow_location);
            builder.setMessage(msg);

            // OK button
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id)
                {
                    // User has seen the explanation, request the permission.
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_LOCATION);
                }
            });

            // Cancel button
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                }
            });

            // Show the popup
            builder.show();

        } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    PERMISSIONS_REQUEST_LOCATION);
        }
    }

    /**
     * Uses whichever of the network and GPS last known fixes exists; when both exist it uses the
     * one with the later timestamp. A SecurityException from missing permission is caught and
     * logged, so nothing is looked up in that case.
     */
    private void estimateLocation()
    {
        try
        {
            LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location networkLoc = locMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Location gpsLoc = locMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location loc = networkLoc;
            // Example: network fix time 2000 and GPS fix time 1000 gives the network fix; if only
            // the GPS fix exists it is used; if neither exists loc stays null and no lookup
            // starts.
            if (loc == null) {
                loc = gpsLoc;
            } else {
                if (gpsLoc == null) {
                    loc = networkLoc;
                } else {
                    // Both network location and GPS location is set, use the newer one.
                    loc = (gpsLoc.getTime() > networkLoc.getTime()) ? gpsLoc : networkLoc;
                }
            }

            if (loc != null) {
                Log.i(TAG, "Found last known location: " + loc.getLatitude() + ", " + loc.getLongitude());
                Log.i(TAG, "Looking up location using geocoder service...");
                // Shows a waiting subtitle until onSuccess or onFailure calls updateLocation,
                // which replaces it with the stored location name.
                toolbar.setSubtitle(getString(R.string.location) + " " + getString(R.string.please_wait));
                findLocationName(this, loc.getLatitude(), loc.getLongitude());
            }
        } catch (SecurityException se) {
            se.printStackTrace();
        }
    }

    /**
     * Starts an asynchronous reverse-geocode of the coordinates; the result comes back through
     * onSuccess or onFailure on this activity.
     */
    private void findLocationName(MainActivity mainActivity, double latitude, double longitude)
    {
        locationNameLookupTask = new LocationNameLookupTask(this, this);
        // Marks the lookup as coming from the estimated last known fix; onStop clears this flag
        // again.
        locationNameLookupTask.useEstimatedLocation = true;
        locationNameLookupTask.execute(latitude, longitude);
    }

    /**
     * Common refresh used after any location change: the toolbar and drawer header read the stored
     * location, and the notification and widget services are restarted so they work from it.
     */
    private void updateLocation()
    {
        updateToolbarLocation();
        updateNavHeaderLocation();
        rescheduleNotifications();
        refreshWidgets();
    }

    private void setupToolbar()
    {
        this.toolbar = (Toolbar)findViewById(R.id.root_toolbar);
        updateToolbarLocation();
    }

    /**
     * Does nothing while no location has been saved, leaving the subtitle as it is.
     */
    private void updateToolbarLocation()
    {
        List<UserLocation> userLocations = DBLocations.getAllRecentLocations(this);
        // The first entry of the recent-locations list is treated as the current location and
        // passed to the fragments.
        UserLocation userLoc = userLocations.isEmpty() ? null : userLocations.get(0);

        if (userLoc != null) {
            // The subtitle text comes from the saved preference, not from the database entry's
            // name, so it follows whatever PrefHelper.setLocation stored last.
            String locationName = PrefHelper.getUserLocationName(this);
            toolbar.setSubtitle(locationName);

            // Inform the active views that the location has been updated.
            FragmentManager fragManager = getSupportFragmentManager();
            // The fragment list may be null when no fragment has been added yet; the check below
            // covers that.
            List<Fragment> frags = fragManager.getFragments();
            if (frags != null) {

                // Kind of a hack. Speed this up.
                for (Fragment frag : frags) {
                    if (frag instanceof LocationAwareFragment) {
                        // Fragments that are not resumed are skipped; they get no update from this
                        // call.
                        if (frag.isResumed()) {
                            // just update location if view is visible.
                            ((LocationAwareFragment) frag).onUserLocationUpdate(userLoc);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the content area with PrayerFragment and gives it the run count as an argument, so
     * the fragment can tell a first launch from later ones.
     */
    private void setupDefaultScreen()
    {
        // Read before onCreate increases the count, so this is the pre-launch value.
        int runCount = DraraVik.getRunCount(this);

        PrayerFragment fragment = new PrayerFragment();
        Bundle argBundle = new Bundle();
        argBundle.putInt(PrayerFragment.ARG_KEY_RUN_COUNT, runCount);
        fragment.setArguments(argBundle);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.root_content, fragment)
                .commit();
    }

    /**
     * Wires the header to switch between the locations list and the links list, fills the header
     * with the current location, then sets up both lists.
     */
    private void setupDrawer()
    {
        View headerView = drawer.findViewById(R.id.nav_drawer_header);
        headerView.setOnClickListener(new View.OnClickListener()
        {
            // The toggle state is read from the list, since onDrawerClosed resets the view to
            // links.
            @Override
            public void onClick(View v)
            {
                // Reads the current state from the list's visibility rather than a field, because
                // onDrawerClosed switches back to links without any other state to update.
                boolean showingLocations = drawer.findViewById(R.id.nav_drawer_locations).getVisibility() == View.VISIBLE;
                showNavDrawerLocations(!showingLocations);
            }
        });

        updateNavHeaderLocation();
        setupHeaderLocations();
        setupHeaderLinks();
    }

    /**
     * Exactly one of the two lists is visible after each call; the other is set to GONE.
     */
    private void showNavDrawerLocations(boolean shouldShowLocations)
    {
        View locationsList = drawer.findViewById(R.id.nav_drawer_locations);
        View linksList = drawer.findViewById(R.id.nav_drawer_links);

        if (shouldShowLocations) {
            locationsList.setVisibility(View.VISIBLE);
            linksList.setVisibility(View.GONE);
        } else {
            locationsList.setVisibility(View.GONE);
            linksList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the first recent location's name and its stored coordinates; with no saved location
     * the header keeps its layout text.
     */
    private void updateNavHeaderLocation()
    {
        List<UserLocation> userLocations = DBLocations.getAllRecentLocations(this);
        UserLocation userLoc = userLocations.isEmpty() ? null : userLocations.get(0);

        if (userLoc != null)
        {
            TextView headerLoc = (TextView)drawer.findViewById(R.id.nav_drawer_header_title);
            headerLoc.setText(userLoc.name);
            TextView locSubtext = (TextView)drawer.findViewById(R.id.nav_drawer_header_subTitle);
            // Coordinates are shown as stored; onSuccess and onFailure store them as degrees times
            // one million, so 51.5 appears as 51500000.
            locSubtext.setText(userLoc.lat + ", " + userLoc.lon);
        }
    }

    /**
     * Builds a new adapter from the database each time it is called, so onResume sees locations
     * added since the last call.
     */
    private void setupHeaderLocations()
    {
        ListView locationListView = (ListView)drawer.findViewById(R.id.nav_drawer_locations);

        List<UserLocation> userLocations = DBLocations.getAllRecentLocations(this);

        ListAdapter adapter = new NavDrawerLocationsAdapter(context, userLocations);
        locationListView.setAdapter(adapter);
        locationListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // A real location row returns its UserLocation; a null item marks a row that is
                // not a stored location, which is then checked against the add-location id.
                if (parent.getItemAtPosition(position) != null) {
                    UserLocation chosenLoc = (UserLocation)parent.getItemAtPosition(position);
                    // Touching the access time together with saving the preference makes the
                    // chosen entry the current location for the next refresh.
                    DBLocations.setAccessedAt(context, chosenLoc.id, System.currentTimeMillis());
                    PrefHelper.setLocation(context, chosenLoc);
                    updateLocation();
                    drawer.closeDrawers();
                } else if (parent.getItemIdAtPosition(position) == NavDrawerLocationsAdapter.ID_ADD_LOCATION) {
                    // SetLocationActivity is started for a result, and onActivityResult applies
                    // the new location when the returned action is ACTION_SET_LOCATION.
                    Intent intent = new Intent(context, SetLocationActivity.class);
                    intent.putExtra(SetLocationActivity.EXTRA_SHOW_RECENT, false);
                    startActivityForResult(intent, 0);

                    drawer.closeDrawers();
                }
            }
        });
    }

    /**
     * Rebuilding the locations adapter is the whole refresh; the header text is updated separately
     * by updateNavHeaderLocation.
     */
    private void updateDrawerLocations()
    {
        // currently, just setup the drawer header again.
        setupHeaderLocations();
    }

    /**
     * The prayer and qiblah links swap fragments inside this activity; the other links start
     * separate activities or the share chooser.
     */
    private void setupHeaderLinks()
    {
        View prayer = findViewById(R.id.nav_drawer_prayer);
        prayer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i(TAG, "Going to Prayer fragmetn");
                Fragment fragment = new PrayerFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.root_content, fragment)
                        .commit();
                drawer.closeDrawers();
            }
        });

        View qiblah = findViewById(R.id.nav_drawer_qiblah);
        qiblah.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i(TAG, "Going to Qiblah fragmetn");
                Fragment fragment = new QiblahFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.root_content, fragment)
                        .commit();
                drawer.closeDrawers();
            }
        });

        View myMosque = findViewById(R.id.nav_drawer_myMosque);
        myMosque.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent myMosqueIntent = new Intent(context, MyMosque.class);
                startActivity(myMosqueIntent);
            }
        });

        View mosqueMaps = findViewById(R.id.nav_drawer_mosqueMap);
        // The map link is hidden rather than disabled when the maps library is missing, so it
        // never gets a click listener.
        if (DraraVik.userHasGoogleMapsLib(this)) {
            mosqueMaps.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent mosqueMapsIntent = new Intent(context, MasjidMap.class);
                    startActivity(mosqueMapsIntent);
                }
            });
        } else {
            // User doesn't have google maps library. Don't allow map's access.
            mosqueMaps.setVisibility(View.GONE);
        }

        View preferences = findViewById(R.id.nav_drawer_prefs);
        preferences.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent settingsIntent = new Intent(context, DraraVikPreferencesActivity.class);
                startActivity(settingsIntent);
            }
        });

        View upgrade = findViewById(R.id.nav_drawer_upgrade);
        upgrade.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Redirect to Pro app on market place.
                MultiStoreSupport.Store installerStore = MultiStoreSupport.getInstaller(context);

                Intent upgradeIntent = new Intent();
                upgradeIntent.setAction(Intent.ACTION_VIEW);

                // The store link depends on which store installed the app; any installer other
                // than the AMAZON value gets the market link.
                if (installerStore == MultiStoreSupport.Store.AMAZON) {
                    upgradeIntent.setData(Uri.parse("amzn://apps/android?p=com.elvomex.draravik&showAll=1"));
                } else {
                    upgradeIntent.setData(Uri.parse("market://details?id=com.elvomex.masjidnowpro"));
                }

                startActivity(upgradeIntent);
            }
        });

        View share = findViewById(R.id.nav_drawer_share);
        share.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startShareIntent();
            }
        });
    }

    /**
     * The toggle ties the toolbar's drawer button to the drawer. syncState must run after it is
     * registered so the button icon matches whether the drawer is open.
     */
    private void setupDrawerToggle()
    {
        this.drawerToggle = new ActionBarDrawerToggle(this, drawer, this.toolbar, R.string.app_name, R.string.settings) {

            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
                super.onDrawerClosed(drawerView);
                // Each close returns the drawer to the links list, so it always reopens showing
                // links.
                showNavDrawerLocations(false);
            }
        };

        drawer.setDrawerListener(drawerToggle);

        drawerToggle.syncState();
    }

    /**
     * Returning true with no items added shows an empty options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the flag findLocationName set, so a lookup still running after the activity stops is
     * no longer marked as using the estimated location.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (locationNameLookupTask != null) {
            locationNameLookupTask.useEstimatedLocation = false;
        }
    }

    /**
     * The request and result codes are not checked; only the returned intent's action decides
     * whether the location is applied.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (data != null && ACTION_SET_LOCATION.equals(data.getAction())) {
            Log.i(TAG, "Got new location.");
            // new location set by user.
            DateTime dt = new DateTime();

            // Check timezone change.
            int userLastOffset = PrefHelper.getUserLastTimezoneOffset(this);
            // The current device offset is compared with the saved one; only when they match can a
            // large longitude jump hint that the device time zone should change.
            int curOffset = dt.getZone().getOffset(System.currentTimeMillis());
            if (curOffset == userLastOffset)
            {
                // Timezone is same.

                // Check longitude change.
                int oldLon = data.getExtras().getInt(SetLocationActivity.RESULT_EXTRA_OLD_LON);
                int curLon = PrefHelper.getUserLongitude(this);
                // Longitudes are stored as integer degrees times one million. Example: old 3000000
                // and current -9500000 give a delta of 12.5 degrees, which triggers the dialog;
                // 5000000 and 12000000 give 7.0 and do not. Differences of up to 360 degrees stay
                // within int range.
                double lonDelta = Math.abs(curLon - oldLon) / 1E6;

                // The dialog only offers a shortcut to system date settings; the new location is
                // applied by updateLocation below whatever the user picks.
                if (lonDelta >= 10.0)
                {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.new_timezone)
                            .setMessage(R.string.check_new_timezone)
                            .setPositiveButton(R.string.adjust_timezone, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    startActivity(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS));
                                }
                            })
                            .setNeutralButton(R.string.cancel, null)
                            .show();
                }
            }

            // Runs on every ACTION_SET_LOCATION result, whether or not the time zone dialog
            // appeared.
            updateLocation();

            drawer.closeDrawers();
        }
    }

    /**
     * Saves the geocoded place to the history and the preferences, then applies country-based
     * defaults. Coordinates become integer micro-degrees: lat 51.5 becomes 51500000 and lon -0.125
     * becomes -125000; the int cast drops any fraction below one micro-degree.
     */
    @Override
    public void onSuccess(double lat, double lon, String geoLocName, String countryCode)
    {
        // Insert found location into location history.
        DBLocations.insertLocation(context,
                geoLocName,
                (int) (lat * 1E6),
                (int) (lon * 1E6),
                System.currentTimeMillis());

        PrefHelper.setLocation(context, lat, lon, geoLocName);
        SmartPrefs.setSmartDefaults(context, countryCode);

        updateLocation();
    }

    /**
     * Without a place name the coordinates are still saved, under the generic home label, so the
     * app has a location to work from.
     */
    @Override
    public void onFailure(double lat, double lon)
    {
        // No country code exists on this path, so SmartPrefs is not called here, unlike onSuccess.
        String locAsCoord = getString(R.string.home);

        // Insert a generic location name, to show the user that the location is set.
        DBLocations.insertLocation(context,
                locAsCoord,
                (int) (lat * 1E6),
                (int) (lon * 1E6),
                System.currentTimeMillis());

        PrefHelper.setLocation(context, lat, lon, locAsCoord);

        updateLocation();
    }

    /**
     * Starts the service only when coarse location is granted; without it the call does nothing,
     * and onRequestPermissionsResult calls it again after a grant.
     */
    private void startBackgroundLocationService()
    {
        // Location permission is required. Check if it is already granted or not.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED)
        {
            Intent service = new Intent(this, BackgroundLocationService.class);
            ComponentName componentName = startService(service);
            // startService returns null when the service cannot be found, which is only logged
            // here.
            if (componentName == null) {
                Log.e(TAG, "Could not start service " + BackgroundLocationService.class.toString());
            }
        }
    }

    /**
     * Only the first grant result is checked, since only one permission is ever requested under
     * this code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted.
                    // Start Background location retriever service.
                    startBackgroundLocationService();
                }
                return;
            }

            // other 'case' lines to check for other
            // permissions this app might request
        }
    }

    /**
     * Stopping first means the scheduler starts from a fresh instance, so it recalculates from the
     * current location and settings instead of just receiving another start.
     */
    private void rescheduleNotifications()
    {
        Intent setAdhansIntent = new Intent(context, NotificationScheduler.class);
        stopService(setAdhansIntent);
        startService(setAdhansIntent);
    }

    /**
     * Same stop-then-start pattern as rescheduleNotifications, so widgets are redrawn from current
     * data.
     */
    private void refreshWidgets()
    {
        Intent updateWidgetIntent = new Intent(this, WidgetUpdateService.class);
        stopService(updateWidgetIntent);
        ComponentName componentName = startService(updateWidgetIntent);
        if (componentName == null) {
            Log.e(TAG, "Could not start service " + WidgetUpdateService.class.toString());
        }
    }

    /**
     * The receiver is held in the field below so onDestroy can unregister it.
     */
    private void listenForLocationBroadcasts()
    {
        locationBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The filter admits only this action, and the check repeats it before refreshing.
                if (LocationReceiver.ACTION_LOCATION_UPDATED.equals(intent.getAction()))
                {
                    updateLocation();
                }
            }
        };

        registerReceiver(
                locationBroadcastReceiver,
                new IntentFilter(LocationReceiver.ACTION_LOCATION_UPDATED));
    }

    /**
     * Non-null from onCreate until onDestroy unregisters it and resets it to null.
     */
    BroadcastReceiver locationBroadcastReceiver;
}
