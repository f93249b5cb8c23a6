/*
 * Turns filesystem locators into real files: a locator is a path under a server root, plus an
 * optional chain of nested archive paths and an optional entry path. Archives are extracted into
 * temporary directories so their contents can be listed, read or handed out as files. Each public
 * operation calls ResolvedContext.resolve, which walks the archive chain once and leaves one of
 * three states: a physical directory, a plain physical file, or an extracted archive directory.
 * The listing, reading and materializing methods then branch on that state and extract further
 * archives when needed. Every temporary path goes into the context's tempFiles list, and closing
 * the context, directly or through MaterializedFile, deletes them.
 */
package com.fendarel.agent.shared.util

import com.fendarel.agent.proto.FileEntry
import com.fendarel.agent.proto.FsLocator
import com.fendarel.agent.shared.proto.ProtoMetadata
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

object FsLocatorIO {

    fun hasArchiveContext(locator: FsLocator): Boolean = locator.archiveChainList.isNotEmpty()

    /**
     * The entry path is normalized before the emptiness check, so values such as "/", "./" or " "
     * count as having no entry path. A value containing ".." makes normalizeRelativePath throw
     * instead of returning false.
     */
    fun hasEntryPath(locator: FsLocator): Boolean = locator.hasEntryPath() && normalizeRelativePath(locator.entryPath).isNotEmpty()

    /**
     * Only a plain path can be written: any archive chain or non-empty entry path fails the
     * require with IllegalArgumentException. The path itself is then confined to serverRoot by
     * PathSecurity.resolveSecure.
     */
    fun resolveMutationTarget(serverRoot: File, locator: FsLocator): File {
        require(!hasArchiveContext(locator) && !hasEntryPath(locator)) {
            "Write operations inside virtual archive paths are not supported"
        }
        return PathSecurity.resolveSecure(serverRoot, locator.path)
    }

    @Throws(IOException::class)
    fun listEntries(serverRoot: File, locator: FsLocator): List<FileEntry> {
        // use closes the context once listing finishes, which deletes every directory extracted
        // during resolve or during the listing itself.
        return ResolvedContext.resolve(serverRoot, locator).use(ResolvedContext::listEntries)
    }

    @Throws(IOException::class)
    fun readBytes(serverRoot: File, locator: FsLocator): ByteArray {
        return ResolvedContext.resolve(serverRoot, locator).use(ResolvedContext::readBytes)
    }

    @Throws(IOException::class)
    fun materializeFile(serverRoot: File, locator: FsLocator, tempDirectory: File): MaterializedFile {
        val context = ResolvedContext.resolve(serverRoot, locator)
        return try {
            context.materializeFile(tempDirectory)
        } catch (error: IOException) {
            context.close()
            throw error
        } catch (error: RuntimeException) {
            context.close()
            throw error
        }
    }

    fun isSupportedArchiveName(name: String?): Boolean = name != null && ArchiveIO.isSupportedArchiveName(name)

    /**
     * Example: " \a//./b/ " becomes "/a//./b/" after the backslash replacement and trim (which
     * also strips control characters). It becomes "a//./b" after removing the outer slashes, then
     * "a/./b" after collapsing repeated slashes, and finally "a/b" once the "." segment is
     * dropped. Any ".." segment throws IllegalArgumentException rather than being resolved. An
     * empty or slash-only input yields "".
     */
    fun normalizeRelativePath(rawPath: String): String {
        val path = rawPath.replace('\\', '/').trim { it <= ' ' }
        if (path.isEmpty()) {
            return ""
        }

        val sanitized = path.trimStart('/').trimEnd('/')
        if (sanitized.isEmpty()) {
            return ""
        }

        return sanitized.replace(Regex("/+"), "/")
            .split('/')
            .filter(String::isNotEmpty)
            .mapNotNull { segment ->
                when (segment) {
                    "." -> null
                    ".." -> throw IllegalArgumentException("Path traversal is not allowed in locators")
                    else -> segment
                }
            }
            .joinToString("/")
    }

    @Throws(IOException::class)
    fun resolveChild(directory: File, relativePath: String): File {
        val normalized = normalizeRelativePath(relativePath)
        val base = directory.canonicalFile
        val child = if (normalized.isEmpty()) base else File(base, normalized).canonicalFile
        if (!child.toPath().startsWith(base.toPath())) {
            throw SecurityException("Path traversal not allowed: $relativePath")
        }
        return child
    }

