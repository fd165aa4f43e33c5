// Stand-in for the consent SDK UI kit's switch model (a consent switch with its service group).
package switches

import settings.SwitchSettings
import toggles.ServiceGroup

class SwitchItem(settings: SwitchSettings, serviceGroup: ServiceGroup?)
