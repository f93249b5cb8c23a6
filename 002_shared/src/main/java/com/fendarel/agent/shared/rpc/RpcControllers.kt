package com.fendarel.agent.shared.rpc

import com.fendarel.agent.proto.ErrorCode
import java.io.FileNotFoundException
import java.nio.file.NoSuchFileException

object RpcControllers {
    /**
     * An RPC error as it reaches the caller: its code, its message and the exception behind it.
     */
    class RpcFailure(
        private val code: ErrorCode,
        private val text: String,
        private val failure: Throwable?,
    ) : RuntimeException(text, failure) {
        fun code(): ErrorCode = code

        fun message(): String = text

        fun cause(): Throwable? = failure
    }

    /**
     * Denials become permission denied, bad arguments invalid argument and missing files not
     * found; any other exception keeps the given code.
     */
    fun resolveFailure(defaultCode: ErrorCode, exception: Exception): RpcFailure {
        if (exception is RpcFailure) {
            return exception
        }
        val code =
            when (exception) {
                is SecurityException -> ErrorCode.ERROR_CODE_PERMISSION_DENIED
                is IllegalArgumentException -> ErrorCode.ERROR_CODE_INVALID_ARGUMENT
                is NoSuchFileException, is FileNotFoundException -> ErrorCode.ERROR_CODE_NOT_FOUND
                else -> defaultCode
            }
        return RpcFailure(code, exception.message ?: exception.javaClass.simpleName, exception)
    }
}
