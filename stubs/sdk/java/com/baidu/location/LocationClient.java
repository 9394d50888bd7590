// Stand-in for the Baidu Location SDK (com.baidu.location), which Maven Central does not serve.
// Written from this project's calls only. A fix needs Baidu's servers and the device's
// radios, so start() delivers one report without a fix (type 62, latitude and
// longitude 0) to every registered listener, posted on the main looper. stop() drops a report
// not yet delivered. setAgreePrivacy only records the consent.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

    private static volatile boolean agreedPrivacy;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option;

    public LocationClient(Context context) {
    }

    public static void setAgreePrivacy(boolean agreed) {
        agreedPrivacy = agreed;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        mainHandler.post(() -> {
            BDLocation noFix = new BDLocation(BDLocation.TYPE_NO_FIX, "no location fix");
            for (BDAbstractLocationListener listener : listeners) {
                listener.onReceiveLocation(noFix);
            }
        });
    }

    public void stop() {
        mainHandler.removeCallbacksAndMessages(null);
    }
}
