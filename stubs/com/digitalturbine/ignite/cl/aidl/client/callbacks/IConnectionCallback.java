// Stand-in for the DT Ignite service SDK (com.digitalturbine.ignite, which no registry serves): the connection callback.
package com.digitalturbine.ignite.cl.aidl.client.callbacks;

public interface IConnectionCallback {
    void onConnected();

    void onDisconnected(String reason);
}
