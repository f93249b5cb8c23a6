/*
 * Extracts an archive, and any archives nested inside it along a chain of relative paths, into
 * separate temporary directories so callers can edit plain files on disk. It then repacks those
 * directories innermost first and swaps the rebuilt outer archive into place. open builds the list
 * of layers, each a temp directory plus where its archive file sits inside the previous layer's
 * directory. ArchiveMutation holds that list and the target path. Commit must run before close,
 * because close deletes every layer directory and commit refuses to run afterwards.
 */
package com.fendarel.agent.shared.util

import com.fendarel.agent.proto.FsLocator
import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import kotlin.streams.asSequence

/**
 * Opens an archive locator as a mutable workspace and recursively repacks nested archives on commit.
 */
object ArchiveMutationIO {
    class ArchiveMutation(
        val outerArchiveFile: File,
        layers: List<ArchiveLayer>,
        val targetPath: Path,
    ) : AutoCloseable {
        /**
         * A new list is kept, so later changes to the caller's list have no effect. Index 0 is the
         * outer archive's extraction, and each later index was extracted from a file inside the
         * layer before it.
         */
        internal val layers = layers.toList()
        /**
         * Set only by close. commit leaves it false, so a mutation can be committed more than once
         * before closing.
         */
        internal var closed = false

        fun targetFile(): File = targetPath.toFile()

        /**
         * Repack nested layers and replace the original outer archive.
         */
        fun commit() {
            ensureOpen()

            // Goes innermost first so each nested archive is rebuilt and written into its parent's
            // directory before that parent is packed. For the chain outer.zip → a.jar → b.zip,
            // index 2 rewrites b.zip inside layer 1, index 1 rewrites a.jar inside layer 0, and
            // the outer archive is packed last.
            for (index in layers.lastIndex downTo 1) {
                val layer = layers[index]
                // Only layer 0 is created with a null parent path, and the loop never reaches it,
                // so this skip covers layers built some other way.
                val parentArchive = layer.archivePathInParent ?: continue
                // The suffix keeps the extension, e.g. ".jar", and falls back to ".tmp".
                val rebuilt = Files.createTempFile(
                    "fendarel-archive-commit-",
                    suffixForName(parentArchive),
                )
                try {
                    ArchiveIO.writeArchive(
                        input = layer.rootDirectory,
                        output = rebuilt,
                        format = ArchiveIO.requireFormat(
                            parentArchive.fileName?.toString()
                                ?: throw IllegalArgumentException("Archive path must include a filename"),
                        ),
                    )
                    parentArchive.parent?.let(Files::createDirectories)
                    // Overwrites the extracted nested archive in the parent layer. The finally
                    // block removes the temp file whether or not writing succeeded.
                    Files.copy(rebuilt, parentArchive, StandardCopyOption.REPLACE_EXISTING)
                } finally {
                    Files.deleteIfExists(rebuilt)
                }
            }

            val outerArchivePath = outerArchiveFile.toPath()
            // The temp file is created beside the outer archive when it has a parent directory, so
            // the final move stays in one directory. Otherwise it falls back to the default temp
            // directory.
            val rebuiltOuter = outerArchivePath.parent?.let { parent ->
                Files.createTempFile(parent, "fendarel-archive-commit-", suffixForName(outerArchivePath))
            } ?: Files.createTempFile("fendarel-archive-commit-", suffixForName(outerArchivePath))

            try {
                ArchiveIO.writeArchive(
                    input = layers.first().rootDirectory,
                    output = rebuiltOuter,
                    format = ArchiveIO.requireFormat(
                        outerArchivePath.fileName?.toString()
                            ?: throw IllegalArgumentException("Archive path must include a filename"),
                    ),
                )
                replaceFile(rebuiltOuter, outerArchivePath)
            } finally {
                // After a successful move nothing is left to delete here. On failure this removes
                // the partial archive, and the original outer file is left untouched.
                Files.deleteIfExists(rebuiltOuter)
            }
        }

        /**
         * Repeat calls do nothing. Layers are deleted innermost first, and any edits not yet
         * committed are discarded.
         */
        override fun close() {
            if (closed) return
            closed = true
            for (index in layers.lastIndex downTo 0) {
                deleteRecursively(layers[index].rootDirectory)
            }
        }

        internal fun ensureOpen() {
            check(!closed) { "Archive mutation is already closed" }
        }
    }

