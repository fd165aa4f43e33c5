// Stand-in for the DT Ignite service SDK (com.digitalturbine.ignite, which no registry serves): an installation's error.
package com.digitalturbine.ignite.cl.aidl.client.models.error;

import com.digitalturbine.ignite.cl.aidl.client.models.Application;

public class InstallationError extends Error {
    private final String taskId;
    private final Application application;

    public InstallationError(String taskId, Application application, String message) {
        super(message);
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
