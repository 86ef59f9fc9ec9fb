package com.quaridor.ccmd.ui;

import app.actiondata.JsonData;

/**
 * A text input whose text is shown through its format.
 */
public class MaskedTextField extends TextInputField {
    public MaskedTextField(JsonData data, UiComponent parent) {
        super(data, parent);
    }
}
