/*
 * Drives FileHandler end to end against a temporary root folder with three sessions. admin may do
 * everything under the root within 1000-byte read and write limits, reader may only read, and
 * scoped may do everything but only under own. Streaming calls are observed through Collecting,
 * which queues what the handler sends, while unary calls run in runBlocking. failure turns an
 * expected RpcFailure into its error code. Locators name a path under the root, optionally a chain
 * of nested archives, and an entry inside the last one. Results are checked on disk or in zip
 * entries read back with ZipFile.
 */
package com.fendarel.agent.shared.handler

import com.fendarel.agent.proto.ErrorCode
import com.fendarel.agent.proto.FsCopyParams
import com.fendarel.agent.proto.FsDeleteParams
import com.fendarel.agent.proto.FsHashParams
import com.fendarel.agent.proto.FsListEvent
import com.fendarel.agent.proto.FsListSubscribeParams
import com.fendarel.agent.proto.FsLocator
import com.fendarel.agent.proto.FsMkdirParams
import com.fendarel.agent.proto.FsMoveParams
import com.fendarel.agent.proto.FsReadEvent
import com.fendarel.agent.proto.FsReadParams
import com.fendarel.agent.proto.FsRenameParams
import com.fendarel.agent.proto.FsSearchParams
import com.fendarel.agent.proto.FsUnzipParams
import com.fendarel.agent.proto.FsWriteMode
import com.fendarel.agent.proto.FsWriteOptions
import com.fendarel.agent.proto.FsWriteParams
import com.fendarel.agent.proto.FsZipParams
import com.fendarel.agent.proto.NumberedPageRequest
import com.fendarel.agent.proto.OffsetPageRequest
import com.fendarel.agent.proto.PageRequest
import com.fendarel.agent.shared.auth.AuthorizationEvaluator
import com.fendarel.agent.shared.proto.ProtoMetadata
import com.fendarel.agent.shared.rpc.RpcControllers.RpcFailure
import com.fendarel.agent.shared.rpc.RpcInvocationContext
import com.fendarel.agent.shared.rpc.RpcServerStream
import com.fendarel.agent.shared.util.FileAccessAction
import com.fendarel.agent.shared.util.FileUtils
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.HexFormat
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.function.Function
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

class FileHandlerTest {
    @TempDir
    lateinit var root: File

    /**
     * Lazy because JUnit sets root only after the instance is built. An eager initializer would
     * read the lateinit root too early and throw.
     */
    private val handler by lazy {
        val sessions = mapOf(
            "admin" to AuthorizationEvaluator(
                FileAccessAction.entries.toSet(),
                listOf(root.path),
                mapOf(FileAccessAction.READ to 1000L, FileAccessAction.WRITE to 1000L),
            ),
            "reader" to AuthorizationEvaluator(setOf(FileAccessAction.READ), listOf(root.path)),
            "scoped" to AuthorizationEvaluator(FileAccessAction.entries.toSet(), listOf(File(root, "own").path)),
        )
        // The handler looks up each session's evaluator through this function. getValue throws
        // NoSuchElementException for an id missing from the map.
        FileHandler(root, Function { sessions.getValue(it) })
    }
    private val admin = RpcInvocationContext("admin")
    private val reader = RpcInvocationContext("reader")
    private val scoped = RpcInvocationContext("scoped")

    /**
     * Stream double that keeps every delivered message in a queue. Failures are dropped, so a test
     * sees a failed stream only as messages that never arrive.
     */
    class Collecting<T>(id: String) : RpcServerStream<T>(id) {
        val sent = LinkedBlockingQueue<T>()

        override fun deliver(message: T) {
            sent.add(message)
        }

        override fun deliverFailure(code: ErrorCode, message: String) {}

        // Blocks up to ten seconds for the next message, so a silent stream fails the test instead
        // of hanging it.
        fun next(): T = sent.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("nothing sent")

        // Reads at most 20 messages and returns the first match, discarding those before it, which
        // lets a test skip intermediate snapshots.
        fun await(predicate: (T) -> Boolean): T {
            repeat(20) { next().takeIf(predicate)?.let { return it } }
            throw AssertionError("no matching message")
        }
    }

