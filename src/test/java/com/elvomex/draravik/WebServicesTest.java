/*
 * Tests the API client, geocoding and Iqamah downloads against the replacement server that
 * ServerRule starts with its stub data. The expected names, counts and times are the values in
 * that data. Some tests change the server state, through votes and registrations, or stop the
 * server, then check how the client reads or falls back.
 */
package com.elvomex.draravik;

import static org.junit.Assert.*;

import android.content.Context;
import android.location.Address;

import com.draravik.apiv2.DraraVikApiV2;
import com.draravik.apiv2.Masjid;
import com.draravik.apiv2.SalahTiming;
import com.draravik.apiv2.SalahTimings;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {

    @Rule
    public ServerRule serverRule = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void nearbyVotesAndPushRegistrations() {
        DraraVikApiV2 api = new DraraVikApiV2(context);
        // The stub data holds three mosques near this point, in the order asserted.
        List<Masjid> nearby = api.getNearbyMasjids(30.0444, 31.2357);
        assertEquals(3, nearby.size());
        assertEquals("Masjid Al-Noor", nearby.get(0).name);
        assertEquals(30.045f, nearby.get(0).latitude, 1e-4);
        assertEquals("Giza Central Mosque", nearby.get(2).name);
        int positive = nearby.get(1).votePositive;

        // The upvote and the flagged downvote both succeed, and each raises its own counter.
        assertTrue(api.voteMasjid(nearby.get(1).id, 1, null));
        assertTrue(api.voteMasjid(nearby.get(1).id, -1, DraraVikApiV2.Flags.DUPLICATE.toString()));
        Masjid voted = api.getNearbyMasjids(30.0444, 31.2357).get(1);
        assertEquals(positive + 1, voted.votePositive);
        assertEquals(1, voted.voteNegative);
        // Voting on an id the server does not know returns false.
        assertFalse(api.voteMasjid(99, 1, null));

        // The server records the registration id with the number sent.
        assertTrue(api.sendGCMRegistration("reg-1", 4));
        assertEquals(Integer.valueOf(4), serverRule.server.registrations.get("reg-1"));
        assertTrue(api.sendGCMUnregistration("reg-1"));
        assertFalse(serverRule.server.registrations.containsKey("reg-1"));
        // Unregistering an id that is already gone still returns true.
        assertTrue(api.sendGCMUnregistration("reg-1"));

        // Nothing answers on port 1, so the client returns null instead of throwing; the rule
        // clears this property after the test.
        System.setProperty(ServerUtilities.SERVER_SETTING, "http://localhost:1");
        assertNull(api.getNearbyMasjids(30.0444, 31.2357));
    }

    @Test
    public void monthlyTimingsParseAndAMissingKeyGivesNull() throws Exception {
        String body;
        // The monthly timings JSON for id 1 is fetched straight from the URL the client builds.
        try (InputStream in = new URL(DraraVikApiV2.getMonthlyTimingsUrl(1)).openStream()) {
            body = new String(in.readAllBytes(), "UTF-8");
        }
        SalahTimings timings = SalahTimings.createFromJson(new JSONObject(body));
        assertEquals("Masjid Al-Noor", timings.masjid.name);
        assertTrue(timings.masjid.adsDisabled);
        assertEquals(2, timings.getPushMessages().size());
        assertEquals("The winter timings start this week.", timings.getPushMessages().get(0).content);
        int month = java.time.LocalDate.now().getMonthValue();
        SalahTiming otherMonth = new SalahTiming();
        // The added entry sits in the next month, with December wrapping to January (12 % 12 + 1 =
        // 1).
        otherMonth.month = month % 12 + 1;
        otherMonth.day = 10;
        timings.addTiming(otherMonth);
        // For day 10 of this month the closest entry is the stored day 8, not the day-10 entry in
        // the other month.
        assertEquals(8, timings.getClosestTiming(2026, month, 10).day);
        assertEquals("05:30", timings.getClosestTiming(2026, month, 10).fajr);
        // Day 15 has an entry of its own.
        assertEquals(15, timings.getClosestTiming(2026, month, 15).day);

        JSONObject broken = new JSONObject(body);
        broken.getJSONObject("masjid").remove("name");
        // A masjid without a name makes createFromJson return null instead of throwing.
        assertNull(SalahTimings.createFromJson(broken));
    }

    @Test
    public void geocodingNamesTheNearestCityOrFindsOneByName() {
        // A lat,lng string is looked up by position, and other text by name.
        List<Address> byPosition = ServerUtilities.getLocationInfo("30.07,31.25");
        assertEquals("Cairo", byPosition.get(0).getLocality());
        assertEquals("EG", byPosition.get(0).getCountryCode());

        List<Address> byName = ServerUtilities.getLocationInfo("Toronto, Canada");
        assertEquals(43.6532, byName.get(0).getLatitude(), 1e-6);
        assertEquals("ON", byName.get(0).getAdminArea());
        // A name the server cannot find gives an empty list, not null.
        assertTrue(ServerUtilities.getLocationInfo("Atlantis").isEmpty());
    }

    @Test
    public void iqamahTimingsDownloadAndThenAnswerFromTheCache() {
        IqamahTimings timings = IqamahTimings.getDayIqamahTimings(12, 18, 1);
        assertEquals("Masjid Al-Noor", timings.masjidName);
        assertEquals("05:35", timings.fajr);
        // Changing only the third argument to 42 gives null.
        assertNull(IqamahTimings.getDayIqamahTimings(12, 18, 42));

        // The cache is empty until writeTimingToFile stores the downloaded JSON.
        assertNull(IqamahTimings.getCachedTimings(context, 12, 18));
        assertTrue(IqamahTimings.writeTimingToFile(context, timings.json));
        // Stopping the server ensures the next read can only come from the cache file.
        serverRule.server.stop();
        IqamahTimings cached = IqamahTimings.getCachedTimings(context, 12, 18);
        assertEquals("18:45", cached.isha);
        // A different second argument misses the cache.
        assertNull(IqamahTimings.getCachedTimings(context, 12, 19));
    }
}
