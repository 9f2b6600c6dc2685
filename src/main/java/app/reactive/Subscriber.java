/*
 * Callbacks for subscription start, failure and completion, with an RxJava Disposable handed over
 * in onSubscribe.
 */
package app.reactive;

import io.reactivex.disposables.Disposable;

public interface Subscriber {
    void onSubscribe(Disposable d);
    void onError(Throwable t);
    void onComplete();
}
