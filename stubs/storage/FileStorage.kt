// Stand-in for the consent SDK's file-storage interface, which its LocalFileStorage implements.
package storage

interface FileStorage {
    fun copy(fromRelativePath: String, toRelativePath: String)
    fun getFile(fileRelativePath: String): String?
    fun ls(relativePath: String): List<String>
    fun mkdir(relativePath: String)
    fun rm(relativePath: String)
    fun rmAll()
    fun rmdir(relativePath: String)
    fun storeFile(fileRelativePath: String, fileContent: String)
}
