/*
 * Checks that ElvomexNumberPicker's buttons and typed input keep the value between -90 and 90, and
 * that changes reach the listener.
 */
package com.elvomex.draravik;

import static org.junit.Assert.*;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ElvomexNumberPickerTest {

    @Test
    public void buttonsAndTypingStayWithinBoundsAndTellTheListener() {
        ElvomexNumberPicker picker = new ElvomexNumberPicker(RuntimeEnvironment.getApplication(), null);
        final int[] changes = {0};
        picker.setOnNumberChangeListener(() -> changes[0]++);

        picker.addButton.performClick();
        assertEquals(1, picker.getValue());
        assertTrue(changes[0] > 0);

        picker.setValue(90);
        picker.addButton.performClick();
        assertEquals(90, picker.getValue());

        // Typing -200 clamps the value to -90, and the minus button then cannot go lower.
        picker.input.setText("-200");
        assertEquals(-90, picker.getValue());
        picker.minusButton.performClick();
        assertEquals(-90, picker.getValue());

        // With non-numeric text, a click on the add button leaves the value at 0.
        picker.input.setText("abc");
        picker.addButton.performClick();
        assertEquals(0, picker.getValue());
    }
}
