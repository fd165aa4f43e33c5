// Stand-in for the consent SDK's settings service (the settings it has loaded, if any).
package settings

interface SettingsService {
    fun getSettings(): Settings?
}
