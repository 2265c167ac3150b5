/*
 * Runs a Room callable from a suspend function and picks the thread it runs on. The two extension
 * properties wrap the database's query and transaction executors as coroutine dispatchers, and
 * execute chooses between them unless a transaction is already active.
 */
package androidx.room

import java.util.concurrent.Callable
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

internal val RoomDatabase.queryDispatcher: CoroutineDispatcher
    get() = queryExecutor.asCoroutineDispatcher()

internal val RoomDatabase.transactionDispatcher: CoroutineDispatcher
    get() = transactionExecutor.asCoroutineDispatcher()

class CoroutinesRoom {
    companion object {
        @JvmStatic
        suspend fun <R> execute(db: RoomDatabase, inTransaction: Boolean, callable: Callable<R>): R {
            // If the database is open and already inside a transaction, the callable runs on the
            // current thread with no context switch, so it stays within that transaction.
            return if (db.isOpen() && db.inTransaction()) {
                callable.call()
            } else {
                // Prefer the interceptor carried by the coroutine context, otherwise fall back
                // to the database's transaction or query dispatcher.
                val context = coroutineContext[TransactionElement]?.transactionDispatcher ?: if (inTransaction) {
                    db.transactionDispatcher
                } else {
                    db.queryDispatcher
                }
                return withContext(context) {
                    callable.call()
                }
            }
        }
    }
}
