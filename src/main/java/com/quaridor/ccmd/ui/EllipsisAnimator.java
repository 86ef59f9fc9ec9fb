/*
 * Redraws a shortened text with one, two, then three trailing dots each second, rescheduling
 * itself on a handler until the shared done flag turns true.
 */
package com.quaridor.ccmd.ui;

import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows the shortened text with one to three trailing dots, changing every second until loading is done.
 */
class EllipsisAnimator implements Runnable {
	/**
	 * Frame counter: runs 1, 2, 3, then resets to 0, so the next run shows one dot again.
	 */
	int step;
	final AtomicBoolean done;
	final SpannableString text;
	final TextView view;
	final LongTextView owner;
	final Handler handler;

	EllipsisAnimator(LongTextView owner, AtomicBoolean done, SpannableString smallText, TextView view, Handler handler) {
		this.owner = owner;
		this.done = done;
		this.text = smallText;
		this.view = view;
		this.handler = handler;
		this.step = 0;
	}

	private void applyFrame(TextView view, StringBuilder leftSb) {
		if (view != null) {
			view.setMovementMethod(LinkMovementMethod.getInstance());
			view.setText(new SpannableString(leftSb.toString()));
			view.setGravity(owner.gravityH | owner.gravityV);
		}
	}

	@Override
	public void run() {
		// Once the flag is set, nothing is drawn and the runnable is not posted again, which ends
		// the loop.
		if (!done.get()) {
			step++;
			StringBuilder leftSb = new StringBuilder(text.toString());
			switch (step) {
				case 1:
					leftSb.append(".");
					break;
				case 2:
					leftSb.append("..");
					break;
				case 3:
					leftSb.append("...");
					break;
			}
			if (step == 3) {
				step = 0;
			}

			CcmdActivity act = owner.getActivity();
			final StringBuilder finalLeftSb = leftSb;
			// The view is changed on the UI thread.
			act.runOnUiThread(() -> applyFrame(view, finalLeftSb));
			handler.postDelayed(this, 1000);
		}
	}
}
