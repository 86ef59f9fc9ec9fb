/*
 * Lets callers modify a mutable copy of each collected session, then returns it.
 */
package app.flow

import app.store.Flow

suspend fun Flow.collectWith(block: suspend MutableCollectSession.() -> Unit): CollectSession {
    val builders = this
    return builders.collect {
        val session = toMutable()
        session.block()
        session
    }
}
