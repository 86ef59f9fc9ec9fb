package com.melvero.common.exception;

/** Reports an action or module call that could not be run. */
public class InvalidActionException extends Exception {
    public InvalidActionException(String message) {
        super(message);
    }

    public InvalidActionException(Throwable cause) {
        super(cause);
    }

    public InvalidActionException(String message, Throwable cause) {
        super(message, cause);
    }
}
