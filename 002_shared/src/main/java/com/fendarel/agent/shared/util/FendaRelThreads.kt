package com.fendarel.agent.shared.util

object FendaRelThreads {
    /**
     * Starts a named daemon thread running block.
     */
    fun start(name: String, block: () -> Unit): Thread =
        Thread(block, name).apply {
            isDaemon = true
            start()
        }
}
