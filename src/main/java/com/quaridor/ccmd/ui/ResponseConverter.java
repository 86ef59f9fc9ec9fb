package com.quaridor.ccmd.ui;

import android.view.View;

import app.action.DateFormatPicker;
import app.actiondata.JsonData;

/**
 * "DATEPICKER" component: a text field that opens a date dialog for its format and shows the
 * picked date in that format.
 */
public class ResponseConverter extends TextInputField implements DateFormatPicker.DateValueListener {

    public ResponseConverter(JsonData data, UiComponent parent) {
        super(data, parent);
    }

    @Override
    public View createView(CcmdActivity activity, JsonData data) {
        View view = super.createView(activity, data);
        view.setFocusable(false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (format != null) {
                    DateFormatPicker picker = new DateFormatPicker(format, ResponseConverter.this);
                    picker.parseFormattedValue(getTextValue());
                    picker.show(getActivity().getSupportFragmentManager(), getName());
                }
            }
        });
        return view;
    }

    @Override
    public void onFormattedChanged(String formatted) {
        setValue(formatted);
    }
}
