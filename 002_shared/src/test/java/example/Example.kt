/*
 * Exercises the filesystem RPC service end to end on a fresh temporary folder and prints each
 * reply or RPC error. main registers a FileHandler on a dispatcher and picks out the one
 * filesystem service. It calls that service under two invocation contexts, whose session names the
 * resolver function maps to AuthorizationEvaluator grants. Streaming calls use PrintingStream,
 * which prints and queues each delivered message so main can wait for it with next() before moving
 * on; unary calls go through call. root is shared state: main sets it first, and describe and p
 * read it, and the folder is deleted after the handler shuts down.
 */
package example

import com.fendarel.agent.proto.ErrorCode
import com.fendarel.agent.proto.FileEntryList
import com.fendarel.agent.proto.FilesystemServiceRpc.FilesystemServiceImplBase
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
import com.fendarel.agent.proto.PageRequest
import com.fendarel.agent.shared.auth.AuthorizationEvaluator
import com.fendarel.agent.shared.handler.FileHandler
import com.fendarel.agent.shared.rpc.RpcControllers
import com.fendarel.agent.shared.rpc.RpcInvocationContext
import com.fendarel.agent.shared.rpc.RpcServerStream
import com.fendarel.agent.shared.rpc.RpcServiceDispatcher
import com.fendarel.agent.shared.util.FileAccessAction
import com.google.protobuf.Message
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.function.Function

/**
 * Plays the caller of the filesystem service: the agent's transport hands in a session resolver
 * and streams, and calls each RPC on a temporary folder.
 */
object Example {
    /** A stream whose transport prints what it is sent and keeps it for the next await. */
    class PrintingStream<T : Message>(id: String) : RpcServerStream<T>(id) {
        /**
         * deliver fills this queue and next drains it; it is unbounded, so deliver never waits for
         * a reader.
         */
        val received = LinkedBlockingQueue<T>()

        override fun deliver(message: T) {
            println("  [${id()}] sent: ${describe(message)}")
            received.add(message)
        }

        /**
         * Failures are printed but not queued, so a next() waiting on this stream then returns
         * null when its timeout runs out.
         */
        override fun deliverFailure(code: ErrorCode, message: String) = println("  [${id()}] failed: $code $message")

        /**
         * Blocks up to 10 seconds and returns null on timeout; main discards the result and calls
         * it only so that its next step runs after the stream's event.
         */
        fun next(): T? = received.poll(10, TimeUnit.SECONDS)
    }

    /**
     * Holds "." only until main replaces it with the temporary folder; describe uses it to shorten
     * listed paths.
     */
    var root = File(".")

    /**
     * Renders a reply on one line: list snapshots as sorted names, entry lists as paths relative
     * to root plus "!entry" for archive entries, and read snapshots with only the first 12
     * characters of the hash. For example, path root + "/docs/a.txt" with entry "x" prints as
     * docs/a.txt!x; any other message becomes its text form with runs of whitespace collapsed.
     */
    fun describe(message: Message): String =
        when (message) {
            is FsListEvent -> message.snapshot.entriesList.map { it.name }.sorted().toString()
            is FileEntryList -> message.entriesList.map { entry ->
                with(entry.locator) { path.removePrefix(root.path + "/") + if (hasEntryPath()) "!$entryPath" else "" }
            }.toString() + " page_size=${message.page.pageSize}"
            is FsReadEvent -> with(message.snapshot) {
                "content=${content.trim()} size=$size lines=$totalLines truncated=$truncated sha256=${hash.take(12)}…"
            }
            else -> message.toString().trim().replace(Regex("\\s+"), " ")
        }

    /**
     * The entry path is set only when one is given, so hasEntryPath, which describe checks, stays
     * false for plain files.
     */
    fun at(path: String, entry: String? = null): FsLocator =
        FsLocator.newBuilder().setPath(path).also { if (entry != null) it.entryPath = entry }.build()

    /**
     * An RpcFailure is caught and printed as code and message so that the script continues; any
     * other exception ends main.
     */
    suspend fun call(name: String, block: suspend () -> Message) {
        try {
            println("$name -> ${describe(block())}")
        } catch (failure: RpcControllers.RpcFailure) {
            println("$name -> RPC error ${failure.code()}: ${failure.message()}")
        }
    }

