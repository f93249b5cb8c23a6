/*
 * Hex digests of byte arrays and files. An algorithm name that MessageDigest does not know makes
 * getInstance throw NoSuchAlgorithmException.
 */
package com.fendarel.agent.shared.util

import java.io.File
import java.security.MessageDigest
import java.util.HexFormat

object FileUtils {
    /**
     * The digest of bytes with the named algorithm, as lowercase hex.
     */
    fun computeHash(bytes: ByteArray, algorithm: String): String =
        HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes))

    /**
     * Streams the file through the digest in 64 KiB reads, so memory use does not grow with file
     * size. A read of -1 ends the loop.
     */
    fun computeHash(file: File, algorithm: String): String {
        val digest = MessageDigest.getInstance(algorithm)
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return HexFormat.of().formatHex(digest.digest())
    }

    fun computeSha256(file: File): String = computeHash(file, "SHA-256")
}
