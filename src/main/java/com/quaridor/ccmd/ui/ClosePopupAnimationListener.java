/*
 * Completes an animated popup close once the exit animation ends: clears the popup's content,
 * removes the fragment in the transaction ClosePopupRunnable began, then empties and hides the
 * activity's popup container, matching the non-animated branch of ClosePopupRunnable. The start
 * and repeat callbacks do nothing.
 */
package com.quaridor.ccmd.ui;

import android.view.View;
import android.view.animation.Animation;

import androidx.fragment.app.FragmentTransaction;

import app.ui3.CustomPopupFragment;

class ClosePopupAnimationListener implements Animation.AnimationListener {
	final ClosePopupRunnable runnable;
	final CustomPopupFragment popup;
	final FragmentTransaction transaction;

	ClosePopupAnimationListener(ClosePopupRunnable closePopupRunnable,
			CustomPopupFragment customPopupFragment,
			FragmentTransaction trans) {
		this.runnable = closePopupRunnable;
		this.popup = customPopupFragment;
		this.transaction = trans;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (this.popup.getContent() != null) {
			this.popup.getContent().detachView();
		}
		this.popup.setContent(null);
		this.transaction.remove(this.popup);
		// commitAllowingStateLoss lets the removal go through even after the activity has saved
		// its state, where a plain commit would throw.
		this.transaction.commitAllowingStateLoss();
		this.runnable.owner.binding.popupContainer.removeAllViews();
		this.runnable.owner.binding.popupContainer.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}
}
