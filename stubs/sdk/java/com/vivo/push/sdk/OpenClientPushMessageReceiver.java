// Stand-in for the Vivo Push SDK (com.vivo.push), which Maven Central does not serve.
// Written from this project's calls only: the receiver base an app extends to hear from the
// push service. With no push service here, no broadcast carries push data, so onReceive does
// nothing and the callbacks are never called by the stand-in.
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public void onReceiveRegId(Context context, String regId) {
    }
}
