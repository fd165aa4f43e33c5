// Stand-in for the consent SDK UI kit's category-mapper interface.
package app.usercentrics.mapping

import cards.Card
import com.usercentrics.sdk.models.settings.a_2
import toggles.ServiceGroup
import toggles.ToggleMediator

interface CategoryMapperContract {
    fun map(category: a_2, serviceGroup: ServiceGroup?, toggleMediator: ToggleMediator): Card
}
