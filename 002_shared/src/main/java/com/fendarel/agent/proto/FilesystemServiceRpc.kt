/*
 * Declares the server-side contract of the filesystem service: an implementation extends the
 * abstract base and supplies every call. Each call receives the caller's invocation context first.
 * The two watch calls return nothing and push events through the given stream, while all other
 * calls are suspend functions returning one reply message. Mutating calls reply with an
 * OperationOutcome, while hash, zip, unzip and search have their own result types.
 */
package com.fendarel.agent.proto

import com.fendarel.agent.shared.rpc.RpcInvocationContext
import com.fendarel.agent.shared.rpc.RpcServerStream

/**
 * The filesystem service as its transport calls it: the two watches answer through a stream, the
 * other calls return their result.
 */
object FilesystemServiceRpc {
    abstract class FilesystemServiceImplBase {
        abstract fun watch(context: RpcInvocationContext, request: FsListSubscribeParams, stream: RpcServerStream<FsListEvent>)

        abstract fun watchFile(context: RpcInvocationContext, request: FsReadParams, stream: RpcServerStream<FsReadEvent>)

        abstract suspend fun write(context: RpcInvocationContext, request: FsWriteParams): OperationOutcome

        abstract suspend fun delete(context: RpcInvocationContext, request: FsDeleteParams): OperationOutcome

        abstract suspend fun mkdir(context: RpcInvocationContext, request: FsMkdirParams): OperationOutcome

        abstract suspend fun rename(context: RpcInvocationContext, request: FsRenameParams): OperationOutcome

        abstract suspend fun hash(context: RpcInvocationContext, request: FsHashParams): FsHashResult

        abstract suspend fun zip(context: RpcInvocationContext, request: FsZipParams): FsZipResult

        abstract suspend fun unzip(context: RpcInvocationContext, request: FsUnzipParams): FsUnzipResult

        abstract suspend fun move(context: RpcInvocationContext, request: FsMoveParams): OperationOutcome

        abstract suspend fun copy(context: RpcInvocationContext, request: FsCopyParams): OperationOutcome

        /**
         * Search answers with one entry list rather than a stream, so paging travels in the
         * request and comes back in the reply.
         */
        abstract suspend fun search(context: RpcInvocationContext, request: FsSearchParams): FileEntryList
    }
}
