/*
 * Installs a downloaded app update on dialog click through NativeBridge's current update manager,
 * if one exists.
 */
package app.facebook;

import android.content.DialogInterface;

public class InstallClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(final DialogInterface dialog, final int id) {
        if(NativeBridge.getAppUpdateManager() != null) {
            NativeBridge.getAppUpdateManager().completeUpdate();
        }
    }
}
