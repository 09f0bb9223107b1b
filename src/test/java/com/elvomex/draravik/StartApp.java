/*
 * A test used as a launcher. It seeds a location into the locations database and the preferences,
 * starts MainActivity, and prints the toolbar, the Hijri date, six prayer rows and the current and
 * next salah. It then draws the decor view into a bitmap and writes it as a PNG under target. The
 * location comes from system properties, so one run can show any place.
 */
package com.elvomex.draravik;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the README's start command does: MainActivity in Robolectric, with a location
 * set in its preferences (the system properties location.name, location.lat and location.lon,
 * Makkah by default). Prints what the screen shows and saves a screenshot to
 * target/start-screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * Each row pairs a label string resource with the time view to read, in printed order.
     */
    private static final int[][] ROWS = {{R.string.fajr, R.id.prayer_fajrTime}, {R.string.sunrise, R.id.prayer_sunriseTime},
            {R.string.dhuhr, R.id.prayer_dhuhrTime}, {R.string.asr, R.id.prayer_asrTime},
            {R.string.maghrib, R.id.prayer_maghribTime}, {R.string.isha, R.id.prayer_ishaTime}};

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Each property overrides its default; a malformed lat or lon makes parseDouble throw
        // NumberFormatException.
        String name = System.getProperty("location.name", "Makkah");
        double lat = Double.parseDouble(System.getProperty("location.lat", "21.4225"));
        double lon = Double.parseDouble(System.getProperty("location.lon", "39.8262"));
        // The run count is raised before MainActivity starts.
        DraraVik.increaseRunCount(context);
        // The database keeps microdegrees, and the int cast truncates, so 21.4225 becomes
        // 21422500.
        DBLocations.insertLocation(context, name, (int) (lat * 1E6), (int) (lon * 1E6), System.currentTimeMillis());
        PrefHelper.setLocation(context, lat, lon, name);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.root_toolbar);
        StringBuilder screen = new StringBuilder();
        screen.append(toolbar.getTitle()).append(" - ").append(toolbar.getSubtitle()).append('\n');
        screen.append(text(activity.findViewById(R.id.prayer_hijri))).append('\n');
        for (int[] row : ROWS) {
            // %-8s pads the label to eight characters so the times line up in a column.
            screen.append(String.format("  %-8s %s%n", context.getString(row[0]), text(activity.findViewById(row[1]))));
        }
        screen.append("Now: ").append(text(activity.findViewById(R.id.prayer_currentName))).append(' ')
                .append(text(activity.findViewById(R.id.prayer_currentTime))).append('\n');
        screen.append("Next: ").append(text(activity.findViewById(R.id.prayer_nextName))).append(' ')
                .append(text(activity.findViewById(R.id.prayer_nextTime))).append(", ")
                .append(text(activity.findViewById(R.id.prayer_timeLeft))).append('\n');
        System.out.print(screen);

        View root = activity.getWindow().getDecorView();
        // The decor view already has a size from setup under the 360x640 dp xhdpi qualifier;
        // createBitmap throws if either size is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream fails if
        // target does not exist.
        File png = new File("target/start-screenshot.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
