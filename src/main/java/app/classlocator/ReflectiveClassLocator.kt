/*
 * Reports whether Class.forName loads the named class; any thrown exception yields false.
 */
package app.classlocator

class ReflectiveClassLocator : ClassLocator {

    override fun locate(className: String): Boolean {
        var result = false
        try {
            Class.forName(className)
            result = true
        } catch (ignore: Exception) {
        }
        return result
    }
}
