/*
 * Coroutine context element that carries a ContinuationInterceptor. Its key is the companion Key,
 * so adding one to a context replaces any TransactionElement already there instead of stacking a
 * second.
 */
package androidx.room

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

/**
 * Carries an interceptor that execute prefers over the database dispatchers.
 */
internal class TransactionElement(
        internal val transactionDispatcher: ContinuationInterceptor
) : CoroutineContext.Element {
    /**
     * Companion is the key, so coroutineContext[TransactionElement] finds this element.
     */
    companion object Key : CoroutineContext.Key<TransactionElement>

    override val key: CoroutineContext.Key<*>
        get() = Key
}
