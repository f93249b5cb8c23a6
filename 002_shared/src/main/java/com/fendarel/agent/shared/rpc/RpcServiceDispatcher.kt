package com.fendarel.agent.shared.rpc

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the services that the transport routes calls to.
 */
class RpcServiceDispatcher {
    val services: MutableList<Any> = CopyOnWriteArrayList()

    fun registerService(service: Any) {
        services.add(service)
    }
}
