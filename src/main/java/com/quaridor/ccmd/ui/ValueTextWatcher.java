/*
 * Mirrors edits into the owning field: on each text change it copies the current text into the
 * field's value and its "value" data entry, so data reads see what was typed.
 */
package com.quaridor.ccmd.ui;

import android.text.Editable;
import android.text.TextWatcher;

class ValueTextWatcher implements TextWatcher {

    final TextInputField owner;

    ValueTextWatcher(TextInputField nOwner) {
        owner = nOwner;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        owner.value = s.toString();
        owner.data.putValue("value", owner.value);
    }

    @Override
    public void afterTextChanged(Editable s) {
        
    }

}
