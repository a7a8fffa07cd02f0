package app.stats.dao

import com.pelririx.android.stats.events.IapEvent

/**
 * The queries of IapEventDao_Impl. Each suspends while the query runs.
 */
interface IapDao {
    suspend fun insert(iapEvent: IapEvent)
    suspend fun getAll(): List<IapEvent>
    suspend fun existsByOrderId(orderId: String): Boolean
    suspend fun deleteByOrderId(orderId: String)
}
