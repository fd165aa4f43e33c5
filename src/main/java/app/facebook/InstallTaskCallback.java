/*
 * Turns install-task events from the Ignite SDK into install-state updates and analytics actions
 * in InstallStateTracker. The interface methods for progress, success and error cast the generic
 * model to its installation subtype and delegate to the overloads below. State updates take a task
 * ID, package name, action status and progress value, with -1 passed where the event supplies
 * none. Status 2 is written when the app is found installed or the install succeeds, and 3 when an
 * error leaves it missing. Events with a null or empty package name skip the state update.
 */
package app.facebook;

import com.digitalturbine.ignite.cl.aidl.client.callbacks.IResponseCallback;
import com.digitalturbine.ignite.cl.aidl.client.models.Application;
import com.digitalturbine.ignite.cl.aidl.client.models.InstallationProgress;
import com.digitalturbine.ignite.cl.aidl.client.models.InstallationResponse;
import com.digitalturbine.ignite.cl.aidl.client.models.Progress;
import com.digitalturbine.ignite.cl.aidl.client.models.Response;
import com.digitalturbine.ignite.cl.aidl.client.models.TaskInfo;
import com.digitalturbine.ignite.cl.aidl.client.models.error.InstallationError;

import app.store.InstallStateTracker;

import org.jetbrains.annotations.NotNull;

public class InstallTaskCallback implements IResponseCallback {
    @Override
    public void onStart(@NotNull TaskInfo taskInfo) {
        String taskId = taskInfo.getTaskId();
        Application application = taskInfo.getApplication();
        // The application can be null here. In that case neither analytics nor state is touched.
        if(null != application) {
            String packageName = application.getPackageName();
            // Analytics gets an empty string in place of a null package name. The state update
            // below still needs a non-empty name.
            InstallStateTracker.trackStiActions("download_start", "", "", "", packageName != null ? packageName : "");
            if(null != packageName && !packageName.equals("")) {
                InstallStateTracker.updateInstallState(taskId, packageName, -1, -1 );
            }
        }
    }

    @Override
    public void onScheduled(@NotNull TaskInfo taskInfo) {
        String taskId = taskInfo.getTaskId();
        Application application = taskInfo.getApplication();
        if (null != application) {
            String packageName = application.getPackageName();
            if (null != packageName && !packageName.equals("")) {
                // A scheduled task whose app is already on the device is recorded with status 2,
                // the same value used on success. Otherwise the status stays -1.
                int action_status = -1;
                if (NativeBridge.isAppInstalled(packageName)) {
                    action_status = 2;
                }
                InstallStateTracker.updateInstallState(taskId, packageName, action_status, -1 );
            }
        }
    }

    @Override
    public void onProgress(@NotNull Progress progress) {
        // This callback is passed only to install requests, so InstallationProgress is expected
        // here. Any other subtype would throw ClassCastException.
        this.onProgress((InstallationProgress)progress);
    }

    @Override
    public void onSuccess(@NotNull Response response) {
        this.onSuccess((InstallationResponse)response);
    }

    @Override
    public void onError(@NotNull com.digitalturbine.ignite.cl.aidl.client.models.error.Error error) {
        this.onError((InstallationError)error);
    }

    public void onProgress(@NotNull InstallationProgress progress) {
        String taskId = progress.getTaskId();
        // The double progress value is cast to int at the update call, which truncates toward
        // zero: 42.9 is stored as 42.
        double val = progress.getValue();
        int action_status = progress.getAction();
        String packageName = progress.getApplication().getPackageName();
        // Progress without a usable package name is dropped entirely, with no analytics and no
        // state update.
        if(null == packageName || packageName.equals("")) {
            return;
        }
        InstallStateTracker.updateInstallState(taskId, packageName, action_status, (int)val );
    }

    public void onSuccess(@NotNull InstallationResponse response) {
        String taskId = response.getTaskId();
        Application application = response.getApplication();
        String packageName = application.getPackageName();
        // Null becomes empty so analytics always gets a string. The empty check below then skips
        // the state update.
        if(null == packageName) {
            packageName = "";
        }
        InstallStateTracker.trackStiActions("install_success", "", "", "", packageName );
        if(null != packageName && !packageName.equals("")) {
            InstallStateTracker.updateInstallState(taskId, packageName, 2, -1 );
        }
    }


    public void onError(@NotNull InstallationError error) {
        String taskId = error.getTaskId();
        String errorMessage = error.getMessage();
        Application application =  error.getApplication();
        if(null == taskId) {
            taskId = "";
        }
        String packageName = "";
        if(null != application) {
            packageName = application.getPackageName();
        }
        if(null == packageName) {
            packageName = "";
        }
        String action = "download_fail";
        // The previous progress phase decides the label. A last phase of 1 for this package turns
        // the failure into install_fail, and any other value keeps download_fail.
        int lastPhaseStatus = InstallStateTracker.getLastProgressPhase(packageName);
        if(lastPhaseStatus == 1) {
            action = "install_fail";
        }
        InstallStateTracker.trackStiActions(action, "", "", errorMessage == null ? "" : errorMessage, packageName);
        if(null != packageName && !packageName.equals("")) {
            // Status 3 marks the failure. If the app is present on the device anyway, it is
            // recorded as 2, like a success.
            int action_status = 3;
            if(NativeBridge.isAppInstalled(packageName)) {
                action_status = 2;
            }
            InstallStateTracker.updateInstallState(taskId, packageName, action_status, -1 );
        }
    }
}
