package app.stats.dao

import com.pelririx.android.stats.events.SubEvent

/**
 * The queries of SubEventDao_Impl. Each suspends while the query runs.
 */
interface SubEventDao {
    suspend fun insert(subEvent: SubEvent)
    suspend fun getByOrderId(orderId: String): SubEvent?
    suspend fun existsByOrderId(orderId: String): Boolean
    suspend fun getAll(): List<SubEvent>
    suspend fun updateRenewCount(orderId: String, renewCount: Int)
    suspend fun deleteByOrderId(orderId: String)
}
