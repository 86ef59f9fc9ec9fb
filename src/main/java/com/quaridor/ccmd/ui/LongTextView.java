package com.quaridor.ccmd.ui;

import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.actiondata.JsonData;
import app.crypto.LinkSpanner;
import app.crypto.UnderlineSpan;
import app.markup.MarkupRegistry;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Text element for long texts. Texts longer than 500 characters are processed by a background thread; meanwhile the first part (up to 500 characters, cut at the last space) is shown with
 * animated dots until the background thread has finished processing the text. <br>
 * Basic functionality: A. Creates TextView inside a layout as top view and sets its values according to appdata.
 */
public class LongTextView extends UiComponent {

	protected int gravityH;
	protected int gravityV;
	protected boolean markupEnabled;
	protected boolean underlined;

	public LongTextView(JsonData data, UiComponent parent) {
		super(data, parent);
		readAlignment();
	}

	/**
	 * With markup on, the passed spannable is discarded and a new one is parsed from rawText, so
	 * markup must run before links and underline are added.
	 */
	private SpannableString applyMarkup(SpannableString text, String rawText) {
		return markupEnabled ? MarkupRegistry.Parser.toSpannable(rawText, this) : text;
	}

	private SpannableString applyLinks(SpannableString text) {
		return style != null ? LinkSpanner.addLinks(text, style) : text;
	}

	/**
	 * Mutates the given spannable in place, underlining the whole text in the text style's color.
	 */
	private SpannableString applyUnderline(SpannableString text) {
		if (underlined) {
			text.setSpan(new UnderlineSpan(textColor.getColor()), 0, text.length(), 0);
		}
		return text;
	}

	private String formatText(String rawText) {
		return format != null ? format.format(rawText) : rawText;
	}

	/**
	 * Runs from the constructor, so gravity is set before createView uses it; alignments default
	 * to "MIN" when absent.
	 */
	private void readAlignment() {
		JsonData data = getOriginalData();
		String hAlignmentName = data.getString("textAlignH", "MIN");
		gravityH = parseAlignH(hAlignmentName);
		data = getOriginalData();
		String vAlignmentName = data.getString("textAlignV", "MIN");
		gravityV = parseAlignV(vAlignmentName);
		data = getOriginalData();
		underlined = data.getBoolean("underline");
	}

	/**
	 * The flag is set first so an animator frame that is already running stops re-posting itself;
	 * removeCallbacks drops the frame still waiting.
	 */
	private void applyOnUi(final AtomicBoolean finishedFlag, final AtomicReference<Runnable> endRunnable, final Handler handler, final TextView leftover, final SpannableString text) {
		finishedFlag.set(true);
		if (endRunnable.get() != null) {
			handler.removeCallbacks(endRunnable.get());
		}
		if (leftover != null) {
			leftover.setMovementMethod(LinkMovementMethod.getInstance());
			leftover.setText(text);
			leftover.setGravity(gravityH | gravityV);
		}
	}

	/**
	 * Runs on a background thread and only for texts longer than 500 characters, so subSequence(0,
	 * 500) cannot go out of range.
	 */
	private void loadLongText(final String rawText, final AtomicReference<Runnable> endRunnable, final AtomicBoolean finishedFlag, final TextView leftover, final Handler handler) {
		SpannableString completeText = new SpannableString(rawText);
		CharSequence text = completeText.subSequence(0, 500);
		String sub = text.toString();
		// Cut at the last space within the first 500 characters; e.g. a space at index 480 gives a
		// 480-character preview. With no space the full 500 are kept, and a space only at index 0
		// gives an empty preview.
		int end = sub.lastIndexOf(" ");
		if (!sub.contains(" ")) {
			end = sub.length();
		}
		SpannableString smallText = new SpannableString(sub.substring(0, end));
		Runnable mover = new EllipsisAnimator(this, finishedFlag, smallText, leftover, handler);
		// Stored before posting so applyOnUi can remove it; if processing ends within the first
		// second, no dots are ever shown.
		endRunnable.set(mover);
		handler.postDelayed(mover, 1000);

		SpannableString colored = applyMarkup(completeText, rawText);
		colored = applyLinks(colored);
		colored = applyUnderline(colored);
		SpannableString coloredFinal = colored;
		// Always reached after endRunnable is set on this thread, so applyOnUi always sees the
		// animator.
		getActivity().runOnUiThread(() -> applyOnUi(finishedFlag, endRunnable, handler, leftover, coloredFinal));
	}

