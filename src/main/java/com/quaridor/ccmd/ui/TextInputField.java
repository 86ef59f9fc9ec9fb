/*
 * Single-line text input component configured from JSON data. The constructor reads placeholder,
 * alignment, sensitivity and return-key settings; createView builds a SensitiveEditText and wires
 * its listeners; refreshText then pushes component state onto the view. Typed text flows back
 * through ValueTextWatcher into value and data. Focus changes save the text as a static value
 * keyed by root name, instanceTag and field name, and run focus, lost-focus and change actions
 * through ActionDispatcher. An optional format picks the keyboard type, validates on focus loss
 * and reformats alpha input.
 */
package com.quaridor.ccmd.ui;

import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import app.action.ActionDispatcher;
import app.action.UiUtils;
import app.actiondata.JsonData;
import app.crypto.FieldFormat;
import app.ui2.SensitiveEditText;

public class TextInputField extends UiComponent {

    protected String placeholder;
    protected int viewId;
    /**
     * Label for the keyboard action key, stored as keyPress when that key fires; it stays null
     * when the data has no returnKeyText, which createView treats as no label.
     */
    String returnKeyText;
    /**
     * Code the key listeners compare against to recognise the return key; IME_ACTION_NEXT when no
     * label is given.
     */
    int imeActionCode;
    private boolean sensitive;
    /**
     * Set only by restorePreviousState; while true, updateValue and the alpha formatting in
     * refreshText are skipped.
     */
    private boolean withPreviousState;
    protected int horizontalAlign;
    protected int verticalAlign;

    /**
     * Same view that viewWrapper holds; null until createView runs.
     */
    protected SensitiveEditText editView;

