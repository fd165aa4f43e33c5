// Stand-in for the consent SDK's settings variant (GDPR default, CCPA, TCF).
package config

enum class ConsentVariant { DEFAULT, CCPA, TCF }
