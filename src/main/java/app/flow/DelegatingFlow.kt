/*
 * Wraps another Flow, forwarding scope unchanged and calling finish on each session the collect
 * block returns before passing it back.
 */
package app.flow

import app.store.Flow
import kotlinx.coroutines.flow.Flow as DataFlow

class DelegatingFlow(private val delegate: Flow) : Flow {
    override val scope: DataFlow<CollectSession> get() = delegate.scope

    override suspend fun collect(block: suspend CollectSession.() -> CollectSession): CollectSession {
        return delegate.collect {
            val session = block()
            (session as MutableCollectSession).finish()
            session
        }
    }
}
