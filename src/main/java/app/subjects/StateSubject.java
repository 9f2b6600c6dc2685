package app.subjects;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

/**
 * Holds the latest state and hands it to every new subscriber, then each later change.
 */
public final class StateSubject<T> extends Subject<T> {

    private final BehaviorSubject<T> state = BehaviorSubject.create();

    private StateSubject() {
    }

    public static <T> StateSubject<T> create() {
        return new StateSubject<>();
    }

    @Override
    protected void subscribeActual(Observer<? super T> observer) {
        state.subscribe(observer);
    }

    @Override
    public void onSubscribe(Disposable d) {
        state.onSubscribe(d);
    }

    @Override
    public void onNext(T value) {
        state.onNext(value);
    }

    @Override
    public void onError(Throwable e) {
        state.onError(e);
    }

    @Override
    public void onComplete() {
        state.onComplete();
    }

    @Override
    public boolean hasObservers() {
        return state.hasObservers();
    }

    @Override
    public boolean hasThrowable() {
        return state.hasThrowable();
    }

    @Override
    public boolean hasComplete() {
        return state.hasComplete();
    }

    @Override
    public Throwable getThrowable() {
        return state.getThrowable();
    }
}
