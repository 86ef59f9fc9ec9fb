// HandlerContext is internal to kotlinx-coroutines-android
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.dispatch

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerContext
import kotlinx.coroutines.android.HandlerDispatcher

@Volatile
private var choreographer: Choreographer? = null

/**
 * runCatching turns any failure in the reflective lookup or in HandlerContext into null.
 */
val mainDispatch: HandlerDispatcher? = runCatching {
    HandlerContext(createHandler(Looper.getMainLooper(), true))
}.getOrNull()

fun createHandler(looper: Looper, async: Boolean): Handler {
    return if (async) {
        // Reflectively calls the static Handler.createAsync, hence the null receiver.
        Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
            .invoke(null, looper) as Handler
    } else {
        Handler(looper)
    }
}
