// Stand-in for the consent SDK's settings models of a second-layer card's content and switches.
package settings

import com.usercentrics.sdk.models.settings.c_2

class SwitchSettings

class DescriptionContent(val description: String, val value: String, val title: String)

class ServicesContent(val services: List<c_2>)

class VendorItem(val title: String, val value: String)

class VendorsContent(val examples: DescriptionContent, val vendors: VendorItem)
