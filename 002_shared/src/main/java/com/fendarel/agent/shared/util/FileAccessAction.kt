/*
 * The file operations a session's grants can allow, each checked on its own.
 */
package com.fendarel.agent.shared.util

enum class FileAccessAction {
    READ,
    WRITE,
    DELETE,
    MOVE,
    DOWNLOAD,
    UPLOAD,
    REMOTE_UPLOAD,
}
