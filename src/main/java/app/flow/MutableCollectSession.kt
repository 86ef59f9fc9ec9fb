package app.flow

/**
 * A session being changed; finish() makes it read-only.
 */
interface MutableCollectSession : CollectSession {
    fun finish()
}
