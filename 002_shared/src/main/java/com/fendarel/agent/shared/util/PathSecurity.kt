package com.fendarel.agent.shared.util

import java.io.File

object PathSecurity {
    /**
     * Resolves path, absolute or relative to root, and refuses one that lies outside root. A root
     * of "*" is the whole machine.
     */
    fun resolveSecure(root: File, path: String): File {
        if ("*" == root.path) {
            return File(path).canonicalFile
        }
        val base = root.canonicalFile
        val raw = File(path)
        val resolved = (if (raw.isAbsolute) raw else File(base, path)).canonicalFile
        if (!resolved.toPath().startsWith(base.toPath())) {
            throw SecurityException("Path outside server root: $path")
        }
        return resolved
    }

    /**
     * The absolute path with "/" as separator.
     */
    fun absolutePath(file: File): String = file.absolutePath.replace('\\', '/')

    /**
     * A blank path, "/" or "*" selects the filesystem roots.
     */
    fun isRootSelector(path: String): Boolean = path.isBlank() || path == "/" || path == "*"
}
