/*
 * Routes an action from a CcmdActionHandler to the loaded module action handlers and returns the
 * first non-empty answer as JsonData. Both Companion methods pick an activity (the action's own,
 * else the shared CcmdActivity.instance), turn the action's result data and the given data into
 * mutable maps, and offer them to each handler in the order ModuleLoader lists them. route calls
 * executeCommand with a CommandResultCallback, and dispatchApiAction calls executeApiAction with
 * an ApiResultCallback. With no activity, no answering handler, or any exception, an empty
 * JsonData is returned.
 */
package com.quaridor.ccmd.ui;

import android.app.Activity;

import app.actiondata.JsonData;
import app.modules.JsonMapper;
import app.modules.ModuleLoader;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melvero.common.action.IActionHandler;
import com.melvero.common.exception.InvalidActionException;

import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class ActionRouter {

    public static final Companion INSTANCE = new Companion(null);

    public static final class Companion {

        /**
         * Takes a Kotlin DefaultConstructorMarker, ignores it and delegates to the private
         * constructor.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }


        /**
         * Both arguments must be non-null, or checkNotNullParameter throws before the try block,
         * so that case is not reported to Crashlytics.
         */
        public final JsonData route(CcmdActionHandler act, JsonData jsonData) {
            Intrinsics.checkNotNullParameter(act, "action");
            Intrinsics.checkNotNullParameter(jsonData, "resultData");
            try {
                CcmdActivity activity = act.getActivity();
                if (activity == null) {
                    activity = CcmdActivity.instance;

                    // the shared instance is only used if it is a live Activity
                    if (!(activity instanceof Activity)) {
                        activity = null;
                    }
                }
                if (activity != null) {
                    for (Object module : ModuleLoader.Companion.getActionHandlers()) {
                        IActionHandler handler = (IActionHandler) module;
                        // JsonMapper.toMap and toMutableMap run again for each handler, so every
                        // handler gets its own new maps and edits by one handler do not reach the
                        // next.
                        Map<String, Object> executeCommand = handler.executeCommand(MapsKt.toMutableMap(JsonMapper.toMap(act.getResultData())), MapsKt.toMutableMap(JsonMapper.toMap(jsonData)), new CommandResultCallback(act), activity);
                        // An empty map means the handler did not take the action, so the first
                        // handler to answer wins and handler order sets precedence.
                        if (!executeCommand.isEmpty()) {
                            return JsonMapper.fromMap(executeCommand);
                        }
                    }

                }
                return new JsonData();
            } catch (Exception  e) {
                FirebaseCrashlytics.getInstance().recordException(new InvalidActionException(act.toString(), e));
                return new JsonData();
            }

        }

        /**
         * Same as route, but calls executeApiAction and reports through
         * ApiResultCallback.
         */
        public final JsonData dispatchApiAction(CcmdActionHandler act, JsonData jsonData) {

            Intrinsics.checkNotNullParameter(act, "action");
            Intrinsics.checkNotNullParameter(jsonData, "resultData");
            try {
                CcmdActivity activity = act.getActivity();
                if (activity == null) {
                    activity = CcmdActivity.instance;

                    // the shared instance is only used if it is a live Activity
                    if (!(activity instanceof Activity)) {
                        activity = null;
                    }
                }
                if (activity != null) {
                    for (Object module : ModuleLoader.Companion.getActionHandlers()) {
                        IActionHandler handler = (IActionHandler) module;
                        // Follows route step for step, so a change to the activity fallback or the
                        // first-answer rule in one method has to be made in the other as well.
                        Map<String, Object> executeApiAction = handler.executeApiAction(MapsKt.toMutableMap(JsonMapper.toMap(act.getResultData())), MapsKt.toMutableMap(JsonMapper.toMap(jsonData)), new ApiResultCallback(act), activity);
                        if (!executeApiAction.isEmpty()) {
                            return JsonMapper.fromMap(executeApiAction);
                        }
                    }

                }
                return new JsonData();
            } catch (Exception  e) {
                FirebaseCrashlytics.getInstance().recordException(new InvalidActionException(act.toString(), e));
                return new JsonData();
            }

        }
    }
};
