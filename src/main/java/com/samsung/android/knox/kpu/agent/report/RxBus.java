package com.samsung.android.knox.kpu.agent.report;

import app.common.AppLog;

import d.a.g.a;
import d.a.g.b_2;
import d.a.g.c_2;

import java.util.Objects;

public class RxBus {

    private final c_2<Object> mBusSubject;
    private final String TAG = RxBus.class.getSimpleName();

    public RxBus() {
        c_2<Object> _bus = new a<>();
        // The subject is wrapped in b_2 only when it is not one already, so it is never wrapped
        // twice.
        if (_bus instanceof b_2) {
            mBusSubject = _bus;
        } else {
            mBusSubject = new b_2<>(_bus);
        }
    }

    // Stream of the posted events that are instances of the given class.
    public <T> d.a.a<T> register(Class<T> clazz) {
        AppLog.debug(TAG, "@register");
        // A null class throws before any stream is built.
        Objects.requireNonNull(clazz, "clazz is null");
        d.a.f.b.a.b_2 classFilter = new d.a.f.b.a.b_2<>(clazz);
        d.a.f.e.a.b_2 filteredStream = new d.a.f.e.a.b_2<>(mBusSubject, classFilter);
        d.a.f.b.a.a_2 castFunction = new d.a.f.b.a.a_2<>(clazz);
        return new d.a.f.e.a.c_2<>(filteredStream, castFunction);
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
        // When g() is false the object is dropped silently.
        if (mBusSubject.g()) {
            AppLog.debug(TAG, "@post");
            mBusSubject.d(obj);
        }
    }
}
