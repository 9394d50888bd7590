// Stand-in for the Vivo Push SDK (com.vivo.push), which Maven Central does not serve.
// Written from this project's calls only: the answer to PushClient.turnOnPush; 0 means on.
package com.vivo.push;

public interface IPushActionListener {

    void onStateChanged(int state);
}
