/*
 * Turns a card model of type a_2 into a Card in one of two ways, chosen by content type.
 * ServiceCardContent gives a service card with switches and detail sections. DescriptionContent
 * gives a plain card with one text row and no switches. Any other content throws q_2. For service
 * cards, content sections supplied by the service are mapped directly when present; otherwise
 * sections are assembled from ServiceSectionBuilder getters. That list is short for the SHORT
 * display format and full otherwise. The URL and cookie-dialog callbacks given to the constructor
 * go to that builder.
 */
package app.usercentrics.mapping

import switches.SwitchItem
import display.DpsDisplayFormat
import cards.Card
import cards.Section
import cards.SectionRow
import links.LinkAction
import Sd.q_2
import com.usercentrics.sdk.models.settings.a_2
import com.usercentrics.sdk.models.settings.c_2
import settings.ContentSection
import settings.DescriptionContent
import settings.ServiceCardContent
import toggles.ServiceGroup
import settings.StorageContent
import settings.TextContent
import settings.UrlContent
import settings.Labels
import toggles.ToggleMediator

internal class ServiceCardMapper(
    onOpenUrl: (url: String) -> Unit,
    onShowCookiesDialog: (String) -> Unit
) : CardMapper {

    /**
     * All section getters, storage rows and link callbacks come from this builder, which holds the
     * two constructor callbacks.
     */
    private val contentFactory =
        ServiceSectionBuilder(
            onOpenUrl = onOpenUrl,
            onShowCookiesDialog = onShowCookiesDialog
        )

    private fun buildSections(
        service: c_2,
        labels: Labels
    ): List<Section> {
        // Null when the service has no storage information section; the full list then simply has
        // no entry for it.
        val storageSection = service.storageInformationContentSection?.let {
            contentFactory.storageInformation(
                storageSection = it
            )
        }
        // SHORT selects six getters; a null format or any other format selects the full list of
        // sixteen entries.
        return if (service.dpsDisplayFormat != null
            && service.dpsDisplayFormat == DpsDisplayFormat.SHORT
        ) {
            // listOfNotNull drops entries that are null and keeps the order of the rest.
            listOfNotNull(
                contentFactory.getServiceDescription(service, labels),
                contentFactory.getProcessingCompany(service, labels),
                contentFactory.getDataPurposes(service, labels),
                contentFactory.getDataCollected(service, labels),
                contentFactory.getDataRecipients(service, labels),
                contentFactory.getHistory(service, labels)
            )
        } else {
            listOfNotNull(
                contentFactory.getServiceDescription(service, labels),
                contentFactory.getProcessingCompany(service, labels),
                contentFactory.getDataPurposes(service, labels),
                contentFactory.getTechnologiesUsed(service, labels),
                contentFactory.getDataCollected(service, labels),
                contentFactory.getLegalBasis(service, labels),
                contentFactory.getProcessingLocation(service, labels),
                contentFactory.getRetentionPeriod(service, labels),
                contentFactory.getThirdPartyCountriesDistribution(service, labels),
                contentFactory.getDataRecipients(service, labels),
                contentFactory.getPrivacyPolicy(service, labels),
                contentFactory.getCookiePolicy(service, labels),
                contentFactory.getOptOutLink(service, labels),
                contentFactory.getDataProcessingAgreement(service, labels),
                storageSection,
                contentFactory.getHistory(service, labels)
            )
        }
    }

    /**
     * Produces exactly one section per input, in the same order, with the kind of row chosen by
     * the content's type.
     */
    private fun mapContentSections(sections: List<ContentSection>): List<Section> {
        return sections.map {
            when (val content = it.content) {
                is TextContent -> {
                    SectionRow(title = it.title, description = content.content)
                }

                is UrlContent -> {
                    // The link's callback is created from the same url that is shown in the
                    // action.
                    val url = content.url
                    SectionRow(
                        title = it.title,
                        action = LinkAction(
                            url = url,
                            callback = contentFactory.createUrlCallback(url = url)
                        )
                    )
                }

                is StorageContent -> {
                    contentFactory.storageInformation(
                        storageSection = it
                    )
                }
            }
        }
    }

    private fun mapPredefinedCard(
        card: a_2,
        labels: Labels,
        serviceGroup: ServiceGroup?,
        toggleMediator: ToggleMediator
    ): Card {
        // The cast holds when called through map, which only routes ServiceCardContent here; other
        // content would throw ClassCastException.
        val cardContent = card.content as ServiceCardContent
        val service = cardContent.service
        val serviceContentSections = service.serviceContentSection
        // A non-null section list takes precedence even when it is empty, which leaves the card
        // with no sections.
        val sections: List<Section> = when {
            serviceContentSections != null -> {
                mapContentSections(serviceContentSections)
            }

            else -> {
                buildSections(service, labels)
            }
        }
        val mainSwitchModel = card.mainSwitchSettings?.let {
            SwitchItem(settings = it, serviceGroup = serviceGroup)
        }
        // Service switches look up their groups by the card id; a null switchSettings gives a null
        // list.
        val servicesToggles = card.switchSettings?.map {
            SwitchItem(
                settings = it,
                serviceGroup = toggleMediator.getServiceGroupLegacy(card.id, it)
            )
        }
        return Card(
            id = card.id,
            title = card.title,
            description = card.shortDescription,
            switchModel = mainSwitchModel,
            sections = sections,
            servicesSwitchModels = servicesToggles
        )
    }

    private fun mapSimpleCard(
        card: a_2
    ): Card {
        // Only reached from map for DescriptionContent, so the cast matches.
        val cardContent = card.content as DescriptionContent
        val description = cardContent.description
        // Plain cards have no switches, and their single row has no title.
        return Card(
            id = card.id,
            title = card.title,
            description = card.shortDescription,
            switchModel = null,
            sections = listOf(
                SectionRow(
                    title = null,
                    description = description
                )
            ),
            servicesSwitchModels = null
        )
    }

    /**
     * Dispatches on the runtime type of the content; every other content type throws q_2 with a
     * fixed message.
     */
    override fun map(
        service: a_2,
        serviceGroup: ServiceGroup?,
        toggleMediator: ToggleMediator,
        labels: Labels
    ): Card = when (service.content) {
        is ServiceCardContent -> mapPredefinedCard(
            card = service,
            serviceGroup = serviceGroup,
            labels = labels,
            toggleMediator = toggleMediator
        )

        is DescriptionContent -> mapSimpleCard(service)
        else -> throw q_2("Not supported card content")
    }
}
