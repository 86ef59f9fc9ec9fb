package app.flow

/**
 * A read-only session of a store.
 */
interface CollectSession {
    fun toMutable(): MutableCollectSession
}
