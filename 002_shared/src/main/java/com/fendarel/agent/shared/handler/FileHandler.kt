/*
 * Serves the filesystem RPC service by wrapping each unary override in RpcServerCalls.unary and
 * each watch override in RpcServerCalls.streaming, then handing the call to a private handler that
 * takes the caller's session id. Handlers check that the locator is present, keep the path inside
 * serverRoot through PathSecurity, and check the session's permission through the
 * AuthorizationEvaluator that authorizationResolver returns. They then act on disk directly or,
 * when a locator carries an archive context or entry path, through an ArchiveMutationIO mutation
 * that is committed only after the change succeeds. Watch streams send one snapshot, then register
 * a WatchService subscription that runs on its own thread and is kept in nativeWatchSubscriptions
 * under the stream id, and then start polling. shutdown closes every subscription still in that
 * shared map.
 */
package com.fendarel.agent.shared.handler

import com.fendarel.agent.proto.ErrorCode
import com.fendarel.agent.proto.FileEntry
import com.fendarel.agent.proto.FileEntryList
import com.fendarel.agent.proto.FilesystemServiceRpc
import com.fendarel.agent.proto.FsCopyParams
import com.fendarel.agent.proto.FsDeleteParams
import com.fendarel.agent.proto.FsHashParams
import com.fendarel.agent.proto.FsHashResult
import com.fendarel.agent.proto.FsListEvent
import com.fendarel.agent.proto.FsListSubscribeParams
import com.fendarel.agent.proto.FsLocator
import com.fendarel.agent.proto.FsMkdirParams
import com.fendarel.agent.proto.FsMoveParams
import com.fendarel.agent.proto.FsReadEvent
import com.fendarel.agent.proto.FsReadParams
import com.fendarel.agent.proto.FsReadResult
import com.fendarel.agent.proto.FsRenameParams
import com.fendarel.agent.proto.FsSearchParams
import com.fendarel.agent.proto.FsSource
import com.fendarel.agent.proto.FsUnzipParams
import com.fendarel.agent.proto.FsUnzipResult
import com.fendarel.agent.proto.FsWriteMode
import com.fendarel.agent.proto.FsWriteParams
import com.fendarel.agent.proto.FsZipParams
import com.fendarel.agent.proto.FsZipResult
import com.fendarel.agent.proto.OperationOutcome
import com.fendarel.agent.proto.PageRequest
import com.fendarel.agent.proto.RpcAction
import com.fendarel.agent.shadow.protobuf.ByteString
import com.fendarel.agent.shadow.protobuf.Message
import com.fendarel.agent.shared.auth.AuthorizationEvaluator
import com.fendarel.agent.shared.proto.ProtoMetadata
import com.fendarel.agent.shared.rpc.RpcControllers
import com.fendarel.agent.shared.rpc.RpcInvocationContext
import com.fendarel.agent.shared.rpc.RpcServerCalls
import com.fendarel.agent.shared.rpc.RpcServerStream
import com.fendarel.agent.shared.rpc.RpcServiceDispatcher
import com.fendarel.agent.shared.util.ArchiveIO
import com.fendarel.agent.shared.util.ArchiveMutationIO
import com.fendarel.agent.shared.util.FendaRelThreads
import com.fendarel.agent.shared.util.FileAccessAction
import com.fendarel.agent.shared.util.FileAccessController
import com.fendarel.agent.shared.util.FileUtils
import com.fendarel.agent.shared.util.FsLocatorIO
import com.fendarel.agent.shared.util.PathSecurity

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchKey
import java.nio.file.WatchService
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Function

import kotlin.math.max
import kotlin.math.min
import kotlin.streams.asSequence
import kotlinx.atomicfu.atomic

/**
 * serverRoot is the base for every path resolution. A serverRoot whose path is exactly "*"
 * switches on the root-selector cases in listDirectory, listLocator and resolveWatchRoots, and
 * makes shouldWatchParent accept any parent.
 */
