// Stand-in for the DT Ignite service SDK (com.digitalturbine.ignite, which no registry serves): a task and its application.
package com.digitalturbine.ignite.cl.aidl.client.models;

public class TaskInfo {
    private final String taskId;
    private final Application application;

    public TaskInfo(String taskId, Application application) {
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
