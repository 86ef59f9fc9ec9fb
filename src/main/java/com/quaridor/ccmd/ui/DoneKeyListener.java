/*
 * Handles the keyboard action key for a text field that has a return-key label but no key actions.
 * It records whether the return key was pressed in the field's "keyPress" data. For "next" it
 * drops focus, and for "done" it also hides the soft keyboard. Returning false lets the platform
 * still run its default handling.
 */
package com.quaridor.ccmd.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class DoneKeyListener implements TextView.OnEditorActionListener {

    final TextInputField owner;
    
    DoneKeyListener(TextInputField nOwner){
        owner = nOwner;
    }
	@Override
	public boolean onEditorAction(TextView v, int actionId,
			KeyEvent event) {
		// A hardware Enter key or the action code parsed from returnKeyText counts as the return
		// key, and any other action stores an empty keyPress.
		if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == owner.imeActionCode) {
			owner.setDataValue("keyPress", owner.returnKeyText);
        } else {
        	owner.setDataValue("keyPress", "");
        }
        switch (actionId) {
            case EditorInfo.IME_ACTION_NEXT:
                owner.editView.clearFocus();
                break;
            case EditorInfo.IME_ACTION_DONE:
                InputMethodManager imm = (InputMethodManager) owner.editView.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(owner.editView.getWindowToken(), 0);
                owner.editView.clearFocus();
                break;
        }
        return false;
	}

}
