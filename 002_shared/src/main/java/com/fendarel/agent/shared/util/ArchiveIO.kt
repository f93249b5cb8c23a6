/*
 * Extracts and creates zip, tar and tar.gz archives, choosing the format from the file name's
 * ending. Extraction resolves each entry name against the normalized output folder, refuses one
 * that lands outside it and counts every entry, folders included. Creation walks the input folder
 * and writes each path in sorted order under its relative "/"-separated name.
 */
package com.fendarel.agent.shared.util

import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.streams.asSequence

/**
 * Reads and writes zip/jar archives with java.util.zip, and tar and tar.gz with commons-compress.
 */
object ArchiveIO {
    enum class ArchiveFormat { ZIP, TAR, TAR_GZ }

    /**
     * Matches the lowercased name, so "Lib.JAR" is ZIP and "a.TGZ" is TAR_GZ. A bare ".gz" or no
     * ending gives null.
     */
    fun detectFormat(name: String): ArchiveFormat? {
        val lowercaseName = name.lowercase()
        return when {
            lowercaseName.endsWith(".zip") || lowercaseName.endsWith(".jar") -> ArchiveFormat.ZIP
            lowercaseName.endsWith(".tar.gz") || lowercaseName.endsWith(".tgz") -> ArchiveFormat.TAR_GZ
            lowercaseName.endsWith(".tar") -> ArchiveFormat.TAR
            else -> null
        }
    }

    /**
     * RpcControllers reports this IllegalArgumentException as invalid argument.
     */
    fun requireFormat(name: String): ArchiveFormat =
        detectFormat(name) ?: throw IllegalArgumentException("Unsupported archive: $name")

    fun isSupportedArchiveName(name: String): Boolean = detectFormat(name) != null

    /**
     * Extracts archive, in the format its name tells, and returns the number of entries.
     */
    fun extractArchive(archive: Path, outputDirectory: Path): Long =
        extractArchive(archive, outputDirectory, requireFormat(archive.fileName.toString()))

    /**
     * An entry whose name leads outside outputDirectory is refused with SecurityException.
     */
    fun extractArchive(archive: Path, outputDirectory: Path, format: ArchiveFormat): Long {
        // Absolute and normalized, so the startsWith check compares it with equally normalized
        // targets.
        val root = outputDirectory.toAbsolutePath().normalize()
        Files.createDirectories(root)
        var count = 0L
        // Normalizing before the check catches ".." in names. For "../escaped.txt" the target
        // becomes root's parent, which does not start with root.
        fun extract(name: String, directory: Boolean, copy: (Path) -> Unit) {
            val target = root.resolve(name).normalize()
            if (!target.startsWith(root)) {
                throw SecurityException("Archive entry outside the target directory: $name")
            }
            if (directory) {
                Files.createDirectories(target)
            } else {
                // Parents are created for each file because an archive need not hold entries for
                // its folders. Files.copy without options fails if the target already exists.
                target.parent?.let(Files::createDirectories)
                copy(target)
            }
            // Folders count as entries, so two folders and three files return 5.
            count++
        }
        if (format == ArchiveFormat.ZIP) {
            // ZipFile, unlike ZipInputStream, refuses data that is not a zip instead of reading no entries.
            ZipFile(archive.toFile()).use { zip ->
                zip.entries().asSequence().forEach { entry ->
                    extract(entry.name, entry.isDirectory) { target -> zip.getInputStream(entry).use { Files.copy(it, target) } }
                }
            }
        } else {
            // Each Files.copy from the tar stream reads only the current entry's data.
            // generateSequence stops at the null that nextEntry returns after the last entry.
            Files.newInputStream(archive).buffered().use { input ->
                val tar: ArchiveInputStream<TarArchiveEntry> =
                    TarArchiveInputStream(if (format == ArchiveFormat.TAR_GZ) GzipCompressorInputStream(input) else input)
                generateSequence { tar.nextEntry }.forEach { entry ->
                    extract(entry.name, entry.isDirectory) { Files.copy(tar, it) }
                }
            }
        }
        return count
    }

    /**
     * Writes every file and folder under input, by its path relative to input, into output.
     */
    fun writeArchive(input: Path, output: Path, format: ArchiveFormat) {
        // Files.walk yields input first, and that path is dropped. Sorting puts each folder before
        // its contents and fixes the entry order. A regular file as input leaves the list empty.
        val paths = Files.walk(input).use { stream -> stream.asSequence().filter { it != input }.sorted().toList() }
        // For input /s, the path /s/sub/b.txt becomes "sub/b.txt" and the folder /s/sub becomes
        // "sub/".
        fun nameOf(path: Path): String =
            input.relativize(path).joinToString("/") + if (Files.isDirectory(path)) "/" else ""
        Files.newOutputStream(output).buffered().use { stream: OutputStream ->
            if (format == ArchiveFormat.ZIP) {
                ZipOutputStream(stream).use { zip ->
                    paths.forEach { path ->
                        zip.putNextEntry(ZipEntry(nameOf(path)))
                        // Only regular files get content, so folders and other paths become empty
                        // entries.
                        if (Files.isRegularFile(path)) Files.copy(path, zip)
                        zip.closeEntry()
                    }
                }
            } else {
                val sink = if (format == ArchiveFormat.TAR_GZ) GzipCompressorOutputStream(stream) else stream
                TarArchiveOutputStream(sink).use { tar ->
                    tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)
                    paths.forEach { path ->
                        tar.putArchiveEntry(tar.createArchiveEntry(path, nameOf(path)))
                        if (Files.isRegularFile(path)) Files.copy(path, tar)
                        tar.closeArchiveEntry()
                    }
                }
            }
        }
    }
}
