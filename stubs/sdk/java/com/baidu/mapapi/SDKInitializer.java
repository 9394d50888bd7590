// Stand-in for the Baidu Map SDK (com.baidu.mapapi), which Maven Central does not serve.
// Written from this project's calls only. It records the privacy consent and the
// initialisation; nothing else happens.
package com.baidu.mapapi;

import android.content.Context;

public final class SDKInitializer {

    private static volatile boolean agreedPrivacy;
    private static volatile boolean initialized;

    private SDKInitializer() {
    }

    public static void setAgreePrivacy(Context context, boolean agreed) {
        agreedPrivacy = agreed;
    }

    public static void initialize(Context context) {
        initialized = true;
    }
}
