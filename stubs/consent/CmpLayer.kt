// Stand-in for the consent SDK's banner (the first and second consent layers): a plain dialog
// whose buttons go through the UI kit's handler, which stores the decision in the SDK and answers
// the layer's caller. Closing the dialog answers as no interaction.
package consent

import android.app.AlertDialog
import android.content.Context
import app.consent.UsercentricsUiHandler
import app.consent.settings.UsercentricsCore
import com.usercentrics.sdk.ui.PredefinedUIResponse
import models.ServiceDecision
import ui.UiLayer

class SettingsData(isStorybook: Boolean = false)

class LayerSettings(settingsData: SettingsData? = null)

class CmpLayer(private val context: Context, layerSettings: LayerSettings? = null) {

    fun showFirstLayer(callback: (PredefinedUIResponse?) -> Unit) = show(UiLayer.FIRST_LAYER, callback)

    fun showSecondLayer(callback: (PredefinedUIResponse?) -> Unit) = show(UiLayer.SECOND_LAYER, callback)

    private fun show(layer: UiLayer, callback: (PredefinedUIResponse?) -> Unit) {
        val sdk = UsercentricsCore.getInstance()
        val handler = UsercentricsUiHandler(sdk, sdk.cmpData.activeVariant, sdk.controllerId)
        val builder = AlertDialog.Builder(context)
            .setTitle(if (layer == UiLayer.FIRST_LAYER) "Privacy" else "Privacy settings")
            .setMessage("This game and its partners use services that need your consent.")
            .setPositiveButton("Accept all") { _, _ -> callback(handler.acceptAll(layer)) }
            .setNegativeButton("Deny all") { _, _ -> callback(handler.denyAll(layer)) }
            .setOnCancelListener { callback(handler.close()) }
        if (layer == UiLayer.SECOND_LAYER) {
            builder.setNeutralButton("Save") { _, _ ->
                callback(handler.save(layer, sdk.consents.map { ServiceDecision(it.templateId, it.status) }))
            }
        }
        builder.show()
    }
}
