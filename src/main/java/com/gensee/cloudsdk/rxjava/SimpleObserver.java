package com.gensee.cloudsdk.rxjava;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Observer with empty bodies; subclasses override only the signals they need.
 */
public class SimpleObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onComplete() {
    }
}
