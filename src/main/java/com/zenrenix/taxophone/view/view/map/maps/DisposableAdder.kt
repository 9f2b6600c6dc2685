/*
 * Adds each disposable to the given CompositeDisposable and returns add's result. That result is
 * false, and the argument is disposed, once the composite itself is disposed.
 */
package com.zenrenix.taxophone.view.view.map.maps

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

internal class DisposableAdder(private val disposables: CompositeDisposable) : Function1<Disposable, Boolean> {
    override fun invoke(disposable: Disposable): Boolean {
        return disposables.add(disposable)
    }
}
