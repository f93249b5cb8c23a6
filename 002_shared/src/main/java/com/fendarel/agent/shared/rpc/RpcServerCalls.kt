package com.fendarel.agent.shared.rpc

import com.fendarel.agent.proto.ErrorCode

/**
 * Runs a call's body; a failure leaves it as an RpcFailure resolved by RpcControllers.
 */
object RpcServerCalls {
    inline fun <T> unary(block: () -> T): T =
        try {
            block()
        } catch (exception: Exception) {
            throw RpcControllers.resolveFailure(ErrorCode.ERROR_CODE_INTERNAL, exception)
        }

    inline fun streaming(block: () -> Unit) {
        unary(block)
    }
}
