package com.zenrenix.taxophone.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.view.fragments.base.BaseFragment;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

import io.reactivex.disposables.CompositeDisposable;

public class AvailableCrewFragment extends BaseFragment {
    private CrewInfoView crewInfoView;
    private CrewInfo crew;
    private CompositeDisposable listener;

    public static AvailableCrewFragment newInstance(CrewInfo crew, CompositeDisposable listener) {
        AvailableCrewFragment fragment = new AvailableCrewFragment();
        // Crew and listener live only in fields, so a fragment recreated through the empty
        // constructor has both null.
        fragment.crew = crew;
        fragment.listener = listener;
        return fragment;
    }

    @Keep
    public AvailableCrewFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_available_crew_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
        showCrew();
    }

    private void bindViews(View view) {
        crewInfoView = view.findViewById(R.id.available_crew_info);
        // Must run before showCrew, which is called right after in onViewCreated.
        crewInfoView.initSubscriptions(listener);
    }

    public void onCrewClick() {
        // The pager hands every page the same CompositeDisposable; clearing it drops the crew
        // subscriptions of all pages before the adapter forgets them (resetFragments).
        // Throws if the fragment was recreated and the listener was never set again.
        listener.clear();
    }

    public void showCrew() {
        crewInfoView.setAvailableCrew(crew);
        crewInfoView.onAttached();
    }
}
