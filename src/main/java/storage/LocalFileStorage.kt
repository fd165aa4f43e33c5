/*
 * Reads and writes text files under a "usercentrics" folder inside the given root, resolving every
 * relative path against that folder. The folder is created on first use. Read and write errors are
 * swallowed and do not reach the caller.
 */
package storage

import java.io.File

class LocalFileStorage(rootDirectory: File) : FileStorage {
    private val directory: File by lazy {
        File(rootDirectory, "usercentrics").also { it.mkdirs() }
    }

    override fun copy(fromRelativePath: String, toRelativePath: String) {
        val fromPath = File(directory, fromRelativePath)
        if (fromPath.exists()) {
            // A missing source is a no-op, and copyRecursively handles both single files and
            // directory trees.
            fromPath.copyRecursively(File(directory, toRelativePath), overwrite = true)
        }
    }

    override fun getFile(fileRelativePath: String): String? {
        // Any read error, including a missing file, yields null.
        return runCatching { File(directory, fileRelativePath).readText() }.getOrNull()
    }

    override fun ls(relativePath: String): List<String> {
        // list() returns null when the path is not a directory, which becomes an empty list.
        return File(directory, relativePath).list()?.toList() ?: listOf()
    }

    override fun mkdir(relativePath: String) {
        File(directory, relativePath).mkdirs()
    }

    override fun rm(relativePath: String) {
        // delete() fails on a non-empty directory; rmdir covers that case.
        File(directory, relativePath).delete()
    }

    override fun rmAll() {
        directory.deleteRecursively()
    }

    override fun rmdir(relativePath: String) {
        File(directory, relativePath).deleteRecursively()
    }

    override fun storeFile(fileRelativePath: String, fileContent: String) {
        runCatching {
            File(directory, fileRelativePath).writeText(fileContent)
        }
    }
}
