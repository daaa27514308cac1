package app.geo

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile

/**
 * Zip related utils methods.
 */
object ZipUtils {
    /**
     * Copy the given input stream to the given target file.
     */
    private fun copyStreamToFile(st: InputStream, targetFile: File) {
        try {
            BufferedOutputStream(FileOutputStream(targetFile)).use { bos -> st.copyTo(bos) }
        } catch (e: Exception) {
            logError(e)
        }

    }

    /**
     * Resolve the given entry name against destDir, making sure it stays inside destDir.
     */
    private fun resolveEntry(destDir: File, entryName: String): File {
        // Canonical paths resolve ".." and symbolic links before the prefix check, so an entry
        // such as "../x" is rejected.
        val base = destDir.canonicalFile
        val target = File(base, entryName).canonicalFile
        // The trailing separator stops a sibling like "out2" from passing as inside "out".
        val prefix = if (base.path.endsWith(File.separator)) base.path else base.path + File.separator
        if (target != base && !target.path.startsWith(prefix)) {
            throw IOException("Zip entry is outside of the target directory: $entryName")
        }
        return target
    }

    /**
     * Extract the given zipFilePath to the given destDir.
     *
     * @throws Exception in case of an error.
     */
    fun unzip(zipFilePath: File, destDir: File) {
        // The zip file and each entry stream are closed by use even when an exception escapes.
        ZipFile(zipFilePath).use { zipFile ->
            val entries = zipFile.entries().asSequence()
            for (entry in entries) {
                zipFile.getInputStream(entry).use { ze ->
                    if (!entry.isDirectory) {
                        val outFile = resolveEntry(destDir, entry.name)
                        outFile.parentFile?.mkdirs()
                        copyStreamToFile(ze, outFile)
                    } else {
                        resolveEntry(destDir, entry.name).mkdirs()
                    }
                }
            }
        }
    }
}
