// probeCoroutineCreated and the kotlinx.coroutines members used are internal to their libraries
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

abstract class CoroutineUtils {
    companion object {
        /**
         * Calls block(receiver, continuation) and resumes the continuation at once with the
         * block's result or exception, unless the block reports that it suspended.
         */
        fun startCoroutine(block: Function2<Any?, Continuation<Any?>, Any?>, receiver: Any?, completion: Continuation<Any?>) {
            // The debug-probe hook returns the continuation that is resumed from here on.
            var continuation = probeCoroutineCreated(completion)
            var result: Any? = null
            try {
                var completionContext = completion.context
                // Installs the completion context's thread-local elements while the block runs;
                // the finally restores them even when the block throws.
                var updateThreadContext = updateThreadContext(completionContext, null)
                try {
                    result = block.invoke(receiver, continuation)
                } finally {
                    restoreThreadContext(completionContext, updateThreadContext)
                }
            } catch (th: Throwable) {
                // A throw from the block completes the coroutine with that failure instead of
                // escaping to the caller.
                continuation.resumeWith(kotlin.Result.failure(th))
                return
            }
            // COROUTINE_SUSPENDED means the block will resume the continuation itself later, so
            // resuming here would complete it twice.
            if (result !== COROUTINE_SUSPENDED) {
                continuation.resumeWith(kotlin.Result.success(result))
            }
        }

        /**
         * Runs the block in the caller's frame with the scope coroutine as its continuation, then
         * tries to complete the scope with the block's outcome.
         */
        fun invokeAndResume(scope: ScopeCoroutine<Any?>, receiver: Any?, block: Function2<Any?, Continuation<Any?>, Any?>): Any? {
            var result: Any? = try {
                // A throw is wrapped in CompletedExceptionally so makeCompletingOnce records it like any other
                // result.
                block.invoke(receiver, scope)
            } catch (th: Throwable) {
                CompletedExceptionally(th)
            }
            // The scope is completed later through its own resumption.
            if (result === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
            val stateCompleteOnce = scope.makeCompletingOnce(result)
            // Children are still running, so the caller suspends until the scope completes.
            if (stateCompleteOnce === COMPLETING_WAITING_CHILDREN) {
                return COROUTINE_SUSPENDED
            }
            if (stateCompleteOnce is CompletedExceptionally) {
                throw stateCompleteOnce.cause
            } else {
                // Unwraps the internal state box into the plain result value.
                return unboxState(stateCompleteOnce)
            }
        }

        /**
         * Works like invokeAndResume, except that a TimeoutCancellationException raised for this
         * very scope does not replace the block's own outcome.
         */
        fun invokeAndResumeChecked(scope: ScopeCoroutine<Any?>, receiver: Any?, block: Function2<Any?, Continuation<Any?>, Any?>): Any? {
            var result: Any? = try {
                block.invoke(receiver, scope)
            } catch (th: Throwable) {
                CompletedExceptionally(th)
            }
            if (result === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
            val stateCompleteOnce = scope.makeCompletingOnce(result)
            if (stateCompleteOnce === COMPLETING_WAITING_CHILDREN) {
                return COROUTINE_SUSPENDED
            }
            if (stateCompleteOnce is CompletedExceptionally) {
                var cause: Throwable = stateCompleteOnce.cause
                // Only a failure owned by this scope is tolerated; the original result is returned then
                if (cause !is TimeoutCancellationException || cause.coroutine !== scope) {
                    throw cause
                } else if (result is CompletedExceptionally) {
                    throw result.cause
                } else {
                    // Example: the block returned 5 but the scope had already timed out, so
                    // makeCompletingOnce reports the timeout and 5 is returned.
                    return result
                }
            } else {
                return unboxState(stateCompleteOnce)
            }
        }
    }
}