    /**
     * Returns true for a non-empty chain, or for a path that is a supported archive file. It also
     * returns true for a directory path whose normalized entry path names an archive file inside
     * it. A blank entry path gives false.
     */
    fun isArchiveLocator(
        serverRoot: File,
        locator: FsLocator,
    ): Boolean {
        if (locator.archiveChainList.isNotEmpty()) return true
        val anchor = PathSecurity.resolveSecure(serverRoot, locator.path)
        if (anchor.isFile && FsLocatorIO.isSupportedArchiveName(anchor.name)) return true
        if (!locator.hasEntryPath()) return false
        val relative = FsLocatorIO.normalizeRelativePath(locator.entryPath)
        if (relative.isEmpty() || !anchor.isDirectory) return false
        val nested = FsLocatorIO.resolveChild(anchor, relative)
        return nested.isFile && FsLocatorIO.isSupportedArchiveName(nested.name)
    }

    /**
     * Each non-empty chain element is resolved inside the current layer, must be a regular file
     * with a supported archive name, and is extracted to a new temp directory. The entry path is
     * then resolved in the innermost layer, and that target need not exist yet.
     */
    fun open(serverRoot: File, rawLocator: FsLocator): ArchiveMutation {
        require(rawLocator.path.isNotBlank()) { "Locator path is required" }
        val anchor = PathSecurity.resolveSecure(serverRoot, rawLocator.path)
        require(anchor.isFile && FsLocatorIO.isSupportedArchiveName(anchor.name)) {
            "Not a supported archive: ${anchor.path.replace('\\', '/')}"
        }

        val layers = mutableListOf<ArchiveLayer>()
        val outerRoot = Files.createTempDirectory("fendarel-archive-work-")
        try {
            // The layer is recorded before extraction, so a failed extraction still has its temp
            // directory removed by the catch blocks.
            layers += ArchiveLayer(rootDirectory = outerRoot, archivePathInParent = null)
            ArchiveIO.extractArchive(
                archive = anchor.toPath(),
                outputDirectory = outerRoot,
                format = ArchiveIO.requireFormat(anchor.name),
            )

            var currentRoot = outerRoot
            rawLocator.archiveChainList.forEach { rawNestedPath ->
                val normalizedPath = FsLocatorIO.normalizeRelativePath(rawNestedPath)
                if (normalizedPath.isEmpty()) return@forEach

                val nestedArchivePath = resolveWorkspaceChild(currentRoot, normalizedPath)
                require(Files.isRegularFile(nestedArchivePath)) { "Not a file: $normalizedPath" }
                val nestedArchiveName = nestedArchivePath.fileName
                require(
                    nestedArchiveName != null &&
                        FsLocatorIO.isSupportedArchiveName(nestedArchiveName.toString()),
                ) {
                    "Unsupported nested archive: $normalizedPath"
                }

                val nestedRoot = Files.createTempDirectory("fendarel-archive-work-")
                // The layer is recorded before extraction for the same cleanup reason. Its path in
                // the parent is what commit writes the rebuilt archive back to.
                layers += ArchiveLayer(rootDirectory = nestedRoot, archivePathInParent = nestedArchivePath)
                ArchiveIO.extractArchive(
                    archive = nestedArchivePath,
                    outputDirectory = nestedRoot,
                    format = ArchiveIO.requireFormat(nestedArchiveName.toString()),
                )
                currentRoot = nestedRoot
            }

            val normalizedEntryPath = if (rawLocator.hasEntryPath()) {
                FsLocatorIO.normalizeRelativePath(rawLocator.entryPath)
            } else {
                ""
            }

            // An empty or absent entry path makes the whole innermost layer the target.
            val target = if (normalizedEntryPath.isEmpty()) {
                currentRoot
            } else {
                resolveWorkspaceChild(currentRoot, normalizedEntryPath)
            }

            return ArchiveMutation(
                outerArchiveFile = anchor,
                layers = layers,
                targetPath = target,
            )
        } catch (error: IOException) {
            // Deletes every layer created so far, innermost first, and rethrows the original
            // error.
            layers.asReversed().forEach { layer -> deleteRecursively(layer.rootDirectory) }
            throw error
        } catch (error: RuntimeException) {
            layers.asReversed().forEach { layer -> deleteRecursively(layer.rootDirectory) }
            throw error
        }
    }

