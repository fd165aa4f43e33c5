/*
 * Attaches a banner for the named SSP to this group by launching renderBanner on the main thread
 * in the process-wide lifecycle scope.
 */
package ads.fullscreen

import android.content.Context
import android.view.ViewGroup
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun ViewGroup.loadIntoGroup(context: Context, sspName: String) {
    ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
        renderBanner(context, this@loadIntoGroup, sspName)
    }
}
