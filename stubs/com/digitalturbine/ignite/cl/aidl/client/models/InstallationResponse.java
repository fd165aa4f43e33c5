// Stand-in for the DT Ignite service SDK (com.digitalturbine.ignite, which no registry serves): the answer of an installation.
package com.digitalturbine.ignite.cl.aidl.client.models;

public class InstallationResponse extends Response {
    private final String taskId;
    private final Application application;

    public InstallationResponse(String taskId, Application application) {
        this.taskId = taskId;
        this.application = application;
    }

    public String getTaskId() {
        return taskId;
    }

    public Application getApplication() {
        return application;
    }
}
