package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExitActivityTest {

    @Test
    public void finishesAsSoonAsCreated() {
        ExitActivity activity = Robolectric.buildActivity(ExitActivity.class).create().get();
        assertTrue(activity.isFinishing());
    }
}
