// Stand-in for the Baidu Location SDK (com.baidu.location), which Maven Central does not serve.
// Written from this project's calls only.
package com.baidu.location;

public abstract class BDAbstractLocationListener {

    public abstract void onReceiveLocation(BDLocation location);

    public void onLocDiagnosticMessage(int locType, int diagnosticType, String diagnosticMessage) {
    }
}
