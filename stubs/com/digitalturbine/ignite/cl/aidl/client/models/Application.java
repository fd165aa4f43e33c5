// Stand-in for the DT Ignite service SDK (com.digitalturbine.ignite, which no registry serves): an application of the inventory.
package com.digitalturbine.ignite.cl.aidl.client.models;

public class Application {
    private final String packageName;

    public Application(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
