// Stand-in for the consent SDK's settings model of a service, under the obfuscated name the code uses.
package com.usercentrics.sdk.models.settings

import settings.SwitchSettings

class c_2(val id: String, val name: String, val mainSwitchSettings: SwitchSettings?)