    /**
     * A directory source fully replaces the target: an existing target is deleted first, then the
     * tree is recreated. For example, source dir/x.txt copied to out yields out/x.txt and nothing
     * that was in out before. A file source replaces only the target file.
     */
    fun copyPath(source: Path, target: Path) {
        if (Files.isDirectory(source)) {
            if (Files.exists(target)) {
                deleteRecursively(target)
            }
            Files.walkFileTree(
                source,
                object : SimpleFileVisitor<Path>() {
                    override fun preVisitDirectory(
                        dir: Path,
                        attrs: BasicFileAttributes,
                    ): FileVisitResult {
                        Files.createDirectories(target.resolve(source.relativize(dir)).normalize())
                        return FileVisitResult.CONTINUE
                    }

                    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                        val targetFile = target.resolve(source.relativize(file)).normalize()
                        targetFile.parent?.let(Files::createDirectories)
                        Files.copy(file, targetFile, StandardCopyOption.REPLACE_EXISTING)
                        return FileVisitResult.CONTINUE
                    }
                },
            )
            return
        }

        target.parent?.let(Files::createDirectories)
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
    }

    fun deleteRecursively(path: Path?) {
        // A null or missing path is a no-op.
        if (path == null || !Files.exists(path)) return
        Files.walk(path).use { stream ->
            // Children sort after their parents, so descending order deletes them first.
            stream
                .asSequence()
                .sortedDescending()
                .forEach { entry -> Files.deleteIfExists(entry) }
        }
    }

    /**
     * The normalized path is resolved again and checked against the root. A result such as /tmp/x
     * from root /tmp/w throws SecurityException, and an empty path returns the root itself.
     */
    private fun resolveWorkspaceChild(root: Path, relativePath: String): Path {
        val normalizedPath = FsLocatorIO.normalizeRelativePath(relativePath)
        if (normalizedPath.isEmpty()) return root
        val candidate = root.resolve(normalizedPath).normalize()
        if (!candidate.startsWith(root.normalize())) {
            throw SecurityException("Path traversal not allowed: $relativePath")
        }
        return candidate
    }

    private fun replaceFile(source: Path, target: Path) {
        try {
            // Tries an atomic replace first and falls back to a plain replace where the file
            // system cannot do it atomically.
            Files.move(
                source,
                target,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * "data.tar.gz" gives ".gz". ".zip" (dot at index 0), "name." (trailing dot), a missing name,
     * or an extension longer than 12 characters give ".tmp".
     */
    private fun suffixForName(path: Path): String {
        val name = path.fileName?.toString().orEmpty()
        val dot = name.lastIndexOf('.')
        if (dot <= 0 || dot == name.lastIndex) return ".tmp"
        val extension = name.substring(dot)
        return if (extension.length <= 12) extension else ".tmp"
    }

    /**
     * A null archivePathInParent marks the outer layer, which commit packs into the outer archive
     * file instead.
     */
    data class ArchiveLayer(
        val rootDirectory: Path,
        val archivePathInParent: Path?,
    )
}