class FileHandler(
    val serverRoot: File,
    authorizationResolver: Function<String, AuthorizationEvaluator>?,
) : FilesystemServiceRpc.FilesystemServiceImplBase() {
    /**
     * A null resolver is replaced by one that always yields null, so authorizationFor throws
     * SecurityException for every session and every checked operation is refused.
     */
    val authorizationResolver: Function<String, out AuthorizationEvaluator?> =
        authorizationResolver ?: Function { null }
    /**
     * Maps a stream id to its live native watch. Entries are added in registerNativeWatch and
     * removed on cancel, on loop exit, on failure, or by shutdown. The exit paths use the
     * two-argument remove so they drop only the subscription that is still mapped to that id.
     */
    internal val nativeWatchSubscriptions =
        ConcurrentHashMap<String, NativeWatchSubscription<*>>()

    fun register(dispatcher: RpcServiceDispatcher) {
        dispatcher.registerService(this)
    }

    override fun watch(
        context: RpcInvocationContext,
        request: FsListSubscribeParams,
        stream: RpcServerStream<FsListEvent>,
    ) {
        // The order matters here: an initial snapshot is sent first, then the native watch is
        // registered, and polling starts last.
        RpcServerCalls.streaming {
            val locator = requireLocator(request.hasLocator(), request.locator, "locator")
            // Each call re-lists the locator and re-runs the authorization checks, so a permission
            // revoked after the stream starts makes later snapshots throw.
            val listSupplier = RpcServerStream.ThrowingSupplier<FsListEvent> {
                fsListEvent(locator, this.listLocator(context.sessionId(), locator))
            }

            // get() may yield null, and in that case no initial event is sent.
            listSupplier.get()?.let { stream.send(it) }
            // The Boolean result is ignored. When no native watch can be made (empty roots, an
            // unsupported file system, or an IOException), updates come only from the polling
            // started on the next line.
            registerNativeWatch(context.sessionId(), request, stream, listSupplier)
            // Polling starts whether or not the native watch was registered, with the same
            // supplier and the 1500 ms interval constant.
            stream.startPolling(WATCH_FALLBACK_POLL_INTERVAL_MS, listSupplier)
        }
    }

    override fun watchFile(
        context: RpcInvocationContext,
        request: FsReadParams,
        stream: RpcServerStream<FsReadEvent>,
    ) {
        RpcServerCalls.streaming {
            // The locator presence check happens inside readFile, so a missing locator fails on
            // this first get() call.
            val readSupplier = RpcServerStream.ThrowingSupplier<FsReadEvent> {
                fsReadEvent(request, this.readFile(context.sessionId(), request))
            }
            readSupplier.get()?.let { stream.send(it) }
            // The watch roots are computed before registerNativeWatch's try block, so a
            // SecurityException from the READ check propagates out of the streaming call instead
            // of falling back to polling.
            registerNativeWatch(
                this.resolveReadWatchRoots(context.sessionId(), request),
                stream,
                readSupplier,
            )
            stream.startPolling(WATCH_FALLBACK_POLL_INTERVAL_MS, readSupplier)
        }
    }

    /**
     * Each unary override passes the context's session id to a private handler. The mkdir and
     * rename calls below resolve to the private (String, params) overloads, not back to these
     * overrides.
     */
    override suspend fun write(context: RpcInvocationContext, request: FsWriteParams): OperationOutcome =
        RpcServerCalls.unary { this.writeFile(context.sessionId(), request) }

    override suspend fun delete(context: RpcInvocationContext, request: FsDeleteParams): OperationOutcome =
        RpcServerCalls.unary { this.deleteFile(context.sessionId(), request) }

    override suspend fun mkdir(context: RpcInvocationContext, request: FsMkdirParams): OperationOutcome =
        RpcServerCalls.unary { this.mkdir(context.sessionId(), request) }

    override suspend fun rename(context: RpcInvocationContext, request: FsRenameParams): OperationOutcome =
        RpcServerCalls.unary { this.rename(context.sessionId(), request) }

    override suspend fun hash(context: RpcInvocationContext, request: FsHashParams): FsHashResult =
        RpcServerCalls.unary { this.handleHash(context.sessionId(), request) }

    override suspend fun zip(context: RpcInvocationContext, request: FsZipParams): FsZipResult =
        RpcServerCalls.unary { this.handleZip(context.sessionId(), request) }

    override suspend fun unzip(context: RpcInvocationContext, request: FsUnzipParams): FsUnzipResult =
        RpcServerCalls.unary { this.handleUnzip(context.sessionId(), request) }

    override suspend fun move(context: RpcInvocationContext, request: FsMoveParams): OperationOutcome =
        RpcServerCalls.unary { this.handleMove(context.sessionId(), request) }

    override suspend fun copy(context: RpcInvocationContext, request: FsCopyParams): OperationOutcome =
        RpcServerCalls.unary { this.handleCopy(context.sessionId(), request) }

    override suspend fun search(context: RpcInvocationContext, request: FsSearchParams): FileEntryList =
        RpcServerCalls.unary { this.handleSearch(context.sessionId(), request) }

    /**
     * Closing each subscription closes its WatchService, which makes the blocked take() in
     * runNativeWatchLoop throw ClosedWatchServiceException and ends that thread.
     */
    fun shutdown() {
        nativeWatchSubscriptions.values.forEach(NativeWatchSubscription<*>::close)
        nativeWatchSubscriptions.clear()
    }

    /**
     * Authorization is checked on locator.path before any bytes are read, so for an archive
     * locator it applies to that path and not to an inner entry. FsLocatorIO reads the bytes,
     * which are then checked against the session byte limit and then against the fixed cap.
     */
    private fun readFile(sessionId: String, request: FsReadParams): FsReadResult {
        val locator = requireLocator(request.hasLocator(), request.locator, "locator")
        val resolved = resolveSecureForAction(sessionId, locator.path, RpcAction.RPC_ACTION_FS_READ)
        val payload = FsLocatorIO.readBytes(serverRoot, locator)
        requireWithinMaxBytes(sessionId, resolved, FileAccessAction.READ, payload.size.toLong())
        // MAX_FILE_SIZE is 8 × 1024 × 1024 = 8,388,608 bytes, so a payload of 8,388,609 bytes is
        // rejected here.
        require(payload.size <= MAX_FILE_SIZE) { "File too large (max 8MB): " + locator.path }
        // The full payload size is reported as the size, and slicing happens in buildReadResult.
        // lastModified is 0, so the result carries no timestamp.
        return buildReadResult(request, payload, payload.size.toLong(), 0L)
    }

    private fun writeFile(sessionId: String, params: FsWriteParams): OperationOutcome {
        val locator = requireLocator(params.hasLocator(), params.locator, "locator")
        // The payload is built before either branch. Non-empty binary data takes precedence over
        // the text content.
        val payload = writePayload(params)
        // For archive locators, authorization and the byte limit are checked against the file
        // resolved from locator.path. The entry is written to mutation.targetFile(), and commit()
        // runs only if every step succeeds. If any step throws, use{} closes the mutation
        // uncommitted.
        if (isVirtualArchiveLocator(locator)) {
            val resolved = resolveSecureForAction(sessionId, locator.path, RpcAction.RPC_ACTION_FS_WRITE)
            requireWithinMaxBytes(sessionId, resolved, FileAccessAction.WRITE, payload.size.toLong())
            ArchiveMutationIO.open(serverRoot, locator).use { mutation ->
                val target = mutation.targetFile().toPath()
                // The write-mode and precondition checks run against the archive target before the
                // directory check and before any write.
                validateWriteOptions(target.toFile(), params)
                require(!Files.isDirectory(target)) { "Not a file: archive directory" }
                target.parent?.let(Files::createDirectories)
                writeBytes(target, payload, params)
                mutation.commit()
            }
            return success()
        }

        // resolveMutationTarget checks WRITE permission before anything is created.
        val file = resolveMutationTarget(sessionId, locator, RpcAction.RPC_ACTION_FS_WRITE)
        // Missing parent directories are created before the write options are validated.
        file.parentFile?.takeIf { !it.exists() }?.toPath()?.let(Files::createDirectories)
        validateWriteOptions(file, params)
        // The session byte limit is checked after option validation and before any byte is
        // written.
        requireWithinMaxBytes(sessionId, file, FileAccessAction.WRITE, payload.size.toLong())
        writeBytes(file.toPath(), payload, params)
        return success()
    }

    private fun deleteFile(sessionId: String, request: FsDeleteParams): OperationOutcome {
        val locator = requireLocator(request.hasLocator(), request.locator, "locator")
        if (isVirtualArchiveLocator(locator)) {
            resolveSecureForAction(sessionId, locator.path, RpcAction.RPC_ACTION_FS_DELETE)
            ArchiveMutationIO.open(serverRoot, locator).use { mutation ->
                val target = mutation.targetFile().toPath()
                // The entry's existence is checked inside the open mutation. A missing entry
                // throws, so the mutation closes without commit.
                require(Files.exists(target)) { "File not found: " + locator.path }
                ArchiveMutationIO.deleteRecursively(target)
                mutation.commit()
            }
            return success()
        }

        val file = resolveMutationTarget(sessionId, locator, RpcAction.RPC_ACTION_FS_DELETE)
        require(file.exists()) { "File not found: " + locator.path }
        // Every path under a directory is checked for DELETE before anything is removed, so a
        // denial anywhere in the tree aborts before the first deletion.
        requireAllowedTree(sessionId, file, RpcAction.RPC_ACTION_FS_DELETE)
        // Directories go through deleteRecursively, which deletes children before their parents.
        // Plain files use a single Files.delete.
        if (file.isDirectory) deleteRecursively(file.toPath()) else Files.delete(file.toPath())
        return success()
    }

    private fun mkdir(sessionId: String, request: FsMkdirParams): OperationOutcome {
        val locator = requireLocator(request.hasLocator(), request.locator, "locator")
        if (isVirtualArchiveLocator(locator)) {
            resolveSecureForAction(sessionId, locator.path, RpcAction.RPC_ACTION_FS_MKDIR)
            ArchiveMutationIO.open(serverRoot, locator).use { mutation ->
                Files.createDirectories(mutation.targetFile().toPath())
                mutation.commit()
            }
            return success()
        }

        val dir = resolveMutationTarget(sessionId, locator, RpcAction.RPC_ACTION_FS_MKDIR)
        // Like the archive branch, this does not fail when the directory already exists. A
        // non-directory at that path makes createDirectories throw.
        Files.createDirectories(dir.toPath())
        return success()
    }

    private fun rename(sessionId: String, params: FsRenameParams): OperationOutcome {
        val fromLocator = requireLocator(params.hasFromLocator(), params.fromLocator, "from_locator")
        val toLocator = requireLocator(params.hasToLocator(), params.toLocator, "to_locator")

        // Paths inside archives cannot be moved in place, so copy and then delete.
        if (isVirtualArchiveLocator(fromLocator) || isVirtualArchiveLocator(toLocator)) {
            // The delete runs only after the copy returns, so a failed copy leaves the source in
            // place. RENAME maps to the MOVE file action in toFileAction.
            val source = ResolvedPath.locator(fromLocator)
            val destination = ResolvedPath.locator(toLocator)
            copyResolvedPath(sessionId, source, destination, RpcAction.RPC_ACTION_FS_RENAME)
            deleteResolvedPath(sessionId, source, RpcAction.RPC_ACTION_FS_RENAME)
            return success()
        }

        // Both ends are resolved and checked for RENAME before the source tree is checked and
        // moved.
        val source = resolveMutationTarget(sessionId, fromLocator, RpcAction.RPC_ACTION_FS_RENAME)
        val target = resolveMutationTarget(sessionId, toLocator, RpcAction.RPC_ACTION_FS_RENAME)
        requireAllowedTree(sessionId, source, RpcAction.RPC_ACTION_FS_RENAME)
        // movePath replaces an existing target and falls back to copy-then-delete when Files.move
        // throws.
        movePath(sessionId, source.toPath(), target.toPath(), RpcAction.RPC_ACTION_FS_RENAME)
        return success()
    }

    private fun handleHash(sessionId: String, params: FsHashParams): FsHashResult {
        val locator = requireLocator(params.hasLocator(), params.locator, "locator")
        val resolved = resolveSecureForAction(sessionId, locator.path, RpcAction.RPC_ACTION_FS_HASH)
        // An absent algorithm means SHA-256. The set lookup is case-sensitive, so "sha-256" is
        // rejected.
        val algorithm = if (params.hasAlgorithm()) params.algorithm else "SHA-256"
        require(algorithm in ALLOWED_HASH_ALGORITHMS) { "Unsupported algorithm: $algorithm" }
        val payload = FsLocatorIO.readBytes(serverRoot, locator)
        // The session byte limit is checked against the file resolved from locator.path, after the
        // bytes are read and before hashing.
        requireWithinMaxBytes(sessionId, resolved, FileAccessAction.READ, payload.size.toLong())
        return FsHashResult.newBuilder()
            .setHash(FileUtils.computeHash(payload, algorithm))
            .setAlgorithm(algorithm)
            .build()
    }

    private fun handleZip(sessionId: String, params: FsZipParams): FsZipResult {
        val destinationLocator =
            requireLocator(
                params.hasDestinationLocator(),
                params.destinationLocator,
                "destination_locator",
            )
        // Takes the last segment of the entry path, or of the path: "dir/out.zip" yields
        // "out.zip". The archive format is detected from that name, and ZIP is used when detection
        // returns null.
        val destinationName = resolveArchiveDestinationName(destinationLocator)
        val format = ArchiveIO.detectFormat(destinationName) ?: ArchiveIO.ArchiveFormat.ZIP
        val destinationIsArchive = isVirtualArchiveLocator(destinationLocator)
        // An archive destination is built in a temp file and copied into the archive later.
        // Otherwise the archive is written straight to the resolved target, after a ZIP (WRITE)
        // check.
        val destFile =
            if (destinationIsArchive) {
                File.createTempFile("fendarel-archive-", ".tmp")
            } else {
                resolveMutationTarget(sessionId, destinationLocator, RpcAction.RPC_ACTION_FS_ZIP)
            }
        destFile.parentFile?.takeIf { !it.exists() }?.toPath()?.let(Files::createDirectories)

        // Each source is copied into this staging directory under its own file name, and the whole
        // directory is then archived. The sources therefore appear as top-level entries of the new
        // archive.
        val stagingDirectory = Files.createTempDirectory("fendarel-archive-build-")
        var size = 0L
        var checksum: String? = null

        try {
            // Every source is checked and materialized before its copy. Archive sources are
            // extracted into a temporary file whose mutation is closed when use{} ends.
            collectResolvedPaths(params).forEach { source ->
                materializeResolvedPath(sessionId, source, RpcAction.RPC_ACTION_FS_ZIP).use { resolved ->
                    val sourcePath = resolved.file.toPath()
                    val targetPath = stagingDirectory.resolve(resolved.file.name)
                    ArchiveMutationIO.copyPath(sourcePath, targetPath)
                }
            }

            ArchiveIO.writeArchive(stagingDirectory, destFile.toPath(), format)
            // Size and SHA-256 are taken from the built archive before it is copied anywhere, so
            // they describe the archive bytes themselves.
            size = destFile.length()
            checksum = FileUtils.computeSha256(destFile)

            if (destinationIsArchive) {
                resolveSecureForAction(
                    sessionId,
                    destinationLocator.path,
                    RpcAction.RPC_ACTION_FS_ZIP,
                )
                // The finished archive replaces any existing entry at the target inside the outer
                // archive, and the mutation commits only after the copy.
                ArchiveMutationIO.open(serverRoot, destinationLocator).use { mutation ->
                    val targetPath = mutation.targetFile().toPath()
                    targetPath.parent?.let(Files::createDirectories)
                    Files.copy(destFile.toPath(), targetPath, StandardCopyOption.REPLACE_EXISTING)
                    mutation.commit()
                }
            }
        } finally {
            ArchiveMutationIO.deleteRecursively(stagingDirectory)
            if (destinationIsArchive) {
                Files.deleteIfExists(destFile.toPath())
            }
        }

        return FsZipResult.newBuilder()
            .setSize(size)
            .setResult(ProtoMetadata.successOperation("Archive created"))
            .setChecksum(checksum)
            .setChecksumAlgorithm("SHA-256")
            .build()
    }

    private fun handleUnzip(sessionId: String, params: FsUnzipParams): FsUnzipResult {
        val locator = requireLocator(params.hasLocator(), params.locator, "locator")
        val destinationLocator =
            requireLocator(
                params.hasDestinationLocator(),
                params.destinationLocator,
                "destination_locator",
            )
        val destinationIsArchive = isVirtualArchiveLocator(destinationLocator)
        // An archive destination is authorized before the source is materialized or any mutation
        // is opened.
        if (destinationIsArchive) {
            resolveSecureForAction(sessionId, destinationLocator.path, RpcAction.RPC_ACTION_FS_UNZIP)
        }
        return materializeResolvedPath(
            sessionId,
            ResolvedPath.locator(locator),
            RpcAction.RPC_ACTION_FS_UNZIP,
        ).use { source ->
            (if (destinationIsArchive) ArchiveMutationIO.open(serverRoot, destinationLocator) else null)
                .use { destinationMutation ->
                    val destDir =
                        if (destinationIsArchive) {
                            destinationMutation!!.targetFile()
                        } else {
                            resolveMutationTarget(sessionId, destinationLocator, RpcAction.RPC_ACTION_FS_UNZIP)
                        }
                    // A destination that does not exist is created. mkdirs returning false makes
                    // the call fail with an IOException.
                    if (!destDir.exists() && !destDir.mkdirs()) {
                        throw IOException("Failed to create directory: $destDir")
                    }
                    if (!destinationIsArchive) {
                        // A plain destination was already checked in resolveMutationTarget, and it
                        // is checked again here after it may have been created.
                        requireAllowed(sessionId, destDir, RpcAction.RPC_ACTION_FS_UNZIP)
                    }
                    // The extracted count is narrowed to Int for the result. The mutation commits
                    // only after extraction returns.
                    val count = ArchiveIO.extractArchive(source.file.toPath(), destDir.toPath()).toInt()
                    destinationMutation?.commit()

                    FsUnzipResult.newBuilder()
                        .setCount(count)
                        .setResult(ProtoMetadata.successOperation("Archive extracted"))
                        .build()
                }
        }
    }

    private fun handleMove(sessionId: String, params: FsMoveParams): OperationOutcome {
        val destinationLocator =
            requireLocator(
                params.hasDestinationLocator(),
                params.destinationLocator,
                "destination_locator",
            )
        val destinationIsArchive = isVirtualArchiveLocator(destinationLocator)
        val resolvedSources = collectResolvedPaths(params)
        val hasArchiveSource = resolvedSources.any { isVirtualArchiveLocator(it.locator) }

        // If any source or the destination lies inside an archive, every source is copied first
        // and deleted afterwards. Deletion therefore begins only after all copies have succeeded.
        if (destinationIsArchive || hasArchiveSource) {
            copyIntoDirectory(
                sessionId,
                resolvedSources,
                ResolvedPath.locator(destinationLocator),
                RpcAction.RPC_ACTION_FS_MOVE,
            )
            resolvedSources.forEach { source ->
                deleteResolvedPath(sessionId, source, RpcAction.RPC_ACTION_FS_MOVE)
            }
            return success()
        }

        val destDir = resolveMutationTarget(sessionId, destinationLocator, RpcAction.RPC_ACTION_FS_MOVE)
        // A plain destination must already exist as a directory; it is not created.
        require(destDir.isDirectory) { "Destination is not a directory: " + destinationLocator.path }

        // Every source is resolved and checked before the loop, so a denial on any source stops
        // the call before anything moves.
        val sources = resolvedSources.map { resolveMutationTarget(sessionId, it.locator, RpcAction.RPC_ACTION_FS_MOVE) }
        sources.forEach { source ->
            requireAllowedTree(sessionId, source, RpcAction.RPC_ACTION_FS_MOVE)
            // Each source lands under its own name in the destination, and an existing entry with
            // that name is replaced.
            val target = File(destDir, source.name)
            movePath(sessionId, source.toPath(), target.toPath(), RpcAction.RPC_ACTION_FS_MOVE)
        }
        return success()
    }

    private fun handleCopy(sessionId: String, params: FsCopyParams): OperationOutcome {
        val destinationLocator =
            requireLocator(
                params.hasDestinationLocator(),
                params.destinationLocator,
                "destination_locator",
            )
        val destinationIsArchive = isVirtualArchiveLocator(destinationLocator)
        val resolvedSources = collectResolvedPaths(params)
        val hasArchiveSource = resolvedSources.any { isVirtualArchiveLocator(it.locator) }

        // Same routing as handleMove, but the sources are kept.
        if (destinationIsArchive || hasArchiveSource) {
            copyIntoDirectory(
                sessionId,
                resolvedSources,
                ResolvedPath.locator(destinationLocator),
                RpcAction.RPC_ACTION_FS_COPY,
            )
            return success()
        }

        val destDir = resolveMutationTarget(sessionId, destinationLocator, RpcAction.RPC_ACTION_FS_COPY)
        require(destDir.isDirectory) { "Destination is not a directory: " + destinationLocator.path }

        val sources = resolvedSources.map { resolveMutationTarget(sessionId, it.locator, RpcAction.RPC_ACTION_FS_COPY) }
        sources.forEach { source ->
            requireAllowedTree(sessionId, source, RpcAction.RPC_ACTION_FS_COPY)
            val target = File(destDir, source.name)
            // The derived target is re-checked for containment and COPY permission, because the
            // name comes from the source and not from the request.
            resolveSecure(PathSecurity.absolutePath(target))
            requireAllowed(sessionId, target, RpcAction.RPC_ACTION_FS_COPY)
            if (source.isDirectory) {
                // Directories are copied entry by entry, and each destination is checked again.
                // Files replace any existing target.
                copyDirectoryRecursively(sessionId, source.toPath(), target.toPath(), RpcAction.RPC_ACTION_FS_COPY)
            } else {
                Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }
        return success()
    }

    private fun handleSearch(sessionId: String, params: FsSearchParams): FileEntryList {
        val locator = requireLocator(params.hasLocator(), params.locator, "locator")
        resolveSecureForAction(sessionId, locator.path, RpcAction.RPC_ACTION_FS_SEARCH)
        // Matching is a case-insensitive substring test on entry names. recursive defaults to
        // false when it is unset.
        val query = params.query.lowercase()
        val recursive = params.hasRecursive() && params.recursive

        val resultBuilder = FileEntryList.newBuilder()
        val pageSize = searchLimit(params)
        val offset = searchOffset(params)
        // Hits are collected up to one past this page, so the total tells whether more exist.
        searchLocator(sessionId, locator, query, recursive, resultBuilder, min(offset + pageSize + 1, Int.MAX_VALUE.toLong()).toInt())
        val total = resultBuilder.entriesCount.toLong()
        // Clamping the offset to total keeps toInt in range. An offset past the end drops every
        // hit and yields an empty page.
        val page = resultBuilder.entriesList.drop(min(offset, total).toInt()).take(pageSize)
        // The collected hits are replaced by just the page slice before the page metadata is
        // attached.
        return withPage(resultBuilder.clearEntries().addAllEntries(page), params, total).build()
    }

    /**
     * Checks only that the path stays within serverRoot; it does no authorization. It is used
     * alone on targets that a later requireAllowed call covers.
     */
    private fun resolveSecure(path: String): File = PathSecurity.resolveSecure(serverRoot, path)

    private fun resolveSecureForAction(sessionId: String, path: String, action: RpcAction): File {
        val file = resolveSecure(path)
        requireAllowed(sessionId, file, action)
        return file
    }

    /**
     * The resolver is consulted on every check, so the evaluator in force can differ between calls
     * within a single operation.
     */
    private fun authorizationFor(sessionId: String): AuthorizationEvaluator =
        authorizationResolver.apply(sessionId)
            ?: throw SecurityException("Authorization unavailable")

    /**
     * The RpcAction is translated through toFileAction, and the absolute path is what
     * FileAccessController checks.
     */
    private fun requireAllowed(sessionId: String, file: File, action: RpcAction) {
        FileAccessController.requireAllowed(
            authorizationFor(sessionId),
            PathSecurity.absolutePath(file),
            toFileAction(action),
        )
    }

    private fun requireWithinMaxBytes(
        sessionId: String,
        file: File,
        action: FileAccessAction,
        actualBytes: Long,
    ) {
        FileAccessController.requireWithinMaxBytes(
            authorizationFor(sessionId),
            PathSecurity.absolutePath(file),
            action,
            actualBytes,
        )
    }

    private fun canListDirectory(sessionId: String, file: File): Boolean =
        FileAccessController.canListDirectory(authorizationFor(sessionId), PathSecurity.absolutePath(file))

    /**
     * Directories need list permission and files need READ. Listing and search use this to leave
     * entries out silently instead of failing.
     */
    private fun isVisibleForList(sessionId: String, file: File): Boolean {
        val path = PathSecurity.absolutePath(file)
        return if (file.isDirectory) {
            authorizationFor(sessionId).canListDirectory(path)
        } else {
            authorizationFor(sessionId).canFileAction(RpcAction.RPC_ACTION_FS_READ, path)
        }
    }

    /**
     * Files.walk includes the start directory, so the root is checked twice. The stream is
     * collected to a list and closed inside use{}, then every path is checked, and the first
     * denial throws.
     */
    private fun requireAllowedTree(sessionId: String, file: File, action: RpcAction) {
        requireAllowed(sessionId, file, action)
        if (!file.isDirectory) {
            return
        }
        Files.walk(file.toPath()).use { stream ->
            stream.toList().forEach { path -> requireAllowed(sessionId, path.toFile(), action) }
        }
    }

    private fun <T : Message> registerNativeWatch(
        roots: Set<Path>,
        stream: RpcServerStream<T>,
        supplier: RpcServerStream.ThrowingSupplier<T>,
    ): Boolean {
        return try {
            // Archive locators, a root selector, or a path with no existing ancestor give an empty
            // set. No watch is made, and polling alone serves the stream.
            if (roots.isEmpty()) {
                return false
            }
            val subscription = createNativeWatchSubscription(stream, supplier, roots)
            // The subscription is stored before its thread starts, so a cancel that arrives right
            // away can still find it and close it.
            nativeWatchSubscriptions[stream.id()] = subscription
            stream.onCancel {
                nativeWatchSubscriptions.remove(stream.id())?.close()
            }
            subscription.start()
            true
        } catch (_: UnsupportedOperationException) {
            false
        } catch (_: IOException) {
            false
        }
    }

    private fun <T : Message> createNativeWatchSubscription(
        stream: RpcServerStream<T>,
        supplier: RpcServerStream.ThrowingSupplier<T>,
        watchRoots: Set<Path>,
    ): NativeWatchSubscription<T> {
        // One WatchService from the first root's file system serves all roots. Callers pass a
        // non-empty set, and first() would throw on an empty one.
        val watchService = watchRoots.first().fileSystem.newWatchService()
        try {
            watchRoots.forEach { root ->
                root.register(
                    watchService,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_MODIFY,
                )
            }
        } catch (exception: IOException) {
            // The service is closed before rethrowing so that a failed registration does not leave
            // it open.
            watchService.close()
            throw exception
        } catch (exception: RuntimeException) {
            watchService.close()
            throw exception
        }
        return NativeWatchSubscription(stream, supplier, watchService)
    }

    private fun registerNativeWatch(
        sessionId: String,
        request: FsListSubscribeParams,
        stream: RpcServerStream<FsListEvent>,
        listSupplier: RpcServerStream.ThrowingSupplier<FsListEvent>,
    ): Boolean = registerNativeWatch(resolveWatchRoots(sessionId, request), stream, listSupplier)

    private fun resolveWatchRoots(sessionId: String, request: FsListSubscribeParams): Set<Path> {
        val locator = requireLocator(request.hasLocator(), request.locator, "locator")
        // Archive locators have no directory on disk to watch, so they get an empty set.
        if (FsLocatorIO.hasArchiveContext(locator) || FsLocatorIO.hasEntryPath(locator)) {
            return mutableSetOf()
        }
        val requestedPath = locator.path
        // The all-roots listing has no single directory to watch.
        if ("*" == serverRoot.path && PathSecurity.isRootSelector(requestedPath)) {
            return mutableSetOf()
        }
        // LIST permission is required here, and a SecurityException propagates to the caller.
        val target = resolveSecureForAction(sessionId, requestedPath, RpcAction.RPC_ACTION_FS_LIST)
        return resolveWatchRoots(target)
    }

    private fun resolveReadWatchRoots(sessionId: String, request: FsReadParams): Set<Path> {
        val locator = requireLocator(request.hasLocator(), request.locator, "locator")
        if (FsLocatorIO.hasArchiveContext(locator) || FsLocatorIO.hasEntryPath(locator)) {
            return mutableSetOf()
        }
        val target = resolveSecureForAction(sessionId, locator.path, RpcAction.RPC_ACTION_FS_READ)
        return resolveWatchRoots(target)
    }

    private fun resolveWatchRoots(target: File): Set<Path> {
        val roots = mutableSetOf<Path>()
        val targetPath = target.toPath()
        // For a directory, its parent is watched too when allowed, so that creation, deletion or
        // renaming of the directory's own entry also produces events.
        if (Files.isDirectory(targetPath)) {
            roots.add(targetPath)
            targetPath.parent
                ?.takeIf(::shouldWatchParent)
                ?.let(roots::add)
            return roots
        }

        // For a file, or a missing path, the nearest existing ancestor is watched. For
        // /srv/a/b/c.txt with no /srv/a/b, that is /srv/a. WatchService is not recursive, so only
        // direct entries of that directory produce events.
        val ancestorDirectory = nearestExistingDirectory(targetPath.parent) ?: return mutableSetOf()
        roots.add(ancestorDirectory)
        return roots
    }

    private fun shouldWatchParent(parent: Path): Boolean {
        if ("*" == serverRoot.path) {
            return true
        }
        return try {
            // Path.startsWith compares whole components, so a parent at /srv/rootx does not match
            // a root of /srv/root. The parent of serverRoot itself is excluded, and a parent that
            // cannot be resolved (IOException) is not watched.
            parent.toRealPath().startsWith(serverRoot.canonicalFile.toPath())
        } catch (_: IOException) {
            false
        }
    }

    private fun <T : Message> runNativeWatchLoop(subscription: NativeWatchSubscription<T>) {
        try {
            while (!subscription.isClosed()) {
                // take() blocks until a key is signalled. Closing the service makes it throw
                // ClosedWatchServiceException, which is the normal way this loop ends.
                val key = subscription.watchService.take()
                var changed = consumeWatchKey(key)
                // Drain keys that are already pending so one snapshot covers them all.
                var extraKey = subscription.watchService.poll()
                while (extraKey != null) {
                    changed = changed or consumeWatchKey(extraKey)
                    extraKey = subscription.watchService.poll()
                }
                // Any burst of events results in at most one snapshot.
                if (changed) {
                    pushNativeWatchSnapshot(subscription)
                }
            }
        } catch (_: ClosedWatchServiceException) {
        } catch (exception: InterruptedException) {
            // The interrupt flag is restored and the loop ends without failing the stream.
            Thread.currentThread().interrupt()
        } catch (exception: Exception) {
            failNativeWatch(subscription, exception)
        } finally {
            // The finally block runs on every exit path. The two-argument remove leaves the map
            // untouched if the id now belongs to another subscription, and close() is idempotent.
            nativeWatchSubscriptions.remove(subscription.stream.id(), subscription)
            subscription.close()
        }
    }

    private fun <T : Message> pushNativeWatchSnapshot(subscription: NativeWatchSubscription<T>) {
        try {
            // The supplier re-runs the full list or read with fresh authorization, and any
            // exception it throws fails the stream.
            subscription.supplier.get()?.let { subscription.stream.send(it) }
        } catch (exception: Exception) {
            failNativeWatch(subscription, exception)
        }
    }

    private fun <T : Message> failNativeWatch(
        subscription: NativeWatchSubscription<T>,
        exception: Exception,
    ) {
        // The subscription is removed and closed before the stream is failed, so no further
        // snapshot is pushed from this watch.
        nativeWatchSubscriptions.remove(subscription.stream.id(), subscription)
        subscription.close()
        // PERMISSION_DENIED is passed to resolveFailure together with the exception, and the code
        // and message it returns are what the client receives.
        val resolved = RpcControllers.resolveFailure(ErrorCode.ERROR_CODE_PERMISSION_DENIED, exception)
        // Denials are logged without a stack trace, and other failures are logged with their
        // cause.
        if (resolved.cause() is SecurityException) {
            logger.warn { "[fs-watch:${subscription.stream.id()}] Native watch denied: ${resolved.message()}" }
        } else {
            logger.warn(resolved.cause()) { "[fs-watch:${subscription.stream.id()}] Native watch failed: ${resolved.message()}" }
        }
        subscription.stream.fail(resolved.code(), resolved.message())
    }

    private fun buildFileEntry(file: File): FileEntry = FsLocatorIO.buildPhysicalEntry(serverRoot, file)

    private fun buildReadResult(
        request: FsReadParams,
        sourceBytes: ByteArray,
        size: Long,
        lastModified: Long,
    ): FsReadResult {
        // The slice is taken from the whole bytes. For a 10-byte file with offset 4 and length 3,
        // the result holds 3 bytes, size 10 and truncated true.
        val data = sliceReadBytes(sourceBytes, request)
        val binary = request.hasBinary() && request.binary
        val encoding = if (request.hasEncoding() && !request.encoding.isNullOrBlank()) {
            request.encoding
        } else {
            "UTF-8"
        }
        val resultBuilder =
            FsReadResult.newBuilder()
                .setData(ByteString.copyFrom(data))
                .setSize(size)
                .setHash(FileUtils.computeHash(sourceBytes, "SHA-256"))
                .setHashAlgorithm("SHA-256")
                .setTruncated(data.size != sourceBytes.size)

        // A lastModified of 0 omits the timestamp, and readFile always passes 0.
        if (lastModified > 0) {
            resultBuilder.setLastModifiedAt(ProtoMetadata.timestamp(lastModified))
        }

        if (!binary) {
            // The text is decoded as UTF-8. Lines are counted by splitting on "\n", so "a\nb\n"
            // counts 3 and an empty file counts 1.
            val content = String(data, StandardCharsets.UTF_8)
            resultBuilder
                .setContent(content)
                .setTotalLines(content.split("\n").size)
                .setEncoding(encoding)
        }

        return resultBuilder.build()
    }

    private fun listDirectory(sessionId: String, path: String): FileEntryList {
        // The all-roots case lists File.listRoots() and keeps only the roots this session may see.
        if ("*" == serverRoot.path && PathSecurity.isRootSelector(path)) {
            val resultBuilder = FileEntryList.newBuilder()
            for (root in File.listRoots()) {
                if (isVisibleForList(sessionId, root)) {
                    resultBuilder.addEntries(buildFileEntry(root))
                }
            }
            return withPage(resultBuilder, resultBuilder.entriesCount.toLong()).build()
        }

        val dir = resolveSecure(path)
        // The directory is checked before it is listed. A denial throws instead of returning an
        // empty list.
        if (!canListDirectory(sessionId, dir)) {
            throw SecurityException("Path access denied for read: " + PathSecurity.absolutePath(dir))
        }

        val resultBuilder = FileEntryList.newBuilder()
        // A path that is not a directory, or where listFiles returns null, yields an empty list.
        if (dir.isDirectory) {
            val files = dir.listFiles()
            if (files != null) {
                for (file in files) {
                    if (isVisibleForList(sessionId, file)) {
                        resultBuilder.addEntries(buildFileEntry(file))
                    }
                }
            }
        }
        // The page metadata reports offset 0, every entry returned, and no further page.
        return withPage(resultBuilder, resultBuilder.entriesCount.toLong()).build()
    }

    private fun listLocator(sessionId: String, locator: FsLocator): FileEntryList {
        if (
            "*" == serverRoot.path &&
            !FsLocatorIO.hasArchiveContext(locator) &&
            !FsLocatorIO.hasEntryPath(locator) &&
            PathSecurity.isRootSelector(locator.path)
        ) {
            return listDirectory(sessionId, locator.path)
        }

        // LIST permission on locator.path covers the call, including listings inside an archive at
        // that path.
        resolveSecureForAction(sessionId, locator.path, RpcAction.RPC_ACTION_FS_LIST)
        val resultBuilder = FileEntryList.newBuilder()
        for (entry in FsLocatorIO.listEntries(serverRoot, locator)) {
            // Entries inside an archive are kept without filtering. Physical entries are filtered
            // on their canonical path.
            if (isVirtualArchiveLocator(entry.locator) || isVisibleForList(sessionId, File(entry.locator.path).canonicalFile)) {
                resultBuilder.addEntries(entry)
            }
        }

        return withPage(resultBuilder, resultBuilder.entriesCount.toLong()).build()
    }

    private fun resolveMutationTarget(sessionId: String, locator: FsLocator, action: RpcAction): File {
        // FsLocatorIO resolves the target, and the permission check then runs on the File it
        // returns.
        val file = FsLocatorIO.resolveMutationTarget(serverRoot, locator)
        requireAllowed(sessionId, file, action)
        return file
    }

    private fun collectResolvedPaths(params: FsMoveParams): List<ResolvedPath> =
        collectResolvedSources(params.sourcesList, params.sourceLocatorsList)

    private fun collectResolvedPaths(params: FsCopyParams): List<ResolvedPath> =
        collectResolvedSources(params.sourcesList, params.sourceLocatorsList)

    private fun collectResolvedPaths(params: FsZipParams): List<ResolvedPath> =
        collectResolvedSources(params.sourcesList, params.sourceLocatorsList)

    /**
     * FsSource entries take precedence, and sourceLocators are used only when there are no
     * FsSource entries. When both are empty the call fails, and an FsSource without a locator
     * fails inside ResolvedPath.source.
     */
    private fun collectResolvedSources(
        sources: List<FsSource>,
        sourceLocators: List<FsLocator>,
    ): List<ResolvedPath> {
        return when {
            sources.isNotEmpty() -> sources.map { ResolvedPath.source(it) }
            sourceLocators.isNotEmpty() -> sourceLocators.map { ResolvedPath.locator(it) }
            else -> throw IllegalArgumentException("At least one source locator is required")
        }
    }

    private fun copyIntoDirectory(
        sessionId: String,
        sources: List<ResolvedPath>,
        destination: ResolvedPath,
        action: RpcAction,
    ) {
        // An archive destination is authorized before its mutation is opened, and a missing
        // directory inside it is created. A plain destination must already exist as a directory.
        val destinationIsArchive = isVirtualArchiveLocator(destination.locator)
        if (destinationIsArchive) {
            resolveSecureForAction(sessionId, destination.locator.path, action)
        }
        (if (destinationIsArchive) ArchiveMutationIO.open(serverRoot, destination.locator) else null)
            .use { destinationMutation ->
                val destinationDir =
                    if (destinationIsArchive) {
                        destinationMutation!!.targetFile().toPath()
                    } else {
                        resolveMutationTarget(sessionId, destination.locator, action).toPath()
                    }
                if (destinationIsArchive && !Files.exists(destinationDir)) {
                    Files.createDirectories(destinationDir)
                }
                require(Files.isDirectory(destinationDir)) {
                    "Destination is not a directory: " + destination.locator.path
                }

                // Each source is materialized, copied under its own name, and released before the
                // next one. The mutation commits once, after all copies, so a failure midway
                // leaves the archive uncommitted.
                sources.forEach { source ->
                    materializeResolvedPath(sessionId, source, action).use { resolved ->
                        val targetPath = destinationDir.resolve(resolved.file.name)
                        ArchiveMutationIO.copyPath(resolved.file.toPath(), targetPath)
                    }
                }

                destinationMutation?.commit()
            }
    }

    /**
     * Unlike copyIntoDirectory, the source is copied to the exact target path and not under it.
     * rename relies on this to change the name.
     */
    private fun copyResolvedPath(
        sessionId: String,
        source: ResolvedPath,
        target: ResolvedPath,
        action: RpcAction,
    ) {
        val targetIsArchive = isVirtualArchiveLocator(target.locator)
        if (targetIsArchive) {
            resolveSecureForAction(sessionId, target.locator.path, action)
        }
        // The source is materialized before the target mutation is opened, so the source is closed
        // last, after the target commit.
        materializeResolvedPath(sessionId, source, action).use { sourcePath ->
            (if (targetIsArchive) ArchiveMutationIO.open(serverRoot, target.locator) else null)
                .use { targetMutation ->
                    val destinationPath =
                        if (targetIsArchive) {
                            targetMutation!!.targetFile().toPath()
                        } else {
                            resolveMutationTarget(sessionId, target.locator, action).toPath()
                        }
                    ArchiveMutationIO.copyPath(sourcePath.file.toPath(), destinationPath)
                    targetMutation?.commit()
                }
        }
    }

    private fun deleteResolvedPath(sessionId: String, source: ResolvedPath, action: RpcAction) {
        val sourceIsArchive = isVirtualArchiveLocator(source.locator)
        // Inside an archive, the target subtree is removed in the mutation and committed.
        // Otherwise the whole tree is checked before deletion.
        if (sourceIsArchive) {
            resolveSecureForAction(sessionId, source.locator.path, action)
            ArchiveMutationIO.open(serverRoot, source.locator).use { mutation ->
                ArchiveMutationIO.deleteRecursively(mutation.targetFile().toPath())
                mutation.commit()
            }
            return
        }

        val file = resolveMutationTarget(sessionId, source.locator, action)
        requireAllowedTree(sessionId, file, action)
        if (file.isDirectory) deleteRecursively(file.toPath()) else Files.delete(file.toPath())
    }

    private fun materializeResolvedPath(
        sessionId: String,
        source: ResolvedPath,
        action: RpcAction,
    ): MaterializedResolvedPath {
        // An archive source becomes the mutation's target file, and the mutation is kept open as
        // the owner of that file. It is never committed here, and closing the result closes it.
        if (isVirtualArchiveLocator(source.locator)) {
            resolveSecureForAction(sessionId, source.locator.path, action)
            val mutation = ArchiveMutationIO.open(serverRoot, source.locator)
            val file = mutation.targetFile()
            // The mutation is closed here because no MaterializedResolvedPath takes ownership of
            // it on this path.
            if (!file.exists()) {
                mutation.close()
                throw IllegalArgumentException("Path does not exist")
            }
            return MaterializedResolvedPath.temporary(file, mutation)
        }

        val file = resolveMutationTarget(sessionId, source.locator, action)
        // A plain source has its whole tree checked for the action, and nothing needs cleanup
        // afterwards.
        requireAllowedTree(sessionId, file, action)
        return MaterializedResolvedPath.persistent(file)
    }

    private fun searchLocator(
        sessionId: String,
        locator: FsLocator,
        query: String,
        recursive: Boolean,
        resultBuilder: FileEntryList.Builder,
        remaining: Int,
    ) {
        // A spent budget returns before the locator is listed at all.
        if (remaining <= 0) {
            return
        }

        val entries = FsLocatorIO.listEntries(serverRoot, locator)
        // limit is the builder size this call may reach. With 3 hits already present and remaining
        // 5, limit is 8. If a subfolder then adds 2, stillRemaining becomes 8 - 5 = 3.
        val limit = resultBuilder.entriesCount + remaining
        var stillRemaining = remaining

        for (entry in entries) {
            if (stillRemaining <= 0) {
                break
            }
            // As in a listing, folders and files the session may not list or read are left out;
            // entries inside an archive share the archive file's permission.
            if (!isVirtualArchiveLocator(entry.locator) && !isVisibleForList(sessionId, File(entry.locator.path).canonicalFile)) {
                continue
            }

            // The name test runs before the descent, so a matching folder or archive is both added
            // and searched.
            if (entry.name.lowercase().contains(query)) {
                resultBuilder.addEntries(entry)
                stillRemaining--
            }

            if (!recursive) {
                continue
            }
            if (entry.isDirectory && entry.hasLocator()) {
                // Recursive calls pass true, so a recursive search stays recursive at every depth.
                searchLocator(sessionId, entry.locator, query, true, resultBuilder, stillRemaining)
                // The recursive call appends to the same builder, so the budget is recomputed from
                // the builder's size against this call's limit instead of being carried over.
                stillRemaining = limit - resultBuilder.entriesCount
                continue
            }
            // Only .zip and .jar files are opened. Their contents are searched through a locator
            // that names the archive as the next link of the chain.
            if (!entry.isDirectory && entry.hasLocator() && isSupportedArchiveEntry(entry)) {
                searchLocator(
                    sessionId,
                    openArchiveLocator(entry.locator),
                    query,
                    true,
                    resultBuilder,
                    stillRemaining,
                )
                stillRemaining = limit - resultBuilder.entriesCount
            }
        }
    }

    private fun deleteRecursively(dir: Path) {
        // sortedDescending orders paths such as /a/b/c before /a/b before /a, so children are
        // deleted before their parents. Each path is checked for containment before it is deleted,
        // and the first failure stops the walk.
        Files.walk(dir).use { stream ->
            stream.asSequence().sortedDescending().forEach { path ->
                val file = path.toFile()
                resolveSecure(PathSecurity.absolutePath(file))
                Files.delete(path)
            }
        }
    }

    private fun copyDirectoryRecursively(sessionId: String, source: Path, target: Path, action: RpcAction) {
        Files.walkFileTree(
            source,
            object : SimpleFileVisitor<Path>() {
                // Destinations mirror the source's relative layout: with source /s and target /t,
                // /s/x/y is copied to /t/x/y. Each destination is checked for containment and
                // permission before it is created or written.
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                    val relative = source.relativize(dir)
                    val dest = target.resolve(relative)
                    resolveSecure(PathSecurity.absolutePath(dest.toFile()))
                    requireAllowed(sessionId, dest.toFile(), action)
                    Files.createDirectories(dest)
                    return FileVisitResult.CONTINUE
                }

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    val relative = source.relativize(file)
                    val dest = target.resolve(relative)
                    resolveSecure(PathSecurity.absolutePath(dest.toFile()))
                    requireAllowed(sessionId, dest.toFile(), action)
                    // Existing files at the destination are overwritten.
                    Files.copy(file, dest, StandardCopyOption.REPLACE_EXISTING)
                    return FileVisitResult.CONTINUE
                }
            },
        )
    }

    private fun movePath(sessionId: String, source: Path, target: Path, action: RpcAction) {
        // The target is checked and its parent created before the move is tried.
        resolveSecure(PathSecurity.absolutePath(target.toFile()))
        requireAllowed(sessionId, target.toFile(), action)
        target.parent?.let(Files::createDirectories)
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING)
        } catch (_: IOException) {
            if (Files.isDirectory(source)) {
                copyDirectoryRecursively(sessionId, source, target, action)
                deleteRecursively(source)
            } else {
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
                Files.delete(source)
            }
        }
    }

    /**
     * A non-empty entry path takes precedence over the outer path. A blank path falls back to
     * "archive.zip", and only the last segment is used.
     */
    private fun resolveArchiveDestinationName(locator: FsLocator): String {
        if (locator.hasEntryPath()) {
            val normalized = FsLocatorIO.normalizeRelativePath(locator.entryPath)
            if (normalized.isNotEmpty()) {
                return normalized.substringAfterLast('/')
            }
        }
        return locator.path.ifBlank { "archive.zip" }.substringAfterLast('/')
    }

    /**
     * One instance exists per watched stream. Its watch thread, the cancel hook, failNativeWatch
     * and shutdown can all close it.
     */
    inner class NativeWatchSubscription<T : Message>(
        val stream: RpcServerStream<T>,
        val supplier: RpcServerStream.ThrowingSupplier<T>,
        val watchService: WatchService,
    ) {
        /**
         * 0 means open and 1 means closed.
         */
        private val closed = atomic(0)

        fun start() {
            // Every subscription gets its own thread running the blocking watch loop.
            FendaRelThreads.start("fendarel-file-watch") { runNativeWatchLoop(this) }
        }

        fun isClosed(): Boolean = closed.value == 1

        fun close() {
            // Only the first caller wins the compare-and-set, so later close calls from the other
            // paths do nothing. An IOException from closing the service is ignored.
            if (!closed.compareAndSet(0, 1)) {
                return
            }
            try {
                watchService.close()
            } catch (_: IOException) {
            }
        }
    }

    /**
     * This wraps the locator of one source or destination.
     */
    @JvmRecord
    data class ResolvedPath(
        val locator: FsLocator,
    ) {
        companion object {
            fun locator(locator: FsLocator): ResolvedPath = ResolvedPath(locator)

            fun source(source: FsSource): ResolvedPath {
                // Protobuf getters return a default message when unset, so presence is checked
                // explicitly.
                require(source.hasLocator()) { "source locator is required" }
                return locator(source.locator)
            }
        }
    }

    /**
     * owner is null for plain paths, so close does nothing for them. For archive sources, owner is
     * the open mutation.
     */
    @JvmRecord
    data class MaterializedResolvedPath(
        val file: File,
        val owner: AutoCloseable?,
    ) : AutoCloseable {
        @Throws(IOException::class)
        override fun close() {
            // Non-IO failures from the owner are wrapped in an IOException, so callers of use{}
            // only see IOException from cleanup.
            try {
                owner?.close()
            } catch (exception: IOException) {
                throw exception
            } catch (exception: Exception) {
                throw IOException("Failed to clean up temporary path", exception)
            }
        }

        companion object {
            fun persistent(file: File): MaterializedResolvedPath = MaterializedResolvedPath(file, null)

            fun temporary(file: File, owner: AutoCloseable?): MaterializedResolvedPath =
                MaterializedResolvedPath(file, owner)
        }
    }

    companion object {
        val logger: KLogger = KotlinLogging.logger {}
        const val MAX_FILE_SIZE = 8L * 1024L * 1024L
        /**
         * This is both the default page size for search and the upper bound on any page size
         * requested.
         */
        private const val MAX_RESULTS = 500
        /**
         * This interval is passed to startPolling for both watch and watchFile streams.
         */
        private const val WATCH_FALLBACK_POLL_INTERVAL_MS = 1500L
        /**
         * These are JCA algorithm names, matched exactly as written.
         */
        val ALLOWED_HASH_ALGORITHMS: Set<String> =
            setOf("MD5", "SHA-1", "SHA-256", "SHA-512")

        /**
         * Protobuf message getters return a default instance when a field is unset, so the
         * has-flag is what decides presence. A missing field fails with "<fieldName> is required".
         */
        internal fun requireLocator(present: Boolean, locator: FsLocator, fieldName: String?): FsLocator {
            require(present) { "$fieldName is required" }
            return locator
        }

        /**
         * The search climbs the parents one at a time and returns the first that is a directory. A
         * null start, or no directory up to the root, returns null.
         */
        internal fun nearestExistingDirectory(start: Path?): Path? {
            var current = start
            while (current != null) {
                if (Files.isDirectory(current)) {
                    return current
                }
                current = current.parent
            }
            return null
        }

        internal fun consumeWatchKey(key: WatchKey?): Boolean {
            if (key == null) {
                return false
            }
            // pollEvents is read before reset. A key whose reset fails, such as one for a deleted
            // directory, counts as a change so that a fresh snapshot is pushed.
            val changed = key.pollEvents().isNotEmpty()
            return !key.reset() || changed
        }

        /**
         * Any action not listed here, such as list or search, is checked as READ.
         */
        internal fun toFileAction(action: RpcAction): FileAccessAction =
            when (action) {
                RpcAction.RPC_ACTION_FS_READ,
                RpcAction.RPC_ACTION_FS_HASH,
                -> FileAccessAction.READ

                RpcAction.RPC_ACTION_FS_WRITE,
                RpcAction.RPC_ACTION_FS_MKDIR,
                RpcAction.RPC_ACTION_FS_COPY,
                RpcAction.RPC_ACTION_FS_ZIP,
                RpcAction.RPC_ACTION_FS_UNZIP,
                -> FileAccessAction.WRITE

                RpcAction.RPC_ACTION_FS_DELETE -> FileAccessAction.DELETE
                RpcAction.RPC_ACTION_FS_MOVE,
                RpcAction.RPC_ACTION_FS_RENAME,
                -> FileAccessAction.MOVE

                RpcAction.RPC_ACTION_FS_DOWNLOAD_BEGIN,
                RpcAction.RPC_ACTION_FS_DOWNLOAD_CHUNK,
                -> FileAccessAction.DOWNLOAD

                RpcAction.RPC_ACTION_FS_UPLOAD_BEGIN,
                RpcAction.RPC_ACTION_FS_UPLOAD_CHUNK,
                RpcAction.RPC_ACTION_FS_UPLOAD_FINISH,
                RpcAction.RPC_ACTION_FS_UPLOAD_CANCEL,
                -> FileAccessAction.UPLOAD

                RpcAction.RPC_ACTION_FS_REMOTE_UPLOAD -> FileAccessAction.REMOTE_UPLOAD
                else -> FileAccessAction.READ
            }

        internal fun sliceReadBytes(sourceBytes: ByteArray, request: FsReadParams): ByteArray {
            // Negative offsets become 0, and an offset at or past the end gives an empty array.
            // For a 10-byte source with offset 4, an absent or negative length gives bytes 4 to 9,
            // and a length of 100 is capped to 6. The casts to Int are in range because offset is
            // below the array size.
            val offset = if (request.hasOffset()) max(0L, request.offset) else 0L
            if (offset >= sourceBytes.size) {
                return ByteArray(0)
            }
            val remaining = sourceBytes.size - offset
            val requestedLength = if (request.hasLength() && request.length >= 0L) {
                request.length
            } else {
                remaining
            }
            val length = minOf(remaining, requestedLength).toInt()
            return sourceBytes.copyOfRange(offset.toInt(), offset.toInt() + length)
        }

        internal fun writePayload(params: FsWriteParams): ByteArray =
            if (!params.data.isEmpty) {
                params.data.toByteArray()
            } else {
                params.content.toByteArray(StandardCharsets.UTF_8)
            }

        internal fun validateWriteOptions(file: File, params: FsWriteParams) {
            // Without options, no mode or precondition checks apply.
            if (!params.hasOptions()) {
                return
            }
            val options = params.options
            val mode = options.mode
            // CREATE_ONLY needs the target to be absent. REPLACE_ONLY and APPEND need it to exist.
            if (mode == FsWriteMode.FS_WRITE_MODE_CREATE_ONLY && file.exists()) {
                throw IOException("Target already exists: ${file.path}")
            }
            if (
                (mode == FsWriteMode.FS_WRITE_MODE_REPLACE_ONLY || mode == FsWriteMode.FS_WRITE_MODE_APPEND)
                && !file.exists()
            ) {
                throw IOException("Target does not exist: ${file.path}")
            }
            // The expected time and hash are compared only when the file exists, so a missing
            // target passes both checks.
            if (options.hasExpectedLastModifiedAt() && file.exists()) {
                val expectedLastModifiedAt = ProtoMetadata.timestampMillis(options.expectedLastModifiedAt)
                if (file.lastModified() != expectedLastModifiedAt) {
                    throw IOException("File changed before write: ${file.path}")
                }
            }
            if (options.hasExpectedHash() && file.exists()) {
                val checksumAlgorithm =
                    if (options.hasChecksumAlgorithm() && !options.checksumAlgorithm.isNullOrBlank()) {
                        options.checksumAlgorithm
                    } else {
                        "SHA-256"
                    }
                val actualHash = FileUtils.computeHash(file, checksumAlgorithm)
                // Hashes are compared case-insensitively, and the algorithm defaults to SHA-256
                // when it is absent or blank.
                if (!actualHash.equals(options.expectedHash, ignoreCase = true)) {
                    throw IOException("File hash changed before write: ${file.path}")
                }
            }
        }

        internal fun writeBytes(target: Path, payload: ByteArray, params: FsWriteParams) {
            // Missing options mean CREATE_OR_REPLACE.
            val writeMode = if (params.hasOptions()) {
                params.options.mode
            } else {
                FsWriteMode.FS_WRITE_MODE_CREATE_OR_REPLACE
            }
            if (writeMode == FsWriteMode.FS_WRITE_MODE_APPEND) {
                // APPEND ignores the atomic flag and creates the file if it does not exist.
                Files.write(target, payload, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
                return
            }

            if (params.hasOptions() && params.options.atomic) {
                val parent = target.parent
                val temp =
                    if (parent == null) {
                        Files.createTempFile(".fendarel-write-", ".tmp")
                    } else {
                        // The temp file is created in the target's own directory so that the final
                        // rename stays on one file store.
                        Files.createTempFile(parent, ".fendarel-write-", ".tmp")
                    }
                try {
                    // The temp file already exists, so TRUNCATE_EXISTING works on it without
                    // CREATE.
                    Files.write(temp, payload, StandardOpenOption.TRUNCATE_EXISTING)
                    try {
                        Files.move(
                            temp,
                            target,
                            StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE,
                        )
                    } catch (_: AtomicMoveNotSupportedException) {
                        // When an atomic rename is unsupported, the code falls back to a plain
                        // replacing move.
                        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
                    }
                } finally {
                    // After a successful move the temp path is gone, so this call only removes a
                    // leftover temp file after a failure.
                    Files.deleteIfExists(temp)
                }
            } else {
                // Creates the target or truncates and overwrites it.
                Files.write(target, payload, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
            }
        }

        internal fun success(): OperationOutcome = ProtoMetadata.successResult()

        /**
         * Listings return every entry at once as page 0 with no further page.
         */
        internal fun withPage(resultBuilder: FileEntryList.Builder, totalEntries: Long): FileEntryList.Builder =
            resultBuilder.setPage(
                ProtoMetadata.page(0, resultBuilder.entriesCount, totalEntries, false),
            )

        internal fun withPage(
            resultBuilder: FileEntryList.Builder,
            params: FsSearchParams,
            totalEntries: Long,
        ): FileEntryList.Builder {
            val pageSize = searchLimit(params)
            val offset = searchOffset(params)
            // More results exist when total exceeds offset plus the entries returned. With total
            // 151, offset 100 and 50 returned, 151 > 150 is true.
            return resultBuilder.setPage(
                ProtoMetadata.offsetPage(
                    offset,
                    pageSize,
                    totalEntries > offset + resultBuilder.entriesCount,
                ),
            )
        }

        /**
         * The meta key is "fs:list:" followed by the locator path, for example "fs:list:/data".
         */
        internal fun fsListEvent(locator: FsLocator, result: FileEntryList?): FsListEvent =
            FsListEvent.newBuilder()
                .setMeta(ProtoMetadata.snapshot("fs:list:${locator.path}"))
                .setSnapshot(result)
                .build()

        /**
         * Uses the request's locator path, for example "fs:read:/data/a.txt".
         */
        internal fun fsReadEvent(request: FsReadParams, result: FsReadResult?): FsReadEvent =
            FsReadEvent.newBuilder()
                .setMeta(ProtoMetadata.snapshot("fs:read:${request.locator.path}"))
                .setSnapshot(result)
                .build()

        /**
         * A locator counts as inside an archive when it has an archive context or an entry path.
         */
        internal fun isVirtualArchiveLocator(locator: FsLocator): Boolean =
            FsLocatorIO.hasArchiveContext(locator) || FsLocatorIO.hasEntryPath(locator)

        /**
         * With no page request the limit is 500. An explicit size is clamped to 1..500: 0 gives 1,
         * -5 gives 1, and 1000 gives 500.
         */
        internal fun searchLimit(params: FsSearchParams): Int {
            if (!params.hasPage()) {
                return MAX_RESULTS
            }
            val page = params.page
            val requested = when (page.modeCase) {
                PageRequest.ModeCase.NUMBERED ->
                    if (page.numbered.hasPageSize()) page.numbered.pageSize else MAX_RESULTS
                PageRequest.ModeCase.CURSOR ->
                    if (page.cursor.hasPageSize()) page.cursor.pageSize else MAX_RESULTS
                PageRequest.ModeCase.OFFSET ->
                    if (page.offset.hasPageSize()) page.offset.pageSize else MAX_RESULTS
                PageRequest.ModeCase.MODE_NOT_SET -> MAX_RESULTS
            }
            return if (requested == MAX_RESULTS) {
                MAX_RESULTS
            } else {
                max(1, min(MAX_RESULTS, requested))
            }
        }

        /**
         * Numbered pages are zero-based: with page size 50, page 3 starts at offset 150. Negative
         * offsets and page numbers become 0, and cursor mode always starts at 0.
         */
        internal fun searchOffset(params: FsSearchParams): Long {
            if (!params.hasPage()) {
                return 0L
            }
            val page = params.page
            return when (page.modeCase) {
                PageRequest.ModeCase.OFFSET -> max(0L, page.offset.offset)
                PageRequest.ModeCase.NUMBERED ->
                    searchLimit(params).toLong() * max(0, page.numbered.page).toLong()
                PageRequest.ModeCase.CURSOR -> 0L
                PageRequest.ModeCase.MODE_NOT_SET -> 0L
            }
        }

        /**
         * The suffix test is case-insensitive, so "Lib.JAR" qualifies.
         */
        internal fun isSupportedArchiveEntry(entry: FileEntry): Boolean {
            val lowercaseName = entry.name.lowercase()
            return lowercaseName.endsWith(".zip") || lowercaseName.endsWith(".jar")
        }

        /**
         * The path and chain are kept, and the entry path is appended to the chain. For path
         * "/a.zip" with entry "inner.jar", the result has chain ["inner.jar"] and no entry path,
         * so the next listing targets the nested archive itself.
         */
        internal fun openArchiveLocator(locator: FsLocator): FsLocator {
            val builder =
                FsLocator.newBuilder()
                    .setPath(locator.path)
                    .addAllArchiveChain(locator.archiveChainList)
            // A blank entry path adds nothing, and the locator then names the same archive chain.
            if (locator.hasEntryPath() && locator.entryPath.isNotBlank()) {
                builder.addArchiveChain(locator.entryPath)
            }
            return builder.build()
        }
    }
}
