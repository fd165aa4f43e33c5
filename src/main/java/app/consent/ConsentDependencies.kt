package app.consent

import config.LogLevel
import cookies.CookieInformationService
import logging.Logger

/**
 * Holds the cookie service, logger and log level handed to consent code.
 */
class ConsentDependencies(
    val cookieInformationService: CookieInformationService,
    val logger: Logger,
    val loggerLevel: LogLevel
)
