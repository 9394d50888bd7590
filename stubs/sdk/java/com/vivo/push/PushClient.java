// Stand-in for the Vivo Push SDK (com.vivo.push), which Maven Central does not serve.
// Written from this project's calls only. Push needs the phone maker's push service, which is
// not here: initialize only records the settings, turnOnPush answers a non-zero (not available)
// state, and getRegId answers a failure with no RegId; both answers are posted on the main
// looper.
package com.vivo.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vivo.push.listener.IPushQueryActionListener;

public final class PushClient {

    /** Push service not available on this device. */
    private static final int STATE_NOT_AVAILABLE = 1;

    private static volatile PushClient instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile PushConfig config;

    private PushClient() {
    }

    public static PushClient getInstance(Context context) {
        if (instance == null) {
            synchronized (PushClient.class) {
                if (instance == null) {
                    instance = new PushClient();
                }
            }
        }
        return instance;
    }

    public void initialize(PushConfig config) {
        this.config = config;
    }

    public void turnOnPush(IPushActionListener listener) {
        if (listener == null) return;
        mainHandler.post(() -> listener.onStateChanged(STATE_NOT_AVAILABLE));
    }

    public void getRegId(IPushQueryActionListener listener) {
        if (listener == null) return;
        mainHandler.post(() -> listener.onFail(STATE_NOT_AVAILABLE));
    }
}
