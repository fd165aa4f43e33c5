// Stand-in for the consent SDK's settings model of a second-layer card (a category), under the obfuscated name the code uses.
package com.usercentrics.sdk.models.settings

import settings.SwitchSettings

class a_2(
    val id: String,
    val title: String,
    val shortDescription: String?,
    val content: Any?,
    val mainSwitchSettings: SwitchSettings?,
    val switchSettings: List<SwitchSettings>?
)
