/*
 * Builds the shared protobuf messages: timestamps from and back to epoch milliseconds, success
 * outcomes, numbered or offset page info and a snapshot event key.
 */
package com.fendarel.agent.shared.proto

import com.fendarel.agent.proto.EventMeta
import com.fendarel.agent.proto.OperationOutcome
import com.fendarel.agent.proto.PageInfo
import com.google.protobuf.Timestamp

/**
 * Builders of the schema's common messages.
 */
object ProtoMetadata {
    /**
     * Floor division keeps nanos non-negative before the epoch: -1500 ms gives seconds -2 and
     * nanos 500_000_000, where plain division would give -1 and -500_000_000.
     */
    fun timestamp(epochMillis: Long): Timestamp =
        Timestamp.newBuilder()
            .setSeconds(Math.floorDiv(epochMillis, 1000L))
            .setNanos(Math.floorMod(epochMillis, 1000L).toInt() * 1_000_000)
            .build()

    /**
     * Sub-millisecond nanos are dropped, so a value built by timestamp converts back exactly.
     */
    fun timestampMillis(timestamp: Timestamp): Long = timestamp.seconds * 1000L + timestamp.nanos / 1_000_000

    fun successOperation(message: String): OperationOutcome =
        OperationOutcome.newBuilder().setSuccess(true).setMessage(message).build()

    fun successResult(): OperationOutcome = OperationOutcome.newBuilder().setSuccess(true).build()

    fun page(page: Int, pageSize: Int, total: Long, hasMore: Boolean): PageInfo =
        PageInfo.newBuilder().setPage(page).setPageSize(pageSize).setTotal(total).setHasMore(hasMore).build()

    fun offsetPage(offset: Long, pageSize: Int, hasMore: Boolean): PageInfo =
        PageInfo.newBuilder().setOffset(offset).setPageSize(pageSize).setHasMore(hasMore).build()

    fun snapshot(key: String): EventMeta = EventMeta.newBuilder().setKey(key).build()
}
