// Stand-in for the DT Ignite service SDK (com.digitalturbine.ignite, which no registry serves): the callback of a request
// (start, scheduled, progress, then success or error).
package com.digitalturbine.ignite.cl.aidl.client.callbacks;

import com.digitalturbine.ignite.cl.aidl.client.models.Progress;
import com.digitalturbine.ignite.cl.aidl.client.models.Response;
import com.digitalturbine.ignite.cl.aidl.client.models.TaskInfo;
import com.digitalturbine.ignite.cl.aidl.client.models.error.Error;

public interface IResponseCallback<R extends Response, E extends Error, P extends Progress> {
    void onStart(TaskInfo taskInfo);

    void onScheduled(TaskInfo taskInfo);

    void onProgress(P progress);

    void onSuccess(R response);

    void onError(E error);
}
