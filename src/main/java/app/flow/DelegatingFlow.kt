package app.flow

import app.store.Flow
import k9.b_2

class DelegatingFlow(private val delegate: Flow) : Flow {
    override val scope: b_2 get() = delegate.scope

    override suspend fun collect(block: suspend CollectSession.() -> CollectSession): CollectSession {
        return delegate.collect {
            val session = block()
            (session as MutableCollectSession).finish()
            session
        }
    }
}
