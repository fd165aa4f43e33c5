/*
 * Defines the closed set of command messages. Most commands pair a completion listener with an
 * optional response callback, typed per result, and a forceRefresh flag. The other three carry an
 * auth callback, a boolean flag, or a nullable command callback. Because the class is sealed, a
 * `when` over Command can cover every subtype without an else branch.
 */
package ignite.commands

import com.digitalturbine.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.digitalturbine.ignite.cl.aidl.client.models.AppDetailsResponse
import com.digitalturbine.ignite.cl.aidl.client.models.AppListResponse
import com.digitalturbine.ignite.cl.aidl.client.models.AppsPackagesResponse
import com.digitalturbine.ignite.cl.aidl.client.models.InstallationProgress
import com.digitalturbine.ignite.cl.aidl.client.models.InstallationResponse
import com.digitalturbine.ignite.cl.aidl.client.models.PerformActionResponse
import com.digitalturbine.ignite.cl.aidl.client.models.Progress
import com.digitalturbine.ignite.cl.aidl.client.models.TaskInfoResponse
import com.digitalturbine.ignite.cl.aidl.client.models.error.Error
import com.digitalturbine.ignite.cl.aidl.client.models.error.InstallationError
import ignite.connection.ConnectionCallback
import ignite.executor.CommandExecutor
import ignite.handler.CommandHandler

/**
 * New subtypes must be declared in this module and package, and each exhaustive `when` over
 * Command must then handle them.
 */
sealed class Command {
    /**
     * The response callback is nullable, so code handling it must allow for a command that has no
     * one to deliver results to.
     */
    class AppDetailsCommand(val commandCompleteListener: CommandExecutor.CommandCompleteListener,
                            val responseCallback: IResponseCallback<AppDetailsResponse, Error, Progress>?,
                            val forceRefresh: Boolean) : Command()
    class AppListCommand(val commandCompleteListener: CommandExecutor.CommandCompleteListener,
                         val responseCallback: IResponseCallback<AppListResponse, Error, Progress>?,
                         val forceRefresh: Boolean) : Command()
    class AppsPackagesCommand(val commandCompleteListener: CommandExecutor.CommandCompleteListener,
                              val responseCallback: IResponseCallback<AppsPackagesResponse, Error, Progress>?,
                              val forceRefresh: Boolean) : Command()
    class TaskInfoCommand(val commandCompleteListener: CommandExecutor.CommandCompleteListener,
                          val responseCallback: IResponseCallback<TaskInfoResponse, Error, Progress>?,
                          val forceRefresh: Boolean) : Command()
    /**
     * Unlike the other data commands, its callback uses installation-specific error and progress
     * types rather than Error and Progress.
     */
    class InstallationCommand(val commandCompleteListener: CommandExecutor.CommandCompleteListener,
                              val responseCallback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>?,
                              val forceRefresh: Boolean) : Command()
    class PerformActionCommand(val commandCompleteListener: CommandExecutor.CommandCompleteListener,
                               val responseCallback: IResponseCallback<PerformActionResponse, Error, Progress>?,
                               val forceRefresh: Boolean) : Command()
    /**
     * Holds only the auth callback, with no completion listener, so completion is not reported
     * through CommandCompleteListener for this command.
     */
    class AuthCommand(val connectionAuthCallback: ConnectionCallback.AuthCallback) : Command()
    /**
     * Carries a single boolean value together with the completion listener.
     */
    class FlagCommand(val commandCompleteListener: CommandExecutor.CommandCompleteListener,
                      val flag: Boolean) : Command()
    /**
     * The command callback may be null, unlike the completion listener, which is always required.
     */
    class CallbackCommand(val commandCompleteListener: CommandExecutor.CommandCompleteListener,
                          val callback: CommandHandler.CommandCallback?) : Command()
}
