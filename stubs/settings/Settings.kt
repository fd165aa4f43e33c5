// Stand-in for the consent SDK's settings model.
package settings

import com.usercentrics.sdk.UsercentricsSettings

class Settings(val data: UsercentricsSettings)
