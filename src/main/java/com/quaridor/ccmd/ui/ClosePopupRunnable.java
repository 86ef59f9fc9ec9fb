/*
 * Closes the popup fragment whose tag is the "target" value in the given JsonData. It hides the
 * keyboard, resolves the target, clears the activity's pending page when that page is the target,
 * then removes the fragment at once or, if the popup's action data names a sourceEffect with an
 * animation resource, after that animation through ClosePopupAnimationListener. ClosePopupEvent is
 * fired whether or not a fragment carries the tag.
 */
package com.quaridor.ccmd.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.FragmentTransaction;

import app.actiondata.JsonData;
import app.ui2.AnimationUtils2;
import app.ui3.CustomPopupFragment;

import com.quaridor.ccmd.data.tools.DataTools;
import com.melvero.common.event.EventManager;

	class ClosePopupRunnable implements Runnable {
		final CcmdActivity owner;
		final JsonData data;

		ClosePopupRunnable(CcmdActivity activity, JsonData jsonData) {
			this.owner = activity;
			this.data = jsonData;
		}

		public void run() {
			CcmdActivity.hideKeyboardNow(this.owner);
			String targetPage = this.data.getString("target");
			// Targets starting with "|~" are references, resolved through DataTools before being
			// used as the fragment tag.
			if (targetPage.startsWith("|~")) {
				targetPage = DataTools.resolveReference(targetPage);
			}
			// The match ignores case, so a pending page "Menu" is cleared by a target "menu".
			if (CcmdActivity.getPendingPage(this.owner).equalsIgnoreCase(
					targetPage)) {
				CcmdActivity.setPendingPage(this.owner, "");
			}
			CustomPopupFragment customPopupFragment = (CustomPopupFragment) this.owner
					.getSupportFragmentManager().findFragmentByTag(targetPage);
			if (customPopupFragment != null) {
				FragmentTransaction transaction = this.owner.getSupportFragmentManager()
						.beginTransaction();
				// With no action data, or a sourceEffect that maps to resource 0, the popup is
				// removed without animation.
				int effectAnimation = customPopupFragment.getActionData() != null ? AnimationUtils2
						.getAnimationResource(customPopupFragment.getActionData().getString(
								"sourceEffect"))
						: 0;
				if (effectAnimation != 0) {
					Animation loadAnimation = AnimationUtils.loadAnimation(
							this.owner, effectAnimation);
					// The transaction is begun here but committed only in the listener's
					// onAnimationEnd, so the fragment stays attached while its view animates out.
					loadAnimation
							.setAnimationListener(new ClosePopupAnimationListener(
									this, customPopupFragment,
									transaction));
					customPopupFragment.getView().startAnimation(
							loadAnimation);
				} else {

					if (customPopupFragment.getContent() != null) {
						customPopupFragment.getContent().detachView();
					}
					customPopupFragment.setContent(null);
					transaction.remove(customPopupFragment);
					transaction.commitAllowingStateLoss();
					this.owner.binding.popupContainer.removeAllViews();
					this.owner.binding.popupContainer.setVisibility(View.GONE);
				}
			}
			EventManager.executeEvent("ClosePopupEvent");
		}
	}
