// Stand-in for the Vivo Push SDK (com.vivo.push), which Maven Central does not serve.
// Written from this project's calls only: the answer to PushClient.getRegId.
package com.vivo.push.listener;

public interface IPushQueryActionListener {

    void onSuccess(String regId);

    void onFail(Integer errorCode);
}
