package com.samsung.android.knox.kpu.agent.report;

import app.common.AppLog;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

public class RxBus {

    private final Subject<Object> mBusSubject;
    private final String TAG = RxBus.class.getSimpleName();

    public RxBus() {
        mBusSubject = PublishSubject.create().toSerialized();
    }

    // Stream of the posted events that are instances of the given class.
    public <T> Observable<T> register(Class<T> clazz) {
        AppLog.debug(TAG, "@register");
        // A null class throws before any stream is built.
        return mBusSubject.ofType(clazz);
    }

    public static class SingletonRxBus {
        /**
         * Created when SingletonRxBus is first loaded, that is on the first getInstance call.
         * Class initialization makes that creation happen once.
         */
        private static RxBus INSTANCE = new RxBus();

        private SingletonRxBus() {}
    }

    public static RxBus getInstance() {
        return RxBus.SingletonRxBus.INSTANCE;
    }

    public void post(Object obj) {
        // When nobody observes, the object is dropped silently.
        if (mBusSubject.hasObservers()) {
            AppLog.debug(TAG, "@post");
            mBusSubject.onNext(obj);
        }
    }
}
