package com.fendarel.agent.shared.rpc

/**
 * The calling session of one RPC, as the transport knows it.
 */
class RpcInvocationContext(private val sessionId: String) {
    fun sessionId(): String = sessionId
}
