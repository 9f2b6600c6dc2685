/*
 * Checks the length limit of setLimitedText at its boundary of fifteen characters and just over
 * it.
 */
package com.zenrenix.taxophone.view.view.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConstrainedTextViewTest {

    private final ConstrainedTextView view = new ConstrainedTextView(RuntimeEnvironment.getApplication(), null);

    @Test
    public void longTextIsCutToFifteenCharactersAndDots() {
        // The 19-character input keeps its first 15 characters, with three dots appended after
        // them.
        view.setLimitedText("Twenty characters!!");
        assertEquals("Twenty characte...", view.getText().toString());
    }

    @Test
    public void textOfFifteenCharactersStaysWhole() {
        // Exactly fifteen characters is the boundary case: nothing is cut and no dots are added.
        view.setLimitedText("Fifteen chars!!");
        assertEquals("Fifteen chars!!", view.getText().toString());
    }
}
