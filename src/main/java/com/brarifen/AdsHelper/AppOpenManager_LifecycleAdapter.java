package com.brarifen.AdsHelper;

import androidx.lifecycle.d_2;
import androidx.lifecycle.e_2;
import androidx.lifecycle.i_2;
import androidx.lifecycle.n_2;

public class AppOpenManager_LifecycleAdapter implements d_2 {
    final AppOpenManager mReceiver;

    AppOpenManager_LifecycleAdapter(AppOpenManager  object) {
        mReceiver = object;
    }

    @Override
    public void a(i_2 owner, e_2.b_2 event, boolean onAny, n_2 logger) {
        final boolean hasLogger = logger != null;
        // Events marked onAny are ignored. Only ON_START reaches the receiver, and only when there
        // is no logger or the logger accepts "onStart".
        if (onAny)
            return;
        if (event == e_2.b_2.ON_START) {
            if (!hasLogger || logger.a("onStart", 1))
            {
                mReceiver.onStart();
            }
            return;
        }

    }
}
