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
    private static final String ARG_CREW = "crew";

    private CrewInfoView crewInfoView;
    private CrewInfo crew;
    private CompositeDisposable listener;

    public static AvailableCrewFragment newInstance(CrewInfo crew, CompositeDisposable listener) {
        AvailableCrewFragment fragment = new AvailableCrewFragment();
        // The crew is kept in the arguments too, so a fragment the system recreates through the
        // empty constructor shows it again.
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARG_CREW, crew);
        fragment.setArguments(arguments);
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
        if (listener == null) {
            // Recreated by the system: the crew comes back from the arguments, and its photo
            // loads get a container of their own.
            crew = (CrewInfo) requireArguments().getSerializable(ARG_CREW);
            listener = new CompositeDisposable();
        }
        // Must run before showCrew, which is called right after in onViewCreated.
        crewInfoView.initSubscriptions(listener);
    }

    public void onCrewClick() {
        // The pager hands every page the same CompositeDisposable; clearing it drops the crew
        // subscriptions of all pages before the adapter forgets them (resetFragments).
        listener.clear();
    }

    public void showCrew() {
        crewInfoView.setAvailableCrew(crew);
        crewInfoView.onAttached();
    }
}
