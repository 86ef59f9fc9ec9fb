/*
 * On the text view's first pre-draw, records its measured height and width in the owner's data,
 * then hands it the owner's text.
 */
package com.quaridor.ccmd.ui;

import android.view.ViewTreeObserver;
import android.widget.TextView;

/**
 * Stores the measured size of the text view once, then sets its text.
 */
class PreDrawMeasurer implements ViewTreeObserver.OnPreDrawListener {
	final TextView textView;
	final LongTextView owner;

	PreDrawMeasurer(LongTextView owner, TextView textView) {
		this.owner = owner;
		this.textView = textView;
	}

	@Override
	public boolean onPreDraw() {
		// Removing the listener first stores the sizes and sets the text only once.
		textView.getViewTreeObserver().removeOnPreDrawListener(this);
		owner.setDataValue("height", String.valueOf(textView.getMeasuredHeight()));
		owner.setDataValue("width", String.valueOf(textView.getMeasuredWidth()));

		owner.setTextContent(owner.text, textView);
		return true;
	}
}
