// Stand-in for the DT Ignite service SDK (com.digitalturbine.ignite, which no registry serves): an installation's progress (its phase
// as the action, and the percentage).
package com.digitalturbine.ignite.cl.aidl.client.models;

public class InstallationProgress extends Progress {
    private final String taskId;
    private final Application application;
    private final int action;
    private final double value;

    public InstallationProgress(String taskId, Application application, int action, double value) {
        this.taskId = taskId;
        this.application = application;
        this.action = action;
        this.value = value;
    }

    public String getTaskId() {
        return taskId;
    }

    public Application getApplication() {
        return application;
    }

    public int getAction() {
        return action;
    }

    public double getValue() {
        return value;
    }
}
