/*
 * Converts a category model of type a_2 into a display Card. map builds the category's main switch
 * from the given service group, then one switch per entry in switchSettings, with each group
 * looked up in the ToggleMediator by category id. It also builds the card's sections. Sections
 * depend on the content type: services become one row each, with a switch when they have main
 * switch settings; description content gives one or two text rows; vendor content adds a vendor
 * row after its example rows; any other content gives no sections.
 */
package app.usercentrics.mapping

import switches.SwitchItem
import cards.Card
import cards.Section
import cards.SectionRow
import cards.ServiceRow
import toggles.ServiceGroup
import toggles.ToggleMediator
import com.usercentrics.sdk.models.settings.a_2
import com.usercentrics.sdk.models.settings.c_2
import settings.DescriptionContent
import settings.ServicesContent
import settings.SwitchSettings
import settings.VendorItem
import settings.VendorsContent

internal class CategoryMapper : CategoryMapperContract {

    private fun buildSections(
        category: a_2,
        toggleMediator: ToggleMediator
    ): List<Section> {
        // Content types other than the three handled here produce an empty section list.
        return when (val content = category.content) {
            is ServicesContent -> mapServicesContent(content, toggleMediator)
            is DescriptionContent -> mapDescriptionContent(content)
            is VendorsContent -> mapVendorsContent(content)
            else -> emptyList()
        }
    }

    /**
     * The example description rows come first, followed by the single vendor row.
     */
    private fun mapVendorsContent(vendors: VendorsContent): List<Section> {
        return mapDescriptionContent(vendors.examples) +
                mapVendorList(vendors.vendors)
    }

    private fun mapService(
        service: c_2,
        mainSwitch: SwitchSettings?,
        mediator: ToggleMediator
    ): ServiceRow {
        // A row has a switch only when the service has main switch settings; its group is looked
        // up by the service id.
        val switchModel = mainSwitch?.let {
            SwitchItem(
                settings = it,
                serviceGroup = mediator.getServiceGroupLegacy(service.id, it)
            )
        }
        return ServiceRow(
            id = service.id,
            title = service.name,
            switchModel = switchModel
        )
    }

    private fun mapServicesContent(
        content: ServicesContent,
        toggleMediator: ToggleMediator
    ): List<ServiceRow> {
        return content.services.map {
            mapService(it, it.mainSwitchSettings, toggleMediator)
        }
    }

    /**
     * The description row is always added, even when the description is blank.
     */
    private fun mapDescriptionContent(content: DescriptionContent): List<SectionRow> {
        val sections = mutableListOf(
            SectionRow(
                description = content.description
            )
        )

        // A whitespace-only value counts as blank, so in that case only one row is returned.
        if (content.value.isNotBlank()) {
            sections += SectionRow(
                title = content.title,
                description = content.value
            )
        }

        return sections
    }

    /**
     * Joins title and value with a colon, so title "A" and value "B" give a row titled "A: B".
     */
    private fun mapVendorList(vendor: VendorItem): List<SectionRow> {
        return listOf(
            SectionRow(
                title = "${vendor.title}: ${vendor.value}"
            )
        )
    }

    override fun map(
        category: a_2,
        serviceGroup: ServiceGroup?,
        toggleMediator: ToggleMediator
    ): Card {
        // When there are no main switch settings, the card has no main switch model.
        val categoryModel = category.mainSwitchSettings?.let {
            SwitchItem(settings = it, serviceGroup = serviceGroup)
        }

        // A null switchSettings stays null instead of becoming an empty list.
        val servicesToggles = category.switchSettings?.map { switchItem ->
            SwitchItem(
                settings = switchItem,
                serviceGroup = toggleMediator.getServiceGroupLegacy(
                    category.id,
                    switchItem
                )
            )
        }

        return Card(
            id = category.id,
            title = category.title,
            description = category.shortDescription,
            switchModel = categoryModel,
            sections = buildSections(category, toggleMediator),
            servicesSwitchModels = servicesToggles
        )
    }
}
