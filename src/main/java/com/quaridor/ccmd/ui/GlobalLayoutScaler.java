/*
 * One-shot global layout listener that, once the target page is measured, shifts it by a share of
 * its parent's free width through AnimationUtils2.applyOffset with the stored targetWidth, then
 * unregisters itself from the target page's view.
 */
package com.quaridor.ccmd.ui;

import android.view.ViewTreeObserver;

import app.ui2.AnimationUtils2;

class GlobalLayoutScaler implements ViewTreeObserver.OnGlobalLayoutListener {
	final CcmdActionHandler owner;
	final int targetWidth;

	GlobalLayoutScaler(CcmdActionHandler handler, int num) {
		this.owner = handler;
		this.targetWidth = num;
	}

	public void onGlobalLayout() {
		int parentWidth = this.owner.resolveTargetPage().getParent()
				.getMeasuredWidth();
		UiComponent resolveTargetPage = this.owner
				.resolveTargetPage();
		// Share of the free width inside the parent, scaled by the progress
		float measuredWidth = (float) (parentWidth - resolveTargetPage
				.getMeasuredWidth())
				* ((ProgressComponent) this.owner
						.getCurrentPage()).getProgressFraction();
		AnimationUtils2.applyOffset(measuredWidth, this.owner
				.resolveTargetPage(), this.targetWidth);
		this.owner.resolveTargetPage().getViewWrapper().getView().getViewTreeObserver()
				.removeOnGlobalLayoutListener(this);
	}
}
