// Stand-in for the DT Ignite service SDK (com.digitalturbine.ignite, which no registry serves): the inventory: the packages it offers.
package com.digitalturbine.ignite.cl.aidl.client.models;

import java.util.List;

public class AppsPackagesResponse extends Response {
    private final List<String> packages;

    public AppsPackagesResponse(List<String> packages) {
        this.packages = packages;
    }

    public List<String> getPackages() {
        return packages;
    }
}
