// Stand-in for the consent SDK's settings model (nothing of it is read here).
package settings

class Settings
