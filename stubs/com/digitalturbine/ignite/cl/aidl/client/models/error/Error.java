// Stand-in for the DT Ignite service SDK (com.digitalturbine.ignite, which no registry serves): a request's error.
package com.digitalturbine.ignite.cl.aidl.client.models.error;

public class Error {
    private final String message;

    public Error(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
