package androidx.room

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

/**
 * Carries an interceptor that execute prefers over the database dispatchers.
 */
internal class q(
        private val a: ContinuationInterceptor
) : CoroutineContext.Element {
    /**
     * Companion is the key, so coroutineContext[q] finds this element.
     */
    companion object Key : CoroutineContext.Key<q>

    override val key: CoroutineContext.Key<*>
        get() = Key

    fun b(): ContinuationInterceptor = a
}
