/*
 * Bundles the cookie information service, logger and log level used by consent code.
 */
package app.consent

import loglevel.LogLevel
import cookies.CookieInformationService
import logger.Logger

class ConsentDependencies(
    val cookieInformationService: CookieInformationService,
    val logger: Logger,
    val loggerLevel: LogLevel
)
