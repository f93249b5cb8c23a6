package com.fendarel.agent.shared.rpc

import com.fendarel.agent.proto.ErrorCode
import com.fendarel.agent.shared.util.FendaRelThreads
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One server stream. The transport delivers what is sent and the failure that ends the stream,
 * and calls cancel when its client goes away; polling and cancel callbacks live here.
 */
abstract class RpcServerStream<T>(private val id: String) {
    fun interface ThrowingSupplier<T> {
        @Throws(Exception::class)
        fun get(): T?
    }

    private val cancelCallbacks = CopyOnWriteArrayList<() -> Unit>()

    @Volatile
    private var last: T? = null

    @Volatile
    private var closed = false

    protected abstract fun deliver(message: T)

    protected abstract fun deliverFailure(code: ErrorCode, message: String)

    fun id(): String = id

    @Synchronized
    fun send(message: T) {
        if (closed) {
            return
        }
        last = message
        deliver(message)
    }

    /**
     * Ends the stream with an error.
     */
    fun fail(code: ErrorCode, message: String) {
        if (close()) {
            deliverFailure(code, message)
            cancelCallbacks.forEach { it() }
        }
    }

    fun onCancel(callback: () -> Unit) {
        cancelCallbacks.add(callback)
    }

    /**
     * Called by the transport when the client cancels: polling stops and the callbacks run.
     */
    fun cancel() {
        if (close()) {
            cancelCallbacks.forEach { it() }
        }
    }

    /**
     * Marks the stream closed; true only for the call that closed it.
     */
    @Synchronized
    private fun close(): Boolean {
        if (closed) {
            return false
        }
        closed = true
        return true
    }

    /**
     * Every intervalMs the supplier is asked again, and its value is sent when it differs from the
     * last one sent. A failure ends the stream.
     */
    fun startPolling(intervalMs: Long, supplier: ThrowingSupplier<T>) {
        FendaRelThreads.start("fendarel-poll-$id") {
            try {
                while (!closed) {
                    Thread.sleep(intervalMs)
                    val next = supplier.get()
                    synchronized(this) {
                        if (next != null && next != last) send(next)
                    }
                }
            } catch (_: InterruptedException) {
            } catch (exception: Exception) {
                val failure = RpcControllers.resolveFailure(ErrorCode.ERROR_CODE_INTERNAL, exception)
                fail(failure.code(), failure.message())
            }
        }
    }
}
