package com.fendarel.agent.shared.auth

import com.fendarel.agent.proto.RpcAction
import com.fendarel.agent.shared.handler.FileHandler
import com.fendarel.agent.shared.util.FileAccessAction
import java.nio.file.Path

/**
 * What one session may do, built from its grants: the file actions it holds, the path roots they
 * apply under ("*" for any path) and optional byte limits per action.
 */
class AuthorizationEvaluator(
    private val allowedActions: Set<FileAccessAction>,
    private val pathRoots: List<String>,
    private val maxBytes: Map<FileAccessAction, Long> = emptyMap(),
) {
    fun canFileAction(action: FileAccessAction, path: String): Boolean =
        action in allowedActions && isUnderRoot(path)

    fun canFileAction(action: RpcAction, path: String): Boolean = canFileAction(FileHandler.toFileAction(action), path)

    fun canListDirectory(path: String): Boolean = canFileAction(FileAccessAction.READ, path)

    fun maxBytes(action: FileAccessAction): Long? = maxBytes[action]

    private fun isUnderRoot(path: String): Boolean {
        val target = Path.of(path).normalize()
        return pathRoots.any { it == "*" || target.startsWith(Path.of(it).normalize()) }
    }
}
