package app.subjects;

import io.reactivex.observers.TestObserver;

import org.junit.Test;

/**
 * The state subject hands the latest state to a late subscriber and stops delivering to a disposed
 * one.
 */
public class StateSubjectTest {

    @Test
    public void lateSubscriberGetsLatestStateThenChanges() {
        StateSubject<String> state = StateSubject.create();
        state.onNext("created");
        state.onNext("accepted");

        TestObserver<String> observer = state.test();
        state.onNext("driving");

        observer.assertValues("accepted", "driving");
    }

    @Test
    public void disposedSubscriberReceivesNothingMore() {
        StateSubject<Integer> state = StateSubject.create();
        TestObserver<Integer> observer = state.test();
        state.onNext(1);
        observer.dispose();
        state.onNext(2);

        observer.assertValues(1);
        org.junit.Assert.assertFalse(state.hasObservers());
    }

    @Test
    public void errorEndsTheStateForCurrentAndLaterSubscribers() {
        StateSubject<Integer> state = StateSubject.create();
        TestObserver<Integer> early = state.test();
        state.onError(new IllegalStateException("lost"));

        early.assertError(IllegalStateException.class);
        state.test().assertError(IllegalStateException.class).assertNoValues();
    }
}
