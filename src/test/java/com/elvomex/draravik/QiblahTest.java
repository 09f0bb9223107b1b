/*
 * Checks the Qiblah bearing math and the Qiblah screen under Robolectric. bearingTo takes integer
 * microdegrees. The activity reads the location saved through PrefHelper and shows the bearing.
 * When an orientation sensor is registered before the activity is built, the activity also shows
 * headings from sensor events and reacts when the heading nears the bearing.
 */
package com.elvomex.draravik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QiblahTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void theBearingToMakkahFromKnownCities() {
        // Great-circle initial bearings to the Kaaba: New York about 58.5, London about 119 degrees.
        assertEquals(58.5, QiblahFragment.bearingTo(40712800, -74006000), 0.5);
        // Coordinates are degrees times 1e6 as integers, so 51507400 is 51.5074 degrees.
        assertEquals(119.0, QiblahFragment.bearingTo(51507400, -127800), 0.5);
    }

    @Test
    public void theScreenShowsTheBearingAndTheHeadingFromTheSensor() {
        PrefHelper.setLocation(context, 40.7128, -74.0060, "New York");
        Qiblah noSensor = Robolectric.buildActivity(Qiblah.class).setup().get();
        // With no orientation sensor, the bearing text is the bare number without a degree sign.
        assertEquals("58", ((TextView) noSensor.findViewById(R.id.qiblah_correctTV)).getText().toString());

        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        // The sensor is added before the second activity is built, so that activity finds it
        // during setup.
        shadowOf(sensors).addSensor(orientation);
        Qiblah qiblah = Robolectric.buildActivity(Qiblah.class).setup().get();
        assertNotNull(qiblah.findViewById(R.id.qiblahView));
        // The first value of an orientation event is the azimuth, which the screen shows as the
        // current heading.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(orientation, new float[] {10f, 0f, 0f}).build());
        assertEquals("10°", ((TextView) qiblah.findViewById(R.id.qiblah_currentTV)).getText().toString());
        assertEquals("58°", ((TextView) qiblah.findViewById(R.id.qiblah_correctTV)).getText().toString());
        // A heading of 58.4 is close to the bearing of about 58.5, and the screen answers with the
        // facing toast.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(orientation, new float[] {58.4f, 0f, 0f}).build());
        assertEquals("You are now facing the Kabah.", ShadowToast.getTextOfLatestToast());

        // The problems control opens a dialog titled with the qiblah_problems string.
        qiblah.findViewById(R.id.qiblah_problems).performClick();
        assertEquals(context.getString(R.string.qiblah_problems),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
