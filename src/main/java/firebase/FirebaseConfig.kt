package firebase

/**
 * Firebase's place in the consent settings: the template id of its data-processing service.
 */
class FirebaseConfig {

    var templateId: String = ""
        private set

    fun setFirebaseTemplateId(id: String) {
        templateId = id
    }

    companion object {
        val instance: FirebaseConfig by lazy { FirebaseConfig() }
    }
}
