/*
 * Immutable holder that bundles a controller identifier with the consent UI variant and settings
 * passed to its constructor.
 */
package ui.controller

import config.ConsentVariant
import settings.Settings

class ControllerConfig constructor(controllerId: String, uiVariant: ConsentVariant, settings: Settings) {
    val controllerId: String

    val uiVariant: ConsentVariant

    val settings: Settings

    init {
        this.controllerId = controllerId
        this.uiVariant = uiVariant
        this.settings = settings
    }
}