    fun buildPhysicalEntry(serverRoot: File, file: File): FileEntry {
        // A root such as "/" has an empty name, so the separator-normalized path is used as the
        // display name instead.
        val resolvedName = file.name.ifEmpty { file.path.replace('\\', '/') }
        return FileEntry.newBuilder()
            .setName(resolvedName)
            .setPath(PathSecurity.absolutePath(file))
            .setIsDirectory(file.isDirectory)
            .setSize(if (file.isFile) file.length() else 0L)
            .setLastModifiedAt(ProtoMetadata.timestamp(file.lastModified()))
            .setReadable(file.canRead())
            .setWritable(file.canWrite())
            .setExecutable(file.canExecute())
            .setLocator(buildPhysicalLocator(serverRoot, file))
            .build()
    }

    /**
     * Physical entries are addressed by absolute path alone, with no archive chain or entry path,
     * so they resolve directly on the next call.
     */
    private fun buildPhysicalLocator(
        @Suppress("UNUSED_PARAMETER") serverRoot: File,
        file: File,
    ): FsLocator {
        return FsLocator.newBuilder().setPath(PathSecurity.absolutePath(file)).build()
    }

    /**
     * The child keeps the parent's path and archive chain and only gains an entry path. Example:
     * base path "/srv/a.zip" with chain ["inner/b.zip"] and child "docs/x.txt" gives a locator
     * with that same path and chain and entryPath "docs/x.txt". An empty normalized child leaves
     * entryPath unset.
     */
    private fun buildArchiveChildLocator(baseLocator: FsLocator, childPath: String): FsLocator {
        val builder = FsLocator.newBuilder().setPath(baseLocator.path)
        builder.addAllArchiveChain(baseLocator.archiveChainList)
        val normalizedChild = normalizeRelativePath(childPath)
        if (normalizedChild.isNotEmpty()) {
            builder.entryPath = normalizedChild
        }
        return builder.build()
    }

    /**
     * Archive entries are always reported readable and never executable. The writable flag is
     * taken from the archive file on disk, not from the extracted copy.
     */
    private fun buildArchiveEntry(
        name: String,
        fullPath: String,
        directory: Boolean,
        size: Long,
        lastModified: Long,
        childLocator: FsLocator,
        writable: Boolean,
    ): FileEntry {
        return FileEntry.newBuilder()
            .setName(name)
            .setPath(fullPath)
            .setIsDirectory(directory)
            .setSize(size)
            .setLastModifiedAt(ProtoMetadata.timestamp(lastModified))
            .setReadable(true)
            .setWritable(writable)
            .setExecutable(false)
            .setLocator(childLocator)
            .build()
    }

    @Throws(IOException::class)
    private fun createTrackedTempDirectory(tempRoot: Path, tempFiles: MutableList<Path>): Path {
        val directory = Files.createTempDirectory(tempRoot, "fendarel-archive-")
        tempFiles.add(directory)
        return directory
    }

    @Throws(IOException::class)
    private fun copyToTempFile(sourceFile: Path, tempRoot: Path, tempFiles: MutableList<Path>): File {
        val suffix = sourceFile.fileName?.toString() ?: "content.bin"
        val targetPath = tempRoot.resolve("fendarel-materialized-$suffix")
        Files.copy(sourceFile, targetPath)
        tempFiles.add(targetPath)
        return targetPath.toFile()
    }

    /**
     * The file is either the original physical file (temporary false) or a copy in the caller's
     * temp directory (temporary true). In both cases close releases the owning context, which
     * deletes the copy and any extracted archive directories.
     */
    class MaterializedFile(file: File, owner: ResolvedContext, temporary: Boolean) : AutoCloseable {
        val file: File
        val temporary: Boolean

        // Closing the materialized file releases the context that owns its temporary files.
        internal val owner: ResolvedContext

        init {
            this.file = file
            this.owner = owner
            this.temporary = temporary
        }

        fun file(): File = file

        fun temporary(): Boolean = temporary

        override fun close() {
            owner.close()
        }
    }

