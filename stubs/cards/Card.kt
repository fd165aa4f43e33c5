// Stand-in for the consent SDK UI kit's card models: a card of the second layer and its rows.
package cards

import switches.SwitchItem

class Card(
    id: String,
    title: String,
    description: String?,
    switchModel: SwitchItem?,
    sections: List<Section>,
    servicesSwitchModels: List<SwitchItem>?
)

interface Section

class SectionRow(title: String? = null, description: String? = null) : Section

class ServiceRow(id: String, title: String, switchModel: SwitchItem?) : Section