    @JvmStatic
    fun main(args: Array<String>): Unit = runBlocking {
        // Must run before any locator is built, because p and describe read root.
        root = Files.createTempDirectory("fs-example").toFile()
        // admin is granted every FileAccessAction under root with a WRITE value of 1,000,000,
        // which the 2,000,000-character write below exceeds; reader is granted only READ under
        // root.
        val grants = mapOf(
            "admin" to AuthorizationEvaluator(FileAccessAction.entries.toSet(), listOf(root.path), mapOf(FileAccessAction.WRITE to 1_000_000L)),
            "reader" to AuthorizationEvaluator(setOf(FileAccessAction.READ), listOf(root.path)),
        )
        val dispatcher = RpcServiceDispatcher()
        // getValue throws NoSuchElementException for a session name that is not in grants; only
        // "admin" and "reader" are used here.
        val handler = FileHandler(root, Function { grants.getValue(it) })
        handler.register(dispatcher)
        // single() throws unless exactly one registered service is a FilesystemServiceImplBase.
        val service = dispatcher.services.filterIsInstance<FilesystemServiceImplBase>().single()
        val admin = RpcInvocationContext("admin")
        val reader = RpcInvocationContext("reader")
        val p = { name: String -> File(root, name).path }
        // Defaults to create-or-replace, non-atomic; callers override mode or atomic for the
        // write-mode cases.
        fun write(path: FsLocator, text: String, mode: FsWriteMode = FsWriteMode.FS_WRITE_MODE_CREATE_OR_REPLACE, atomic: Boolean = false) =
            FsWriteParams.newBuilder().setLocator(path).setContent(text)
                .setOptions(FsWriteOptions.newBuilder().setMode(mode).setAtomic(atomic)).build()
        println("server root: $root")

        println("watch docs/ (snapshot, then a file is added)")
        service.mkdir(admin, FsMkdirParams.newBuilder().setLocator(at(p("docs"))).build())
        val listing = PrintingStream<FsListEvent>("watch-docs")
        service.watch(admin, FsListSubscribeParams.newBuilder().setLocator(at(p("docs"))).build(), listing)
        // Waits for the first delivery after subscribing, before any file is added to docs.
        listing.next()
        call("write docs/a.txt") { service.write(admin, write(at(p("docs/a.txt")), "alpha\nbeta\n")) }
        // Waits for the delivery that follows the write to docs/a.txt.
        listing.next()
        listing.cancel()
        // Runs after cancel, so nothing further is printed for watch-docs.
        call("write docs/late.txt after cancel (the watch stays silent)") { service.write(admin, write(at(p("docs/late.txt")), "late\n")) }

        println("watchFile docs/a.txt (offset 0, length 5)")
        val reading = PrintingStream<FsReadEvent>("watch-a")
        // Reads from offset 0 with length 5, which covers "alpha" of the first line.
        service.watchFile(admin, FsReadParams.newBuilder().setLocator(at(p("docs/a.txt"))).setLength(5).build(), reading)
        reading.next()
        call("append docs/a.txt") { service.write(admin, write(at(p("docs/a.txt")), "gamma\n", FsWriteMode.FS_WRITE_MODE_APPEND)) }
        // Waits for the delivery that follows the append.
        reading.next()
        reading.cancel()

        call("write create-only docs/a.txt") { service.write(admin, write(at(p("docs/a.txt")), "x", FsWriteMode.FS_WRITE_MODE_CREATE_ONLY)) }
        call("write replace-only docs/none.txt") { service.write(admin, write(at(p("docs/none.txt")), "x", FsWriteMode.FS_WRITE_MODE_REPLACE_ONLY)) }
        call("write docs/b.txt atomically") { service.write(admin, write(at(p("docs/b.txt")), "bravo\n", atomic = true)) }
        // Each algorithm name goes to the service unchanged; a rejected one shows up as an RPC
        // error line from call.
        for (algorithm in listOf("MD5", "SHA-1", "SHA-256", "SHA-512", "MD2")) {
            call("hash $algorithm docs/b.txt") {
                service.hash(admin, FsHashParams.newBuilder().setLocator(at(p("docs/b.txt"))).setAlgorithm(algorithm).build())
            }
        }
        call("zip docs -> docs.zip") {
            service.zip(admin, FsZipParams.newBuilder().addSourceLocators(at(p("docs"))).setDestinationLocator(at(p("docs.zip"))).build())
        }
        call("zip docs -> docs.tar.gz") {
            service.zip(admin, FsZipParams.newBuilder().addSourceLocators(at(p("docs"))).setDestinationLocator(at(p("docs.tar.gz"))).build())
        }
        // The second argument of at addresses an entry inside docs.zip rather than a file on disk.
        call("write docs.zip!docs/c.txt") { service.write(admin, write(at(p("docs.zip"), "docs/c.txt"), "charlie\n")) }
        call("rename docs/b.txt -> docs.zip!b.txt") {
            service.rename(admin, FsRenameParams.newBuilder().setFromLocator(at(p("docs/b.txt"))).setToLocator(at(p("docs.zip"), "b.txt")).build())
        }
        call("mkdir out") { service.mkdir(admin, FsMkdirParams.newBuilder().setLocator(at(p("out"))).build()) }
        call("copy docs/a.txt + docs.zip!docs/c.txt -> out") {
            // Mixes a plain file and an archive entry as sources of one copy into out.
            service.copy(admin, FsCopyParams.newBuilder().addSourceLocators(at(p("docs/a.txt"))).addSourceLocators(at(p("docs.zip"), "docs/c.txt"))
                .setDestinationLocator(at(p("out"))).build())
        }
        call("move out/a.txt -> docs") {
            service.move(admin, FsMoveParams.newBuilder().addSourceLocators(at(p("out/a.txt"))).setDestinationLocator(at(p("docs"))).build())
        }
        call("search \"txt\" recursive, page size 3") {
            service.search(admin, FsSearchParams.newBuilder().setLocator(at(root.path)).setQuery("txt").setRecursive(true)
                .setPage(PageRequest.newBuilder().setNumbered(NumberedPageRequest.newBuilder().setPageSize(3))).build())
        }
        call("search \"c.txt\" recursive") {
            service.search(admin, FsSearchParams.newBuilder().setLocator(at(root.path)).setQuery("c.txt").setRecursive(true).build())
        }
        call("unzip docs.zip -> unpacked") {
            service.unzip(admin, FsUnzipParams.newBuilder().setLocator(at(p("docs.zip"))).setDestinationLocator(at(p("unpacked"))).build())
        }
        call("delete docs.zip!b.txt") { service.delete(admin, FsDeleteParams.newBuilder().setLocator(at(p("docs.zip"), "b.txt")).build()) }
        call("delete out") { service.delete(admin, FsDeleteParams.newBuilder().setLocator(at(p("out"))).build()) }

        println("read-only session, a path outside the root, a byte limit, no resolver")
        call("reader: hash docs/a.txt") { service.hash(reader, FsHashParams.newBuilder().setLocator(at(p("docs/a.txt"))).build()) }
        call("reader: write docs/r.txt") { service.write(reader, write(at(p("docs/r.txt")), "no")) }
        call("reader: delete docs/a.txt") { service.delete(reader, FsDeleteParams.newBuilder().setLocator(at(p("docs/a.txt"))).build()) }
        call("admin: hash /etc/hostname") { service.hash(admin, FsHashParams.newBuilder().setLocator(at("/etc/hostname")).build()) }
        call("admin: write 2 MB") { service.write(admin, write(at(p("big.txt")), "x".repeat(2_000_000))) }
        call("no resolver: hash docs/a.txt") {
            // A handler built with a null resolver, to show how a call behaves with no resolver.
            FileHandler(root, null).hash(admin, FsHashParams.newBuilder().setLocator(at(p("docs/a.txt"))).build())
        }

        // This watch is left open so that the two counts printed around shutdown show its effect
        // on nativeWatchSubscriptions.
        service.watch(admin, FsListSubscribeParams.newBuilder().setLocator(at(p("docs"))).build(), PrintingStream("watch-docs-again"))
        println("before shutdown: native watches open = ${handler.nativeWatchSubscriptions.size}")
        handler.shutdown()
        println("after shutdown: native watches open = ${handler.nativeWatchSubscriptions.size}")
        // Removes the temporary folder only after shutdown has run.
        root.deleteRecursively()
    }
}