    /**
     * entry is set only when given, and chain lists nested archives inside path with entry in the
     * last one. For example, at("outer.zip", "x.txt", "lib/inner.jar") means x.txt inside
     * lib/inner.jar inside outer.zip.
     */
    private fun at(name: String, entry: String? = null, vararg chain: String): FsLocator =
        FsLocator.newBuilder().setPath(File(root, name).path).addAllArchiveChain(chain.toList())
            .also { if (entry != null) it.entryPath = entry }.build()

    /**
     * Creates missing parent folders and writes text, which defaults to the name itself.
     */
    private fun file(name: String, text: String = name) = File(root, name).apply {
        parentFile.mkdirs()
        writeText(text)
    }

    /**
     * Builds a zip in memory with exactly the given entries, in order and with no folder entries,
     * so nested archives can be embedded as bytes.
     */
    private fun zipBytes(vararg entries: Pair<String, ByteArray>): ByteArray =
        ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { out ->
                entries.forEach { (entry, content) ->
                    out.putNextEntry(ZipEntry(entry))
                    out.write(content)
                }
            }
        }.toByteArray()

    private fun zip(name: String, vararg entries: Pair<String, ByteArray>): File =
        File(root, name).apply { parentFile.mkdirs() }.apply { writeBytes(zipBytes(*entries)) }

    /**
     * Null when the archive lacks the entry, which is how removals are checked.
     */
    private fun entryText(archive: String, entry: String): String? =
        ZipFile(File(root, archive)).use { zip -> zip.getEntry(entry)?.let { String(zip.getInputStream(it).readBytes()) } }

    private fun sha(bytes: ByteArray, algorithm: String = "SHA-256") =
        HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes))

    /**
     * Asserts that block throws RpcFailure and returns its code for comparison.
     */
    private fun failure(block: suspend () -> Unit): ErrorCode = assertThrows<RpcFailure> { runBlocking { block() } }.code()

    /**
     * Always writes as admin, and applies options only when they are given.
     */
    private fun write(locator: FsLocator, text: String, options: FsWriteOptions.Builder? = null) = runBlocking {
        val request = FsWriteParams.newBuilder().setLocator(locator).setContent(text)
        options?.let { request.setOptions(it) }
        handler.write(admin, request.build())
    }

    /**
     * Returns just the hash string, computed as admin unless another session is passed.
     */
    private fun hash(locator: FsLocator, algorithm: String = "SHA-256", session: RpcInvocationContext = admin) = runBlocking {
        handler.hash(session, FsHashParams.newBuilder().setLocator(locator).setAlgorithm(algorithm).build()).hash
    }

    private fun names(event: FsListEvent) = event.snapshot.entriesList.map { it.name }.sorted()

    @Test
    fun `watch sends the listing, a new one after a file is added, stops on cancel and shutdown closes native watches`() {
        file("docs/a.txt")
        val stream = Collecting<FsListEvent>("docs")
        // The first message is the current listing, sent before any change.
        handler.watch(admin, FsListSubscribeParams.newBuilder().setLocator(at("docs")).build(), stream)
        assertEquals(listOf("a.txt"), names(stream.next()))
        file("docs/b.txt")
        // Earlier snapshots may arrive before the one with b.txt, so await skips to the first that
        // has it.
        assertEquals(listOf("a.txt", "b.txt"), names(stream.await { "b.txt" in names(it) }))
        stream.cancel()
        // Cancelling must remove this subscription's native watch.
        assertTrue(handler.nativeWatchSubscriptions.isEmpty())
        // Clears anything queued before the cancel, so the poll below sees only later messages.
        stream.sent.clear()
        file("docs/c.txt")
        // No message may arrive within 1.7 seconds of a change made after the cancel.
        assertNull(stream.sent.poll(1700, TimeUnit.MILLISECONDS))

        zip("pack.zip", "x.txt" to byteArrayOf(1), "y.txt" to byteArrayOf(2))
        val inZip = Collecting<FsListEvent>("zip")
        // Watching an archive lists its entries rather than the zip file itself.
        handler.watch(admin, FsListSubscribeParams.newBuilder().setLocator(at("pack.zip")).build(), inZip)
        assertEquals(listOf("x.txt", "y.txt"), names(inZip.next()))

        handler.watch(admin, FsListSubscribeParams.newBuilder().setLocator(at("docs")).build(), Collecting("again"))
        // The zip watch and the new docs watch are open and the cancelled one is gone, giving two,
        // and shutdown must close both.
        assertEquals(2, handler.nativeWatchSubscriptions.size)
        handler.shutdown()
        assertTrue(handler.nativeWatchSubscriptions.isEmpty())
    }

    @Test
    fun `watchFile sends content, size, hash and lines, a new snapshot on change, and slices`() {
        file("notes.txt", "one\ntwo\n")
        val stream = Collecting<FsReadEvent>("notes")
        handler.watchFile(admin, FsReadParams.newBuilder().setLocator(at("notes.txt")).build(), stream)
        // "one\ntwo\n" is 8 bytes, and its 3 lines include the empty text after the final newline,
        // as splitting on \n gives.
        with(stream.next().snapshot) {
            assertEquals("one\ntwo\n", content)
            assertEquals(8, size)
            assertEquals(sha("one\ntwo\n".toByteArray()), hash)
            assertEquals(3, totalLines)
            assertFalse(truncated)
        }
        file("notes.txt", "one\ntwo\nthree\n")
        // The rewrite adds "three\n", so the same count gives 4.
        assertEquals(4, stream.await { it.snapshot.content.endsWith("three\n") }.snapshot.totalLines)
        stream.cancel()

        val slice = Collecting<FsReadEvent>("slice")
        // Offset 4 and length 3 select bytes 4 to 6, "two". size still reports the whole 14-byte
        // file, and truncated marks the partial read.
        handler.watchFile(admin, FsReadParams.newBuilder().setLocator(at("notes.txt")).setOffset(4).setLength(3).build(), slice)
        with(slice.next().snapshot) {
            assertEquals("two", content)
            assertEquals(14, size)
            assertTrue(truncated)
        }
        slice.cancel()

        zip("pack.zip", "inner/x.txt" to "zipped".toByteArray())
        val inZip = Collecting<FsReadEvent>("zip")
        // The entry path reaches a file inside the zip, so content comes from the entry.
        handler.watchFile(admin, FsReadParams.newBuilder().setLocator(at("pack.zip", "inner/x.txt")).build(), inZip)
        assertEquals("zipped", inZip.next().snapshot.content)
        inZip.cancel()
    }

    @Test
    fun `write creates, replaces, appends, writes atomically, checks hash and time, and rewrites a zip`() {
        val target = File(root, "new/a.txt")
        // Create-only on a missing file also creates the missing folder new.
        write(at("new/a.txt"), "one", FsWriteOptions.newBuilder().setMode(FsWriteMode.FS_WRITE_MODE_CREATE_ONLY))
        write(at("new/a.txt"), "-two", FsWriteOptions.newBuilder().setMode(FsWriteMode.FS_WRITE_MODE_APPEND))
        assertEquals("one-two", target.readText())
        // Replace-only with both preconditions. The expected hash is uppercase, so the comparison
        // must ignore case, and the time is the file's current modification time.
        write(at("new/a.txt"), "three", FsWriteOptions.newBuilder().setMode(FsWriteMode.FS_WRITE_MODE_REPLACE_ONLY).setAtomic(true)
            .setExpectedHash(sha("one-two".toByteArray()).uppercase())
            .setExpectedLastModifiedAt(ProtoMetadata.timestamp(target.lastModified())))
        assertEquals("three", target.readText())
        // Only a.txt remains, so the atomic write left no temporary file beside it.
        assertEquals(listOf("a.txt"), target.parentFile.list()!!.toList())

        zip("pack.zip", "keep.txt" to "k".toByteArray())
        // Writing to an entry path adds dir/in.txt to the existing zip while keeping keep.txt.
        write(at("pack.zip", "dir/in.txt"), "inside")
        assertEquals("inside", entryText("pack.zip", "dir/in.txt"))
        assertEquals("k", entryText("pack.zip", "keep.txt"))
    }

    @Test
    fun `write preconditions refuse create-only on an existing file, replace-only and append on a missing one, and a changed hash or time`() {
        file("a.txt", "a")
        val mode = { it: FsWriteMode -> FsWriteOptions.newBuilder().setMode(it) }
        // Each refusal surfaces as ERROR_CODE_INTERNAL, the default that RpcServerCalls passes to
        // resolveFailure, rather than one of the mapped codes.
        assertEquals(ErrorCode.ERROR_CODE_INTERNAL, failure { write(at("a.txt"), "x", mode(FsWriteMode.FS_WRITE_MODE_CREATE_ONLY)) })
        assertEquals(ErrorCode.ERROR_CODE_INTERNAL, failure { write(at("b.txt"), "x", mode(FsWriteMode.FS_WRITE_MODE_REPLACE_ONLY)) })
        assertEquals(ErrorCode.ERROR_CODE_INTERNAL, failure { write(at("b.txt"), "x", mode(FsWriteMode.FS_WRITE_MODE_APPEND)) })
        // "00" cannot match the SHA-256 of "a", and 1000 ms after the epoch is not the new file's
        // modification time.
        assertEquals(ErrorCode.ERROR_CODE_INTERNAL, failure { write(at("a.txt"), "x", FsWriteOptions.newBuilder().setExpectedHash("00")) })
        assertEquals(ErrorCode.ERROR_CODE_INTERNAL, failure {
            write(at("a.txt"), "x", FsWriteOptions.newBuilder().setExpectedLastModifiedAt(ProtoMetadata.timestamp(1000L)))
        })
        // The refused writes must leave a.txt unchanged and must not create b.txt.
        assertEquals("a", File(root, "a.txt").readText())
        assertFalse(File(root, "b.txt").exists())
    }

    @Test
    fun `delete, mkdir, rename into and out of a zip, move and copy several sources with archives on either side`() = runBlocking {
        // mkdir creates d as well as d/e.
        handler.mkdir(admin, FsMkdirParams.newBuilder().setLocator(at("d/e")).build())
        assertTrue(File(root, "d/e").isDirectory)
        zip("pack.zip", "z.txt" to "z".toByteArray())
        file("a.txt", "a")
        file("b.txt", "b")

        // Renaming into a zip removes the source file and adds it as an entry, and the next rename
        // does the reverse.
        handler.rename(admin, FsRenameParams.newBuilder().setFromLocator(at("a.txt")).setToLocator(at("pack.zip", "a.txt")).build())
        assertFalse(File(root, "a.txt").exists())
        assertEquals("a", entryText("pack.zip", "a.txt"))
        handler.rename(admin, FsRenameParams.newBuilder().setFromLocator(at("pack.zip", "z.txt")).setToLocator(at("d/z.txt")).build())
        assertEquals("z", File(root, "d/z.txt").readText())
        assertNull(entryText("pack.zip", "z.txt"))
        handler.rename(admin, FsRenameParams.newBuilder().setFromLocator(at("d/z.txt")).setToLocator(at("d/y.txt")).build())
        assertTrue(File(root, "d/y.txt").isFile)

        // Several sources copied into a folder each keep their own name.
        handler.copy(admin, FsCopyParams.newBuilder().addSourceLocators(at("b.txt")).addSourceLocators(at("d/y.txt"))
            .setDestinationLocator(at("d/e")).build())
        assertEquals(listOf("b.txt", "y.txt"), File(root, "d/e").list()!!.sorted())
        handler.copy(admin, FsCopyParams.newBuilder().addSourceLocators(at("pack.zip", "a.txt")).setDestinationLocator(at("d")).build())
        assertEquals("a", File(root, "d/a.txt").readText())

        // Moving into a folder path inside the zip stores each source under moved/, a folder that
        // did not exist there before.
        handler.move(admin, FsMoveParams.newBuilder().addSourceLocators(at("b.txt")).addSourceLocators(at("d/a.txt"))
            .setDestinationLocator(at("pack.zip", "moved")).build())
        assertEquals("b", entryText("pack.zip", "moved/b.txt"))
        assertFalse(File(root, "b.txt").exists() || File(root, "d/a.txt").exists())
        // d/e already holds a y.txt from the copy above, so this move must succeed over an
        // existing name.
        handler.move(admin, FsMoveParams.newBuilder().addSourceLocators(at("d/y.txt")).setDestinationLocator(at("d/e")).build())
        assertFalse(File(root, "d/y.txt").exists())

        // Deleting a folder path inside a zip removes the entries under it.
        handler.delete(admin, FsDeleteParams.newBuilder().setLocator(at("pack.zip", "moved")).build())
        assertNull(entryText("pack.zip", "moved/b.txt"))
        // d still holds e with two files, so delete must remove a non-empty folder recursively.
        handler.delete(admin, FsDeleteParams.newBuilder().setLocator(at("d")).build())
        assertFalse(File(root, "d").exists())
    }

    @Test
    fun `hash supports MD5, SHA-1, SHA-256 and SHA-512 on files and zip entries, and refuses another algorithm`() {
        val bytes = "payload".toByteArray()
        file("p.txt", "payload")
        zip("pack.zip", "p.txt" to bytes)
        // Each algorithm is checked against MessageDigest on a plain file and on the same bytes as
        // a zip entry.
        for (algorithm in listOf("MD5", "SHA-1", "SHA-256", "SHA-512")) {
            assertEquals(sha(bytes, algorithm), hash(at("p.txt"), algorithm))
            assertEquals(sha(bytes, algorithm), hash(at("pack.zip", "p.txt"), algorithm))
        }
        // MD2, outside the four tested algorithms, is refused as invalid argument.
        assertEquals(ErrorCode.ERROR_CODE_INVALID_ARGUMENT, failure { hash(at("p.txt"), "MD2") })
    }

    @Test
    fun `zip builds zip, jar and tar gz by name with size and checksum, unzip counts the entries, and a zip of plain text is refused`() = runBlocking {
        file("src/a.txt", "a")
        file("src/sub/b.txt", "b")
        file("c.txt", "c")
        // The format follows the destination name, so one loop covers zip, jar and tar.gz.
        for (name in listOf("out.zip", "out.jar", "out.tar.gz")) {
            val result = handler.zip(admin, FsZipParams.newBuilder().addSourceLocators(at("src")).addSourceLocators(at("c.txt"))
                .setDestinationLocator(at(name)).build())
            val archive = File(root, name)
            // The reported size and checksum must match the archive written on disk.
            assertEquals(archive.length(), result.size)
            assertEquals(FileUtils.computeSha256(archive), result.checksum)
            val unzipped = handler.unzip(admin, FsUnzipParams.newBuilder().setLocator(at(name)).setDestinationLocator(at("x-$name")).build())
            // Folder entries count: src/, src/a.txt, src/sub/, src/sub/b.txt and c.txt make five.
            assertEquals(5, unzipped.count)
            assertEquals("b", File(root, "x-$name/src/sub/b.txt").readText())
            assertEquals("c", File(root, "x-$name/c.txt").readText())
        }
        // The jar is a plain zip that ZipFile can read.
        assertEquals("a", entryText("out.jar", "src/a.txt"))
        file("fake.zip", "plain text")
        // Unzipping text that merely has a .zip name fails instead of extracting nothing.
        assertEquals(ErrorCode.ERROR_CODE_INTERNAL, failure {
            handler.unzip(admin, FsUnzipParams.newBuilder().setLocator(at("fake.zip")).setDestinationLocator(at("x-fake")).build())
        })
        // Work folders are recognized by their name prefix in the system temp folder.
        fun workFolders() = File(System.getProperty("java.io.tmpdir")).list()!!.filter { it.startsWith("fendarel-archive-work-") }.toSet()
        val workFoldersBefore = workFolders()
        // A failed write into the fake archive must leave its bytes unchanged and leave no work
        // folder behind.
        assertEquals(ErrorCode.ERROR_CODE_INTERNAL, failure { write(at("fake.zip", "a.txt"), "x") })
        assertEquals("plain text", File(root, "fake.zip").readText())
        assertEquals(workFoldersBefore, workFolders())
    }

    @Test
    fun `search finds names recursively in folders and zip and jar files, page by page within the page size`() = runBlocking {
        file("a/match1.txt")
        file("a/b/match2.txt")
        // lib.jar sits inside pack.zip, so match4.txt is found two archive levels down.
        zip("pack.zip", "match3.txt" to byteArrayOf(1), "lib.jar" to zipBytes("match4.txt" to byteArrayOf(1)))
        fun search(recursive: Boolean, page: PageRequest? = null) = runBlocking {
            // The query is uppercase while the names are lowercase, so matching must ignore case.
            val request = FsSearchParams.newBuilder().setLocator(at("")).setQuery("MATCH").setRecursive(recursive)
            page?.let { request.setPage(it) }
            handler.search(admin, request.build())
        }
        assertEquals(listOf("match1.txt", "match2.txt", "match3.txt", "match4.txt"), search(true).entriesList.map { it.name }.sorted())
        // Without recursion only the root's own children are checked, and neither a nor pack.zip
        // matches.
        assertEquals(0, search(false).entriesCount)
        fun numbered(size: Int, page: Int = 0) =
            PageRequest.newBuilder().setNumbered(NumberedPageRequest.newBuilder().setPageSize(size).setPage(page)).build()
        // Pages are numbered from 0, and two pages of size 2 together return all four names.
        val first = search(true, numbered(2))
        val second = search(true, numbered(2, 1))
        assertEquals(2, first.entriesCount)
        assertTrue(first.page.hasMore && !second.page.hasMore)
        assertEquals(listOf("match1.txt", "match2.txt", "match3.txt", "match4.txt"), (first.entriesList + second.entriesList).map { it.name }.sorted())
        // A page size of 0 still returns one entry, and 2000 is capped at 500.
        assertEquals(1, search(true, numbered(0)).entriesCount)
        assertEquals(500, search(true, numbered(2000)).page.pageSize)
        // An offset request reports back the offset it started from.
        val offset = search(true, PageRequest.newBuilder().setOffset(OffsetPageRequest.newBuilder().setOffset(3).setPageSize(2)).build())
        assertEquals(3, offset.page.offset)
    }

    @Test
    fun `a read-only session, a path outside the root, a byte limit and a missing resolver are refused as permission denied, and search and watch leave out what a session may not read`() {
        file("a.txt", "a")
        zip("pack.zip", "z.txt" to byteArrayOf(1))
        file("big.txt", "x".repeat(2000))
        zip("own/in.zip", "i.txt" to byteArrayOf(1))
        file("secret/hidden.txt")
        // own/link points at secret, so hidden.txt is reachable by name from inside own.
        Files.createSymbolicLink(File(root, "own/link").toPath(), File(root, "secret").toPath())
        val found = runBlocking {
            // Search from own must skip what lies through the link, finding only i.txt inside
            // own/in.zip.
            handler.search(scoped, FsSearchParams.newBuilder().setLocator(at("own")).setQuery("txt").setRecursive(true).build())
        }
        assertEquals(listOf("i.txt"), found.entriesList.map { it.name })
        val listed = Collecting<FsListEvent>("own")
        handler.watch(scoped, FsListSubscribeParams.newBuilder().setLocator(at("own")).build(), listed)
        // The listing leaves out the link itself and shows only in.zip.
        assertEquals(listOf("in.zip"), names(listed.next()))
        listed.cancel()
        // reader may read, so only the calls below are refused.
        assertEquals(sha("a".toByteArray()), hash(at("a.txt"), session = reader))
        // Each case breaks one rule. reader lacks every non-read action, and scoped may not unzip
        // into pack.zip outside own. /etc/hostname and ../outside.txt lie outside the root,
        // big.txt and the 2000-byte write exceed the 1000-byte limits, and a handler with no
        // resolver refuses the call.
        val refused = listOf<suspend () -> Unit>(
            { handler.write(reader, FsWriteParams.newBuilder().setLocator(at("a.txt")).setContent("x").build()) },
            { handler.delete(reader, FsDeleteParams.newBuilder().setLocator(at("a.txt")).build()) },
            { handler.move(reader, FsMoveParams.newBuilder().addSourceLocators(at("a.txt")).setDestinationLocator(at("")).build()) },
            { handler.copy(reader, FsCopyParams.newBuilder().addSourceLocators(at("a.txt")).setDestinationLocator(at("")).build()) },
            { handler.zip(reader, FsZipParams.newBuilder().addSourceLocators(at("a.txt")).setDestinationLocator(at("o.zip")).build()) },
            { handler.unzip(reader, FsUnzipParams.newBuilder().setLocator(at("pack.zip")).setDestinationLocator(at("o")).build()) },
            { handler.unzip(scoped, FsUnzipParams.newBuilder().setLocator(at("own/in.zip")).setDestinationLocator(at("pack.zip", "o")).build()) },
            { hash(FsLocator.newBuilder().setPath("/etc/hostname").build()) },
            { hash(at("../outside.txt")) },
            { hash(at("big.txt")) },
            { write(at("c.txt"), "x".repeat(2000)) },
            { FileHandler(root, null).hash(admin, FsHashParams.newBuilder().setLocator(at("a.txt")).build()) },
        )
        refused.forEach { assertEquals(ErrorCode.ERROR_CODE_PERMISSION_DENIED, failure(it)) }
        // The root's children are unchanged, so no refused call left a file behind.
        assertEquals(listOf("a.txt", "big.txt", "own", "pack.zip", "secret"), root.list()!!.sorted())
        assertNull(entryText("pack.zip", "o/i.txt"))
    }

    @Test
    fun `traversal in locators and in archive entries is refused`() {
        zip("pack.zip", "z.txt" to byteArrayOf(1))
        zip("evil.zip", "../escaped.txt" to byteArrayOf(1))
        // Entry paths that climb out of the archive are refused as invalid argument.
        assertEquals(ErrorCode.ERROR_CODE_INVALID_ARGUMENT, failure { hash(at("pack.zip", "../../etc/passwd")) })
        assertEquals(ErrorCode.ERROR_CODE_INVALID_ARGUMENT, failure { write(at("pack.zip", "a/../../x.txt"), "x") })
        // A climbing entry name stored inside the archive is refused as permission denied, and
        // nothing may appear beside the root.
        assertEquals(ErrorCode.ERROR_CODE_PERMISSION_DENIED, failure {
            handler.unzip(admin, FsUnzipParams.newBuilder().setLocator(at("evil.zip")).setDestinationLocator(at("out")).build())
        })
        assertFalse(File(root.parentFile, "escaped.txt").exists())
    }

    @Test
    fun `archive chains reach nested archives and refuse missing or unsupported links`() {
        // Builds inner.jar on disk, then embeds its bytes in outer.zip under lib/.
        val jar = zip("tmp/inner.jar", "x.txt" to "x".toByteArray()).readBytes()
        zip("outer.zip", "lib/inner.jar" to jar, "plain.txt" to byteArrayOf(1))
        // Writes x.txt inside inner.jar inside outer.zip, and the hash below reads it back through
        // the same chain.
        write(at("outer.zip", "x.txt", "lib/inner.jar"), "rewritten")
        assertEquals(sha("rewritten".toByteArray()), hash(at("outer.zip", "x.txt", "lib/inner.jar")))
        // A chain link can also name an archive inside a folder path, here tmp/inner.jar, which
        // the write above left unchanged.
        assertEquals(sha("x".toByteArray()), hash(at("tmp", "x.txt", "inner.jar")))
        val listed = Collecting<FsListEvent>("nested")
        handler.watch(admin, FsListSubscribeParams.newBuilder().setLocator(at("outer.zip", "lib/inner.jar")).build(), listed)
        // The listed entry's locator carries the whole chain, so it can be hashed as it stands.
        assertEquals(sha("rewritten".toByteArray()), hash(listed.next().snapshot.entriesList.single().locator))
        listed.cancel()
        // A missing link, a link that is not an archive and a link climbing out with ".." are all
        // refused as invalid argument.
        assertEquals(ErrorCode.ERROR_CODE_INVALID_ARGUMENT, failure { hash(at("outer.zip", "x.txt", "lib/missing.jar")) })
        assertEquals(ErrorCode.ERROR_CODE_INVALID_ARGUMENT, failure { hash(at("outer.zip", "x.txt", "plain.txt")) })
        assertEquals(ErrorCode.ERROR_CODE_INVALID_ARGUMENT, failure { write(at("outer.zip", "x.txt", "plain.txt"), "x") })
        assertEquals(ErrorCode.ERROR_CODE_INVALID_ARGUMENT, failure { hash(at("tmp", "x.txt", "../outer.zip")) })
    }
}
