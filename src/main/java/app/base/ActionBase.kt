package app.base

import app.rewards.ActionHandler

/** An action handler for one stored card, read through the given data keys. */
open class ActionBase : ActionHandler() {
    var cardNumberKey = ""
    var cardTypeKey = ""
    var enrollmentStatusKey = ""

    val cardNumber: String
        get() = getValue(cardNumberKey)
    val cardType: String
        get() = getValue(cardTypeKey)
    val cardStatus: String
        get() = getValue(enrollmentStatusKey)
}
