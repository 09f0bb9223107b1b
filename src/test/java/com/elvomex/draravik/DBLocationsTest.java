/*
 * Robolectric tests of DBLocations against its database. Coordinates go in as integer microdegrees
 * and come back as degrees, so 30044420 reads as 30.04442. Updates change the name and coordinates
 * but keep the access time. Deletes report whether a row went. The recent list is ordered by
 * access time and capped at ten.
 */
package com.elvomex.draravik;

import static org.junit.Assert.*;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBLocationsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storesLooksUpUpdatesAndDeletes() {
        long id = DBLocations.insertLocation(context, "Cairo", 30044420, 31235712, 1000L);
        UserLocation loc = DBLocations.getLocation(context, id);
        assertEquals("Cairo", loc.name);
        assertEquals(30.04442, loc.lat, 1e-9);
        assertEquals(31.235712, loc.lon, 1e-9);
        assertEquals(1000L, loc.created);

        assertTrue(DBLocations.updateLocation(context, id, "Giza", 30013056, 31208853));
        loc = DBLocations.getLocation(context, id);
        assertEquals("Giza", loc.name);
        assertEquals(30.013056, loc.lat, 1e-9);
        // The update leaves accessed at the inserted 1000.
        assertEquals(1000L, loc.accessed);

        assertTrue(DBLocations.deleteLocation(context, id));
        assertNull(DBLocations.getLocation(context, id));
        // Deleting the same id a second time finds no row and returns false.
        assertFalse(DBLocations.deleteLocation(context, id));
    }

    @Test
    public void listsNewestAccessedFirstAndKeepsTen() {
        long first = 0;
        // Twelve places with access times of 100 to 1200; keeping the newest ten drops Places 1
        // and 2, so the list runs from Place 12 down to Place 3.
        for (int i = 1; i <= 12; i++) {
            long id = DBLocations.insertLocation(context, "Place " + i, i * 1000000, i * 1000000, i * 100L);
            if (i == 3) first = id;
        }
        List<UserLocation> recent = DBLocations.getAllRecentLocations(context);
        assertEquals(10, recent.size());
        assertEquals("Place 12", recent.get(0).name);
        assertEquals("Place 3", recent.get(9).name);

        // An access time of 5000 is later than every other entry's, so Place 3 moves to the front.
        assertTrue(DBLocations.setAccessedAt(context, first, 5000L));
        recent = DBLocations.getAllRecentLocations(context);
        assertEquals("Place 3", recent.get(0).name);
        assertEquals("Place 12", recent.get(1).name);
    }
}