	private void applyText(TextView view, SpannableString spannable) {
		if (view != null) {
			view.setMovementMethod(LinkMovementMethod.getInstance());
			view.setText(spannable);
			view.setGravity(gravityH | gravityV);
		}
	}

	/**
	 * Creates a layout holding the TextView and sets its values according to appdata.
	 * 
	 * @param act - activity of the component
	 * @param data - appdata to get text
	 * 
	 * @return the layout holding the TextView
	 */
	@Override
	public View createView(CcmdActivity act, JsonData data) {
		setActivity(act);
		final PercentLinearLayout PercentLinearLayout = new PercentLinearLayout(getActivity(), null);
		PercentLinearLayout.PercentLayoutParams mParams = new PercentLinearLayout.PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		PercentLinearLayout.setLayoutParams(mParams);
		PercentLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

		TextView textView = new TextView(act);
		PercentLinearLayout.PercentLayoutParams mParamsTV = new PercentLinearLayout.PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		textView.setLayoutParams(mParamsTV);
		textView.setGravity(gravityH | gravityV);
		PercentLinearLayout.addView(textView);
		// updateContent reads the TextView through viewWrapper, so it is assigned before pushData.
		viewWrapper = new ViewWrapper(PercentLinearLayout, this);
		pushData(data);

		return viewWrapper.getView();
	}

	/**
	 * Sets text of TextView: if string length <= 500 than sets text immediately, otherwise processes it on a background thread and shows the shortened text with animated dots meanwhile.
	 * 
	 * @param rawText - string to be displayed on TextView.
	 * @param leftover - TextView to show the text in; nothing is shown if null.
	 */
	public void setTextContent(final String rawText, final TextView leftover) {
		// The formatter runs before the length check, so the 500-character limit counts formatted
		// text. A null result shows nothing; exactly 500 characters still take the immediate path.
		String finalText = rawText;
		if (format != null) {
			finalText = formatText(rawText);
		}
		if (finalText != null) {
			if (finalText.length() > 500) {
				final CcmdActivity act = getActivity();
				final Handler handler = act.getUiHandler();
				final AtomicBoolean finishedFlag = new AtomicBoolean(false);
				final AtomicReference<Runnable> endRunnable = new AtomicReference<>();
				final String longText = finalText;
				new Thread(() -> loadLongText(longText, endRunnable, finishedFlag, leftover, handler)).start();
			} else {
				SpannableString text = new SpannableString(finalText);
				text = applyMarkup(text, finalText);
				text = applyLinks(text);
				text = applyUnderline(text);
				final SpannableString coloredFinal = text;

				final CcmdActivity activity = getActivity();
				activity.runOnUiThread(() -> applyText(leftover, coloredFinal));
			}
		}
	}

	/**
	 * Checks the text for markup. With markup the text is set after the view has been measured and its size stored, otherwise it is set directly.
	 */
	@Override
	public void refreshText() {
		final TextView leftover = (TextView) ((PercentLinearLayout) viewWrapper.getView()).getChildAt(0);
		markupEnabled = MarkupRegistry.Parser.hasMarkup(text);
		// With markup, the text waits until the view is measured, so its size is stored before the
		// text is set.
		if (markupEnabled) {
			leftover.getViewTreeObserver().addOnPreDrawListener(new PreDrawMeasurer(this, leftover));
		} else {
			setTextContent(text, leftover);
		}
	}

	@Override
	protected void applyTextSize(int textSizeDp, View view, CcmdActivity activity) {
		// Text size and typeface go to the TextView inside the layout; other view types are
		// ignored.
		if (view instanceof PercentLinearLayout) {
			super.applyTextSize(textSizeDp, ((PercentLinearLayout) view).getChildAt(0), activity);
		} else if (view instanceof TextView) {
			super.applyTextSize(textSizeDp, view, activity);
		}
	}

	@Override
	protected void applyTypeface(final View view, final CcmdActivity activity) {
		if (view instanceof PercentLinearLayout) {
			super.applyTypeface(((PercentLinearLayout) view).getChildAt(0), activity);
		} else if (view instanceof TextView) {
			super.applyTypeface(view, activity);
		}
	}
}
