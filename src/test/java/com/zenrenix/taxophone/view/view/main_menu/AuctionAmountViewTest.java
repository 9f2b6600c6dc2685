/*
 * Robolectric tests of AuctionAmountView hosted as the content view of a plain activity. One test
 * checks how typed text is read as a number. The other checks that back while typing brings back
 * the amount last confirmed with Done.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import static org.junit.Assert.assertEquals;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The auction price editor of the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class AuctionAmountViewTest {

    /**
     * Every listener callback is empty. The tests read results only through getValue.
     */
    private static AuctionAmountView openView() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AuctionAmountView view = new AuctionAmountView(activity);
        activity.setContentView(view);
        view.setListener(new AuctionAmountView.AuctionListener() {
            @Override
            public void onValueChanged(double val) {
            }

            @Override
            public void onErrorStateChanged(boolean state) {
            }

            @Override
            public void onAmountReset() {
            }
        });
        ShadowLooper.idleMainLooper();
        return view;
    }

    /** The amount is read with the locale's separators: grouping comma, decimal point. */
    @Test
    public void anAmountWithSeparatorsIsReadAsWritten() {
        AuctionAmountView view = openView();
        EditText edit = (EditText) view.getEditView();

        // "1,250.5" gives 1250.5: the comma is dropped as grouping and the point is read as the
        // decimal separator. A delta of 0.0 demands an exact match.
        edit.setText("1,250.5");
        assertEquals(1250.5, view.getValue(), 0.0);
        edit.setText("300.00");
        assertEquals(300.0, view.getValue(), 0.0);
    }

    /** Back while typing drops the typed amount and shows the one entered before again. */
    @Test
    public void backWhileTypingRestoresTheAmountEnteredBefore() {
        AuctionAmountView view = openView();
        EditText edit = (EditText) view.getEditView();

        edit.requestFocus();
        edit.setText("250");
        // Done confirms 250 as the entered amount, and the next edit is compared against it.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);

        edit.requestFocus();
        edit.setText("900");
        // Back drops the unconfirmed 900, so getValue must return the confirmed 250.
        view.handleBackPress();

        assertEquals(250.0, view.getValue(), 0.0);
    }
}
