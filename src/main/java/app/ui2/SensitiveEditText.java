/*
 * A text field that, when marked sensitive, turns off long-press selection, double-tap handling,
 * the text action toolbars, the context menu actions, suggestions, and edits that replace a
 * selection. setIsSensitive switches these on or off together. The input filter then decides for
 * each edit whether to keep it, and setTextFromCode raises a flag around setText so code can fill
 * the field past that filter. Pressing back clears focus, and setEnabled switches the background
 * between transparent and a gradient.
 */
package app.ui2;

import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import app.crypto.GradientBuilder;

public class SensitiveEditText extends AppCompatEditText {
    /**
     * Drawable source that setEnabled(true) applies; while it is null, enabling leaves the
     * background alone.
     */
    private GradientBuilder backColorGradient;
    private boolean required;
    private boolean sensitive;
    /**
     * True only while setTextFromCode runs setText, which lets filterInput accept any edit.
     */
    private boolean suppressFilter = false;

    /**
     * onCreateActionMode returns false, so no selection or insertion toolbar appears while this
     * callback is installed.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            return false;
        }

        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }

        public void onDestroyActionMode(ActionMode actionMode) {
        }

        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }
    };

    private final GestureDetector gestureDetector;

    public SensitiveEditText(Context context) {
        super(context);
        this.gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            // Returning true makes handleTouch report the event as handled, so the field's own
            // touch handling never sees the double tap.
            public boolean onDoubleTap(MotionEvent e) {
                if (sensitive) {
                    return true;
                }
                return super.onDoubleTap(e);
            }

            public void onLongPress(MotionEvent e) {
                if (!sensitive) {
                    super.onLongPress(e);
                }
            }
        });
        // When the listener returns true, the EditText skips its own onTouchEvent for that event.
        setOnTouchListener((v, event) -> handleTouch(v, event));
    }

    private boolean handleTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Returning "" drops the edit, and returning null keeps it unchanged. A String source that
     * replaces a non-empty range (dstart != dend) is dropped. A SpannableStringBuilder source is
     * kept only when it is exactly one character longer than dest. suppressFilter, set by
     * setTextFromCode while it sets the text, lets both through.
     */
    private CharSequence filterInput(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (source instanceof String) {

            if (dstart != dend && !suppressFilter)
                return "";

            return null;
        }
        else if (source instanceof SpannableStringBuilder) {

            // Example: with dest "abc" (length 3), a builder source of length 4 is kept and one of
            // length 5 is dropped.
            if (source.length() != dest.length() + 1 && !suppressFilter)
                return "";
            return null;
        }

        // Any other source type passes and also clears suppressFilter.
        suppressFilter = false;
        return null;
    }

    public boolean isSuggestionsEnabled() {
        if (this.sensitive) {
            return false;
        }
        return super.isSuggestionsEnabled();
    }

    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // 4 is KeyEvent.KEYCODE_BACK. Focus is cleared and the default back handling still runs.
        if (keyCode == 4) {
            clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public boolean onTextContextMenuItem(int id) {
        if (this.sensitive) {
            // Reporting the menu id as handled skips the default cut, copy, paste and other text
            // menu actions.
            return true;
        }
        return super.onTextContextMenuItem(id);
    }

    public void setBackColorGradient(GradientBuilder gradient) {
        backColorGradient = gradient;
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled) {
            // Color 0 is fully transparent, so a disabled field shows no background.
            setBackgroundColor(0);
        } else if (enabled && backColorGradient != null) {
            setBackground(backColorGradient.createDrawable());
        }
    }

    public void setIsSensitive(boolean isSensitive)
    {
        this.sensitive = isSensitive;

        // Long clicks, context clicks and selection all take the inverse of the flag.
        setLongClickable(!isSensitive);
        setContextClickable(!isSensitive);
        setTextIsSelectable(!isSensitive);

        if (this.sensitive)
        {
            if (Integer.parseInt("0") == 0)
            {
                setCustomSelectionActionModeCallback(actionModeCallback);
            }
            setCustomInsertionActionModeCallback(actionModeCallback);

            setPrivateImeOptions("disableToolbar=true");

            InputFilter[] filters = new InputFilter[1];
            filters[0] = (source, start, end, dest, dstart, dend) -> filterInput(source, start, end, dest, dstart, dend);

            // setFilters replaces the whole filter array, so any filter set earlier, such as a
            // length limit, is dropped.
            setFilters(filters);
        }
        else
        {
            if (Integer.parseInt("0") == 0)
            {
                setCustomSelectionActionModeCallback(null);
            }
            setCustomInsertionActionModeCallback(null);
            // An empty array removes every filter, including ones set outside this class.
            setFilters(new InputFilter[0]);
        }
    }

    public void setRequire(boolean req) {
        required = req;
    }

    public void setTextFromCode(String value)
    {
        // The flag must be set before setText and cleared after it, so that only this programmatic
        // text skips the filter.
        suppressFilter = true;
        super.setText(value);
        suppressFilter = false;
    }
}
