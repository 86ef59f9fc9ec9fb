package app.store

import app.flow.CollectSession
import kotlinx.coroutines.flow.Flow as DataFlow

/**
 * A store of sessions: scope gives its current session, collect replaces it by the block's result.
 */
interface Flow {
    val scope: DataFlow<CollectSession>

    suspend fun collect(block: suspend CollectSession.() -> CollectSession): CollectSession
}
