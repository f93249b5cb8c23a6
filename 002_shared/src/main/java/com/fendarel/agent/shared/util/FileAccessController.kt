/*
 * Callers check with requireAllowed and, where a size is known, with requireWithinMaxBytes.
 * RpcControllers reports the resulting SecurityException as permission denied.
 */
package com.fendarel.agent.shared.util

import com.fendarel.agent.shared.auth.AuthorizationEvaluator

/**
 * Checks a session's file access through its evaluator; a denial throws SecurityException.
 */
object FileAccessController {
    fun requireAllowed(evaluator: AuthorizationEvaluator, path: String, action: FileAccessAction) {
        if (!evaluator.canFileAction(action, path)) {
            throw SecurityException("Path access denied for ${action.name.lowercase()}: $path")
        }
    }

    /**
     * An action with no limit passes. Only a size above the limit fails: with 1000 bytes, 1000
     * passes and 1001 throws.
     */
    fun requireWithinMaxBytes(evaluator: AuthorizationEvaluator, path: String, action: FileAccessAction, actualBytes: Long) {
        val limit = evaluator.maxBytes(action) ?: return
        if (actualBytes > limit) {
            throw SecurityException("Size $actualBytes exceeds the ${action.name.lowercase()} limit of $limit bytes: $path")
        }
    }

    fun canListDirectory(evaluator: AuthorizationEvaluator, path: String): Boolean = evaluator.canListDirectory(path)
}
