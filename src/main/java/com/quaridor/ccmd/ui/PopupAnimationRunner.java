/*
 * Shows the activity's loading overlay and starts the outer and inner rotation animations on its
 * progress and spinner views; nothing happens while the binding is null.
 */
package com.quaridor.ccmd.ui;

import android.view.animation.AnimationUtils;

import com.outsitenetworks.citgo.R;

class PopupAnimationRunner implements Runnable {
	final CcmdActivity owner;

	PopupAnimationRunner(CcmdActivity activity) {
		this.owner = activity;
	}

	public void run() {
		if (this.owner.binding != null) {
			// 0 is View.VISIBLE.
			this.owner.binding.loadingOverlay.setVisibility(0);
			this.owner.binding.progressView.startAnimation(AnimationUtils
					.loadAnimation(this.owner, R.anim.progress_rotate_outer));
			this.owner.binding.spinnerView.startAnimation(AnimationUtils.loadAnimation(
					this.owner,
					R.anim.progress_rotate_inner));
		}
	}
}
