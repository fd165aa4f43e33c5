// Stand-in for the consent SDK UI kit's toggle mediator and its service groups (switches that move together).
package toggles

import settings.SwitchSettings

class ServiceGroup

interface ToggleMediator {
    fun getServiceGroupLegacy(id: String, settings: SwitchSettings): ServiceGroup?
}