    // Attached only while focused, and only when change actions or alpha formatting apply
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            reformatText(editable.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    /**
     * Properties are read here, before any view exists; createView and refreshText apply them
     * later.
     */
    TextInputField(JsonData originalData, UiComponent parent) {
        super(originalData, parent);
        applyProperties(originalData);
    }
    /**
     * Maps a label case-insensitively, so "Send" gives IME_ACTION_SEND, while an unknown label
     * such as "Continue" falls back to IME_ACTION_NEXT. This mapping must agree with
     * applyImeAction, so the code the keyboard reports matches imeActionCode.
     */
    private int parseImeAction(String value) {
        switch (value.toLowerCase()) {
            case "done":
                return EditorInfo.IME_ACTION_DONE;
            case "go":
                return EditorInfo.IME_ACTION_GO;
            case "search":
                return EditorInfo.IME_ACTION_SEARCH;
            case "send":
                return EditorInfo.IME_ACTION_SEND;
            default:
                return EditorInfo.IME_ACTION_NEXT;
        }
    }

    /**
     * Only the string "true", in any case, enables restoring. The saved text under root name,
     * instanceTag and field name then replaces value and goes to the view through setValue, which
     * also runs reformatText.
     */
    private void restorePreviousState(JsonData nJsonData) {
        if (nJsonData != null && nJsonData.hasKey("withPreviousState")
                && nJsonData.getString("withPreviousState").equalsIgnoreCase("true")) {

            withPreviousState = true;
            value = UiComponent.getStaticString(getRoot().getName(),
                    instanceTag, getName());
            setValue(value);

        }
        else
            withPreviousState = false;
    }

    /**
     * The text is saved before LOST_FOCUS actions run, so those actions can read the stored value;
     * the actions also need a live view.
     */
    private void handleLostFocus() {
        UiComponent.putStaticValue(getRoot().getName(), instanceTag,
                getName(), ((TextInputField) this).getTextValue());

        if (lostFocusActions.size() > 0 && viewWrapper != null
                && viewWrapper.getView() != null) {
            // Run the action with the activity reference
            ActionDispatcher.runAction(this, "LOST_FOCUS", getActivity(), viewWrapper.getView());
        }
    }
    private void handleGainFocus() {
        UiComponent.putStaticValue(getRoot().getName(), instanceTag,
                getName(), getTextValue());

        if (focusActions.size() > 0 && viewWrapper != null && viewWrapper.getView() != null) {
            ActionDispatcher.runAction(this, "ON_FOCUS", getActivity(), viewWrapper.getView());
        }
    }

    /**
     * Called by the focus-time textWatcher and by setValue. CHANGE actions run first, then alpha
     * formatting; after a rewrite, the cursor is placed after the formatted text.
     */
    private void reformatText(String text) {
        if (changeActions.size() > 0 && viewWrapper != null)
            ActionDispatcher.runAction(this, "CHANGE", getActivity(), viewWrapper.getView());

        if (isAlphaFormat() && viewWrapper != null && format != null) {
            SensitiveEditText mView = (SensitiveEditText) viewWrapper.getView();
            String formatted = format.reformat(text);
            // Text is only written back when formatting changes it, so a stable
            // result is not rewritten on every change the watcher reports.
            if (!formatted.equals(text)) {
                mView.setTextFromCode(formatted);
                mView.setSelection(formatted.length());
            }
        }
    }
    /**
     * Alignment keys default to "MIN" before parseAlignH and parseAlignV; createView ORs the two
     * results into one gravity.
     */
    private void applyProperties(JsonData originalData) {

        placeholder = originalData.getString("placeHolder");

        horizontalAlign = parseAlignH(
                getOriginalData().getString("textAlignH", "MIN"));
        verticalAlign = parseAlignV(
                getOriginalData().getString("textAlignV", "MIN"));

        sensitive = originalData.getBoolean("sensitive");

        if(originalData.hasKey("returnKeyText")) {
            returnKeyText = originalData.getString("returnKeyText");

            imeActionCode = parseImeAction(returnKeyText);

        } else {
            imeActionCode = EditorInfo.IME_ACTION_NEXT;

        }
    }

    /**
     * Sets both the key's label and its action code. Any label other than done, go, search or send
     * keeps its text but acts as next.
     */
    private void applyImeAction(String value) {
        switch (value.toLowerCase()) {
            case "done":
                editView.setImeActionLabel(value, EditorInfo.IME_ACTION_DONE);
                editView.setImeOptions(EditorInfo.IME_ACTION_DONE);
                break;
            case "go":
                editView.setImeActionLabel(value, EditorInfo.IME_ACTION_GO);
                editView.setImeOptions(EditorInfo.IME_ACTION_GO);
                break;
            case "search":
                editView.setImeActionLabel(value, EditorInfo.IME_ACTION_SEARCH);
                editView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                break;
            case "send":
                editView.setImeActionLabel(value, EditorInfo.IME_ACTION_SEND);
                editView.setImeOptions(EditorInfo.IME_ACTION_SEND);
                break;
            default:
                editView.setImeActionLabel(value, EditorInfo.IME_ACTION_NEXT);
                editView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                break;
        }
    }

    /**
     * NUMBER and ZIP both get a numeric keyboard, and unknown types get plain text. PASSWORD also
     * masks the characters with the password transformation.
     */
    private void applyInputType(EditText editText) {
        if (null == format)
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        else {
            String type = format.getType();
            switch (type) {
                case "EMAIL":
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    break;
                case "NUMBER":
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    break;
                case "ZIP":
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    break;
                case "PHONE":
                    editText.setInputType(InputType.TYPE_CLASS_PHONE);
                    break;
                case "PASSWORD":
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    break;
                default:
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
            }
        }
    }

    //Overloading base class function to support the "value" key in the data.
    @Override
    boolean hasDataKey(String key) {
        if ("value".equalsIgnoreCase(key)) {
            return true;
        }
        else
            return super.hasDataKey(key);
    }

    public String getTextValue() {
        if (viewWrapper == null) {
            return "";
        }
        SensitiveEditText inputFieldView = (SensitiveEditText) viewWrapper.getView();
        if (inputFieldView != null) {
            return String.valueOf(inputFieldView.getText());
        }
        return "";
    }

    @Override
    public View createView(CcmdActivity activity, JsonData nJsonData) {
        setActivity(activity);
        editView = new SensitiveEditText(activity);

        // The wrapper is set first, since setValue and reformatText, reached through
        // restorePreviousState below, return early or skip work without it.
        viewWrapper = new ViewWrapper(editView, this);
        editView.setBackground(null);

        // The generated id lets the focus listener confirm that the event came from this field's
        // view.
        viewId = View.generateViewId();
        editView.setId(viewId);

        editView.setMaxLines(1);
        editView.setFocusable(true);

        editView.setPadding(0, 0, 0, 0);
        editView.setFocusableInTouchMode(true);

        int gravityMixIn = horizontalAlign | verticalAlign;
        editView.setGravity(gravityMixIn);

        // Stays attached for the view's lifetime, unlike textWatcher, which is added on focus and
        // removed on blur.
        editView.addTextChangedListener(new ValueTextWatcher(this));
        
        editView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Formatting and CHANGE actions therefore run only for edits made while focused;
                // text set from code reaches reformatText through setValue instead.
                if (viewId == v.getId() && (changeActions.size() > 0 || isAlphaFormat())) {
                    if(hasFocus)
                        editView.addTextChangedListener(textWatcher);
                    else
                        editView.removeTextChangedListener(textWatcher);
                }
                
                if (hasFocus) {
                    handleGainFocus();
                } else {
                    // Validation runs before the text is saved and LOST_FOCUS actions fire.
                    validateText();
                    handleLostFocus();
                }
            }
        });

        // With key actions, every action key dispatches KEYPRESS, and the key defaults to next.
        // Without key actions, a label alone gets DoneKeyListener, and no label clears the
        // listener.
        if (!keyActions.isEmpty()) {
            if (!TextUtils.isEmpty(returnKeyText))
                applyImeAction(returnKeyText);
            else
                editView.setImeOptions(EditorInfo.IME_ACTION_NEXT);

            editView.setOnEditorActionListener(new EnterKeyListener(this));

        } else {
            if (!TextUtils.isEmpty(returnKeyText)) {
                applyImeAction(returnKeyText);
                editView.setOnEditorActionListener(new DoneKeyListener(this));

            } else
                editView.setOnEditorActionListener(null);

        }

        // restorePreviousState sets withPreviousState before pushData runs, and updateValue
        // consults that flag.
        restorePreviousState(nJsonData);
        pushData(nJsonData);

        return viewWrapper.getView();
    }

    /**
     * True only when a format exists, its type is non-empty and its alpha mode equals Alpha.
     */
    public boolean isAlphaFormat() {
        if (format != null && !TextUtils.isEmpty(format.getType()) && format.getAlphaMode() != null
                && format.getAlphaMode().equals(FieldFormat.Mode.Alpha))
            return true;
        return false;
    }

    public boolean isRequired() {
        return this.required;
    }
    
    @Override
    public void updateValue() {
        if(!withPreviousState)
            super.updateValue();
    }
    
    /**
     * reformatText is called directly because textWatcher may be detached while unfocused; this
     * means CHANGE actions also run for text set from code.
     */
    public void setValue(String nValue) {
        if (viewWrapper == null) {
            return;
        }
        SensitiveEditText inputFieldView = (SensitiveEditText) viewWrapper.getView();
        if (inputFieldView != null) {
            inputFieldView.setTextFromCode(nValue);
            reformatText(nValue);
        }
    }

    /**
     * Returns "" when there is no format. Only "Missing value." (any case) paints the error color.
     * Every other result, including other messages, goes to onStartDraw. Needs createView to
     * have run when a format is set.
     */
    public String validateText () {
        if (null != format) {
            Editable input = editView.getText();
            String errorMsg = format.validateValue(
                    input.toString(), required);

            if(errorMsg!="" && "Missing value.".equalsIgnoreCase(errorMsg)){
                if (UiUtils.getErrorColor() != null) {
                    editView.setBackgroundColor(
                            UiUtils.getErrorColor().getColor());
                }
            }
            else {
                onStartDraw(editView);
            }

            return errorMsg;
        }
        return "";
    }

    @Override
    public void applyValue(JsonData nJsonData) {
        if (viewWrapper != null && viewWrapper.getView() != null) {
            String value = nJsonData.getString("value");
            ((SensitiveEditText) viewWrapper.getView()).setTextFromCode(value);
        }
    }

    @Override
    public String getDataString(String key) {
        if ("value".equalsIgnoreCase(key)) {
            if (viewWrapper != null)
                return ((SensitiveEditText) viewWrapper.getView()).getText().toString();
        }
        return super.getDataString(key);
    }

    @Override
    public void refreshText() {
        if (viewWrapper == null) {
            return;
        }

        // This local variable shadows the field but refers to the same view, taken from
        // viewWrapper.
        SensitiveEditText editView = (SensitiveEditText) viewWrapper.getView();
        // The formatted text is used unless formatValue returns empty, in which case the raw value
        // is shown as is.
        if (isAlphaFormat() && null != format && !withPreviousState) {
            String alphaText = format.formatValue(value);
            if (alphaText.isEmpty())
                editView.setTextFromCode(value);
            else
                editView.setTextFromCode(alphaText);
        } else
            editView.setTextFromCode(value);

        editView.setEnabled(enabled);
        editView.setHint(placeholder);

        editView.setRequire(required);

        editView.setIsSensitive(sensitive);

        editView.setBackColorGradient(backColor);

        applyInputType(editView);
        
        applyBackground(editView);

        // The shown text is saved as the static value, so a later restore with withPreviousState
        // sees it.
        UiComponent.putStaticValue(getRoot().getName(), instanceTag,
                getName(), ((TextInputField) this).getTextValue());

    }

    @Override
    public void clearValue() {
        // Clears the view's text only; no actions are run here.
        if (viewWrapper != null && viewWrapper.getView() != null)
            ((SensitiveEditText) viewWrapper.getView()).setTextFromCode("");
    }
}
