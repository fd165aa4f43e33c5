// Stand-in for the consent SDK's InitialView: which consent layer a start opens with, if any.
package app.consent

enum class InitialView { NONE, FIRST_LAYER, SECOND_LAYER }
