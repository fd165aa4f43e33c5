// Stand-in for the consent SDK's UI layers.
package ui

enum class UiLayer { FIRST_LAYER, SECOND_LAYER }
