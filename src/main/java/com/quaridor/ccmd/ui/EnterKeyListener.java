/*
 * Records which key was pressed in the field's "keyPress" data, then dispatches the field's
 * KEYPRESS actions; createView uses this listener when the field has key actions. It does nothing
 * until a view wrapper exists, because the dispatch needs the wrapped view.
 */
package com.quaridor.ccmd.ui;

import android.view.KeyEvent;
import android.widget.TextView;
import app.action.ActionDispatcher;

class EnterKeyListener implements TextView.OnEditorActionListener {

    final TextInputField owner;
    
    EnterKeyListener( TextInputField nOwner ){
        owner = nOwner;
    }
	@Override
	public boolean onEditorAction(TextView v, int actionId,
			KeyEvent event) {
		if(owner.viewWrapper==null)
			return false;
		if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == owner.imeActionCode) {
			owner.setDataValue("keyPress", owner.returnKeyText);
        } else {
        	owner.setDataValue("keyPress", "");
        }
		ActionDispatcher.runAction(owner, "KEYPRESS", owner.getActivity(), owner.viewWrapper.getView());
		return false;
	}

}
