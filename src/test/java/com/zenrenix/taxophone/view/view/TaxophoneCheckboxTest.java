/*
 * Builds a switch row inside a bare activity, switches it off, taps it, and expects both the
 * switch and every listener call to stay as they were.
 */
package com.zenrenix.taxophone.view.view;

import static com.zenrenix.taxophone.ui.ScreenTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The settings row with a switch (the settings' notification items, the family's push items).
 */
@RunWith(RobolectricTestRunner.class)
public class TaxophoneCheckboxTest {

    /** A row the screen switched off: a tap on it changes neither the switch nor the setting. */
    @Test
    public void aTapOnADisabledRowChangesNothing() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TaxophoneCheckbox row = new TaxophoneCheckbox(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(row);
        row.setTitleText("Mail informing");
        List<Boolean> changes = new ArrayList<>();
        // Every value the row hands to its switch listener lands in this list, so an empty list at
        // the end means no call was made.
        row.setSwitchListener(changes::add);
        row.setEnabled(false);
        // Runs the posted layout work so the row has a size and a position before the tap reaches
        // it.
        ShadowLooper.idleMainLooper();

        tap(activity, row);

        assertFalse(row.isChecked());
        assertEquals(0, changes.size());
    }
}
