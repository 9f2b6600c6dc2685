package com.zenrenix.taxophone.view.fragments;

import static com.zenrenix.taxophone.ui.ScreenTestSupport.showsText;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

import io.reactivex.disposables.CompositeDisposable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** A page of the crew pager, as the pager makes it for an offered crew. */
@RunWith(RobolectricTestRunner.class)
public class AvailableCrewFragmentTest {

    /** Turning the phone rebuilds the screen; the page the system restores still shows its crew. */
    @Test
    public void pageShowsItsCrewAgainAfterTheScreenIsRebuilt() {
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        CrewInfo crew = new Gson().fromJson("{\"crew_id\":12,\"state\":\"free\",\"driver_name\":\"Petr\"}", CrewInfo.class);
        screen.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, AvailableCrewFragment.newInstance(crew, new CompositeDisposable()))
                .commitNow();
        ShadowLooper.idleMainLooper();
        assertTrue(showsText(screen.get().getWindow().getDecorView(), "Petr"));

        screen.recreate();
        ShadowLooper.idleMainLooper();
        assertTrue(showsText(screen.get().getWindow().getDecorView(), "Petr"));
    }
}
