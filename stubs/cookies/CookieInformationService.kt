// Stand-in for the consent SDK's cookie-information service (nothing of it is called here).
package cookies

interface CookieInformationService
