// Stand-in for the class-presence probe interface of the library that ReflectiveClassLocator was copied from.
package app.classlocator

interface ClassLocator {
    fun locate(className: String): Boolean
}
