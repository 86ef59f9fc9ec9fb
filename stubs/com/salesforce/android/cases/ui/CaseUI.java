// Stand-in for the Salesforce Embedded Service Cases SDK (a support service that can't be had here).
// uiClient() is ready at once once configured; the case screen itself is CasePublisherActivity.
package com.salesforce.android.cases.ui;

import android.content.Context;

public class CaseUI {
    private static CaseUIConfiguration configuration;

    public static CaseUI with(Context context) {
        return new CaseUI();
    }

    public static CaseUIConfiguration getConfiguration() {
        return configuration;
    }

    public void configure(CaseUIConfiguration value) {
        configuration = value;
    }

    public Async<CaseUI> uiClient() {
        return new Async<>(configuration != null ? this : null);
    }

    public static class Async<T> {
        private final T result;

        Async(T result) {
            this.result = result;
        }

        public interface ResultHandler<T> {
            void handleResult(Async<?> operation, T result);
        }

        public interface ErrorHandler {
            void handleError(Async<?> operation, Throwable error);
        }

        public interface CompletionHandler {
            void handleComplete(Async<?> operation);
        }

        public Async<T> onResult(ResultHandler<T> handler) {
            if (result != null) {
                handler.handleResult(this, result);
            }
            return this;
        }

        public Async<T> onError(ErrorHandler handler) {
            if (result == null) {
                handler.handleError(this, new IllegalStateException("CaseUI is not configured"));
            }
            return this;
        }

        public Async<T> onComplete(CompletionHandler handler) {
            handler.handleComplete(this);
            return this;
        }
    }
}