    /**
     * Exactly one of physicalDirectory, physicalFile and archiveDirectory is set by resolve when
     * the anchor exists, and none is set when it does not. entryPath is already normalized.
     * tempFiles is shared, so the listing and reading methods append to it after construction and
     * close still removes those paths.
     */
    class ResolvedContext(
        val serverRoot: File,
        val locator: FsLocator,
        val anchor: File,
        val physicalDirectory: File?,
        val physicalFile: File?,
        val archiveDirectory: File?,
        val archiveWritable: Boolean,
        val entryPath: String,
        val tempFiles: MutableList<Path>,
    ) : AutoCloseable {
        /**
         * Makes close idempotent, so a MaterializedFile and a use block can both close the same
         * context.
         */
        internal var closed = false

        @Throws(IOException::class)
        fun listEntries(): List<FileEntry> {
            // In archive mode the entry path is looked up inside the innermost extracted
            // directory, and child locators reuse this context's path and chain.
            if (archiveDirectory != null) {
                return listArchiveEntries(archiveDirectory, entryPath, archiveBaseLocator(), archiveWritable)
            }
            if (physicalDirectory != null) {
                // With an entry path under a physical directory, the target may be a subdirectory
                // or an archive file. An archive is extracted and its children get locators that
                // point at the archive by absolute path, not through a chain.
                if (entryPath.isEmpty()) {
                    return listPhysicalDirectory(physicalDirectory)
                }
                val child = resolveChild(physicalDirectory, entryPath)
                if (child.isDirectory) {
                    return listPhysicalDirectory(child)
                }
                if (child.isFile && isSupportedArchiveName(child.name)) {
                    val extractedRoot = createTrackedTempDirectory(
                        Path.of(System.getProperty("java.io.tmpdir")),
                        tempFiles,
                    )
                    ArchiveIO.extractArchive(child.toPath(), extractedRoot, ArchiveIO.requireFormat(child.name))
                    return listArchiveEntries(
                        extractedRoot.toFile(),
                        "",
                        buildPhysicalLocator(serverRoot, child),
                        child.canWrite(),
                    )
                }
                throw IllegalArgumentException("Not a directory: ${PathSecurity.absolutePath(child)}")
            }
            if (physicalFile != null) {
                // A physical file can be listed only when it is a supported archive. It is
                // extracted on demand and listed from its root.
                if (entryPath.isEmpty()) {
                    require(isSupportedArchiveName(physicalFile.name)) {
                        "Not a directory or supported archive: " + physicalFile.path.replace('\\', '/')
                    }
                    val extractedRoot = createTrackedTempDirectory(
                        Path.of(System.getProperty("java.io.tmpdir")),
                        tempFiles,
                    )
                    ArchiveIO.extractArchive(
                        physicalFile.toPath(),
                        extractedRoot,
                        ArchiveIO.requireFormat(physicalFile.name),
                    )
                    return listArchiveEntries(
                        extractedRoot.toFile(),
                        "",
                        buildPhysicalLocator(serverRoot, physicalFile),
                        physicalFile.canWrite(),
                    )
                }
                // The entry path is looked up inside the freshly extracted archive.
                // listArchiveEntries rejects it unless it names a directory or a nested archive.
                require(isSupportedArchiveName(physicalFile.name)) {
                    "Not a directory: " + physicalFile.path.replace('\\', '/')
                }
                val archiveRoot = createTrackedTempDirectory(
                    Path.of(System.getProperty("java.io.tmpdir")),
                    tempFiles,
                )
                ArchiveIO.extractArchive(physicalFile.toPath(), archiveRoot, ArchiveIO.requireFormat(physicalFile.name))
                return listArchiveEntries(
                    archiveRoot.toFile(),
                    entryPath,
                    buildPhysicalLocator(serverRoot, physicalFile),
                    physicalFile.canWrite(),
                )
            }
            // Reached only when the anchor was neither a directory, a file, nor an archive, e.g. a
            // path that does not exist.
            throw IllegalArgumentException("Path does not exist: ${anchor.path.replace('\\', '/')}")
        }

        @Throws(IOException::class)
        fun readBytes(): ByteArray {
            if (archiveDirectory != null) {
                // This case is the locator pointing at the archive file itself, with no chain and
                // no entry: the raw archive bytes are returned rather than anything extracted.
                if (entryPath.isEmpty() && locator.archiveChainList.isEmpty() && anchor.isFile) {
                    return Files.readAllBytes(anchor.toPath())
                }
                // Any other archive-mode read needs an entry path, because the extracted root is a
                // directory.
                require(entryPath.isNotEmpty()) { "Not a file: archive root" }
                val child = resolveChild(archiveDirectory, entryPath)
                require(child.isFile) { "Not a file: $entryPath" }
                return Files.readAllBytes(child.toPath())
            }
            if (physicalDirectory != null) {
                require(entryPath.isNotEmpty()) { "Not a file: ${physicalDirectory.path.replace('\\', '/')}" }
                val child = resolveChild(physicalDirectory, entryPath)
                require(child.isFile) { "Not a file: ${PathSecurity.absolutePath(child)}" }
                return Files.readAllBytes(child.toPath())
            }
            if (physicalFile != null) {
                // With no entry path the plain file is read as-is. With an entry path the file
                // must be an archive, which is extracted so the entry can be read from it.
                if (entryPath.isEmpty()) {
                    return Files.readAllBytes(physicalFile.toPath())
                }
                require(isSupportedArchiveName(physicalFile.name)) {
                    "Not a file: " + physicalFile.path.replace('\\', '/')
                }
                val archiveRoot = createTrackedTempDirectory(
                    Path.of(System.getProperty("java.io.tmpdir")),
                    tempFiles,
                )
                ArchiveIO.extractArchive(physicalFile.toPath(), archiveRoot, ArchiveIO.requireFormat(physicalFile.name))
                val child = resolveChild(archiveRoot.toFile(), entryPath)
                require(child.isFile) { "Not a file: $entryPath" }
                return Files.readAllBytes(child.toPath())
            }
            throw IllegalArgumentException("Path does not exist: ${anchor.path.replace('\\', '/')}")
        }

        @Throws(IOException::class)
        fun materializeFile(tempDirectory: File): MaterializedFile {
            if (archiveDirectory != null) {
                // As in readBytes, a bare archive locator hands back the archive file itself,
                // marked non-temporary so the caller does not treat it as a copy.
                if (entryPath.isEmpty() && locator.archiveChainList.isEmpty() && anchor.isFile) {
                    return MaterializedFile(anchor, this, false)
                }
                require(entryPath.isNotEmpty()) { "Not a file: archive root" }
                val child = resolveChild(archiveDirectory, entryPath)
                require(child.isFile) { "Not a file: $entryPath" }
                // Extracted entries are copied into the caller's directory and tracked in
                // tempFiles, so closing the MaterializedFile deletes the copy along with the
                // extraction.
                val materialized = copyToTempFile(child.toPath(), tempDirectory.toPath(), tempFiles)
                return MaterializedFile(materialized, this, true)
            }
            if (physicalDirectory != null) {
                require(entryPath.isNotEmpty()) { "Not a file: ${physicalDirectory.path.replace('\\', '/')}" }
                val child = resolveChild(physicalDirectory, entryPath)
                require(child.isFile) { "Not a file: ${PathSecurity.absolutePath(child)}" }
                // Files under a physical directory are returned in place. The caller gets the real
                // file, not a copy.
                return MaterializedFile(child, this, false)
            }
            if (physicalFile != null) {
                if (entryPath.isEmpty()) {
                    return MaterializedFile(physicalFile, this, false)
                }
                require(isSupportedArchiveName(physicalFile.name)) {
                    "Not a file: " + physicalFile.path.replace('\\', '/')
                }
                val archiveRoot = createTrackedTempDirectory(
                    Path.of(System.getProperty("java.io.tmpdir")),
                    tempFiles,
                )
                ArchiveIO.extractArchive(physicalFile.toPath(), archiveRoot, ArchiveIO.requireFormat(physicalFile.name))
                val child = resolveChild(archiveRoot.toFile(), entryPath)
                require(child.isFile) { "Not a file: $entryPath" }
                val materialized = copyToTempFile(child.toPath(), tempDirectory.toPath(), tempFiles)
                return MaterializedFile(materialized, this, true)
            }
            throw IllegalArgumentException("Path does not exist: ${anchor.path.replace('\\', '/')}")
        }

        fun listPhysicalDirectory(directory: File): List<FileEntry> {
            // File.listFiles returns null when the directory cannot be listed, which is turned
            // into an empty list instead of an error.
            return directory.listFiles()?.map { file -> buildPhysicalEntry(serverRoot, file) } ?: emptyList()
        }

        /**
         * Copies the path and normalized chain but drops the entry path, so child locators built
         * from it carry only their own entry path.
         */
        fun archiveBaseLocator(): FsLocator {
            return FsLocator.newBuilder()
                .setPath(locator.path)
                .addAllArchiveChain(locator.archiveChainList)
                .build()
        }

        @Throws(IOException::class)
        fun listArchiveEntries(
            archiveSourceDirectory: File,
            targetPath: String,
            baseLocator: FsLocator,
            writable: Boolean,
        ): List<FileEntry> {
            // Recursion: a target that is a nested archive is extracted, then listed from its root
            // with the chain extended by that target. Example: target "inner/b.zip" under base
            // chain [] lists b.zip's contents. Each child locator has chain ["inner/b.zip"] and an
            // entryPath relative to b.zip.
            val normalizedPath = normalizeRelativePath(targetPath)
            val directory = if (normalizedPath.isEmpty()) {
                archiveSourceDirectory
            } else {
                resolveChild(archiveSourceDirectory, normalizedPath)
            }
            // A target that is a nested archive file is extracted and listed as if it were a
            // directory, and its children are reached through it as the next archive chain link.
            // Any other file is rejected.
            if (directory.isFile) {
                require(isSupportedArchiveName(directory.name)) { "Not a directory: $normalizedPath" }
                val extractedRoot = createTrackedTempDirectory(
                    Path.of(System.getProperty("java.io.tmpdir")),
                    tempFiles,
                )
                ArchiveIO.extractArchive(directory.toPath(), extractedRoot, ArchiveIO.requireFormat(directory.name))
                return listArchiveEntries(
                    extractedRoot.toFile(),
                    "",
                    baseLocator.toBuilder().addArchiveChain(normalizedPath).build(),
                    writable,
                )
            }

            // Reached when the target is not a file, so a missing path fails here with the same
            // "Not a directory" message.
            require(directory.isDirectory) { "Not a directory: $normalizedPath" }
            return directory.listFiles()?.map { file ->
                val childPath = if (normalizedPath.isEmpty()) file.name else "$normalizedPath/${file.name}"
                buildArchiveEntry(
                    file.name,
                    childPath,
                    file.isDirectory,
                    if (file.isDirectory) 0L else file.length(),
                    file.lastModified(),
                    buildArchiveChildLocator(baseLocator, childPath),
                    writable,
                )
            } ?: emptyList()
        }

        override fun close() {
            if (closed) {
                return
            }
            closed = true
            // A failed deletion is logged at debug and skipped, so the remaining temporary paths
            // are still removed.
            tempFiles.forEach {
                try {
                    ArchiveMutationIO.deleteRecursively(it)
                } catch (error: IOException) {
                    logger.debug(error) { "Failed to delete temporary archive file $it" }
                }
            }
        }

        companion object {
            @Throws(IOException::class)
            fun resolve(serverRoot: File, rawLocator: FsLocator): ResolvedContext {
                // isNotBlank rejects an empty or whitespace-only path before any temporary
                // directory is created.
                require(rawLocator.path.isNotBlank()) { "Locator path is required" }

                val tempFiles = mutableListOf<Path>()
                try {
                    val anchor = PathSecurity.resolveSecure(serverRoot, rawLocator.path)
                    // A missing anchor leaves both physicalDir and physicalFile null. Later steps
                    // then report either "Path does not exist" or an unresolvable chain.
                    var physicalDir = anchor.takeIf(File::isDirectory)
                    var physicalFile = anchor.takeIf(File::isFile)
                    var archiveDir: File? = null
                    var archiveWritable = false

                    // An anchor that is a supported archive is extracted at once and switches the
                    // context into archive mode. physicalFile is cleared, so afterwards it only
                    // ever holds a plain non-archive file.
                    if (physicalFile != null && isSupportedArchiveName(physicalFile.name)) {
                        val workspace = createTrackedTempDirectory(
                            Path.of(System.getProperty("java.io.tmpdir")),
                            tempFiles,
                        )
                        ArchiveIO.extractArchive(physicalFile.toPath(), workspace, ArchiveIO.requireFormat(physicalFile.name))
                        archiveDir = workspace.toFile()
                        archiveWritable = physicalFile.canWrite()
                        physicalFile = null
                    }

                    // Each non-empty chain link names an archive file relative to the previous
                    // level and is extracted in turn. The first link is taken from the extracted
                    // anchor archive or from under the physical directory. Links that normalize to
                    // empty are skipped.
                    for (rawChainEntry in rawLocator.archiveChainList) {
                        val chainEntry = normalizeRelativePath(rawChainEntry)
                        if (chainEntry.isEmpty()) {
                            continue
                        }

                        val currentArchiveDir = archiveDir
                        if (currentArchiveDir != null) {
                            val nested = resolveChild(currentArchiveDir, chainEntry)
                            require(nested.isFile) { "Not a file: $chainEntry" }
                            require(isSupportedArchiveName(nested.name)) { "Unsupported nested archive: $chainEntry" }
                            val nestedWorkspace = createTrackedTempDirectory(
                                Path.of(System.getProperty("java.io.tmpdir")),
                                tempFiles,
                            )
                            ArchiveIO.extractArchive(nested.toPath(), nestedWorkspace, ArchiveIO.requireFormat(nested.name))
                            // archiveWritable is not updated for nested archives, so it keeps the
                            // writability of the outermost physical archive.
                            archiveDir = nestedWorkspace.toFile()
                            continue
                        }

                        if (physicalDir != null) {
                            val child = resolveChild(physicalDir, chainEntry)
                            require(child.isFile) { "Not a file: $chainEntry" }
                            require(isSupportedArchiveName(child.name)) { "Unsupported archive: ${child.name}" }
                            val workspace = createTrackedTempDirectory(
                                Path.of(System.getProperty("java.io.tmpdir")),
                                tempFiles,
                            )
                            ArchiveIO.extractArchive(child.toPath(), workspace, ArchiveIO.requireFormat(child.name))
                            archiveDir = workspace.toFile()
                            archiveWritable = child.canWrite()
                            physicalDir = null
                            physicalFile = null
                            continue
                        }

                        // Here the anchor is a plain file that is not a supported archive, so a
                        // chain cannot continue from it, and the require fails with the
                        // "Unsupported archive" message.
                        val currentPhysicalFile = physicalFile
                        if (currentPhysicalFile != null) {
                            require(isSupportedArchiveName(currentPhysicalFile.name)) {
                                "Unsupported archive: ${currentPhysicalFile.name}"
                            }
                            throw IllegalArgumentException("Unable to resolve archive chain")
                        }

                        throw IllegalArgumentException("Unable to resolve archive chain")
                    }

                    // The stored chain holds the same normalized, non-empty links that were
                    // extracted, so archiveBaseLocator and child locators match what resolve
                    // actually walked.
                    val locator = FsLocator.newBuilder()
                        .setPath(rawLocator.path)
                        .addAllArchiveChain(
                            rawLocator.archiveChainList
                                .asSequence()
                                .map(::normalizeRelativePath)
                                .filter(String::isNotEmpty)
                                .toList(),
                        )
                        .build()

                    return ResolvedContext(
                        serverRoot = serverRoot,
                        locator = locator,
                        anchor = anchor,
                        physicalDirectory = physicalDir,
                        physicalFile = physicalFile,
                        archiveDirectory = archiveDir,
                        archiveWritable = archiveWritable,
                        entryPath = if (rawLocator.hasEntryPath()) normalizeRelativePath(rawLocator.entryPath) else "",
                        tempFiles = tempFiles,
                    )
                } catch (error: IOException) {
                    tempFiles.forEach {
                        try {
                            ArchiveMutationIO.deleteRecursively(it)
                        } catch (cleanupError: IOException) {
                            logger.debug(cleanupError) { "Failed to clean up temporary archive file $it" }
                        }
                    }
                    throw error
                } catch (error: RuntimeException) {
                    tempFiles.forEach {
                        try {
                            ArchiveMutationIO.deleteRecursively(it)
                        } catch (cleanupError: IOException) {
                            logger.debug(cleanupError) { "Failed to clean up temporary archive file $it" }
                        }
                    }
                    throw error
                }
            }
        }
    }

    /**
     * Shared by the cleanup paths of ResolvedContext.close and resolve, which log deletion
     * failures at debug level instead of throwing.
     */
    val logger: KLogger = KotlinLogging.logger {}
}
