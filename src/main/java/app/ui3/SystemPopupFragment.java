/*
 * Shows a plain alert whose title and message come from a JSON string. newInstance keeps the
 * string in the arguments under system_popup_json_view. onCreateDialog parses it, sets the title
 * and message and adds an Ok button that dismisses the dialog. show adds the fragment by tag in
 * its own transaction.
 */
package app.ui3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import app.actiondata.JsonData;

public class SystemPopupFragment extends DialogFragment {

    public static SystemPopupFragment newInstance(String systemPopupJsonView){
        SystemPopupFragment systemPopupFragment = new SystemPopupFragment();
        int parseInt = Integer.parseInt("0");
        Bundle bundle = null;
        int i;
        Bundle bundle1;
        if (parseInt != 0) {
            i = 7;
            systemPopupFragment = null;
            bundle1 = null;
        } else {
            bundle1 = new Bundle();
            i = 6;
        }
        if (i != 0) {
            bundle1.putString("system_popup_json_view", systemPopupJsonView);
            bundle = bundle1;
        }
        // Only the raw string is stored; it is parsed again each time onCreateDialog builds the
        // dialog.
        systemPopupFragment.setArguments(bundle);
        return systemPopupFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        String s = "0";
        int parseInt = Integer.parseInt("0");
        JsonData popupData = null;
        int i;
        String s1;
        JsonData systemPopupJsonView;
        if (parseInt != 0) {
            i = 11;
            s1 = "0";
            builder = null;
            systemPopupJsonView = null;
        } else {
            // Traced: the string is parsed and the title set, i drops to 0, s stays "0" so the
            // message is set and i becomes 10, which adds the Ok button.
            systemPopupJsonView = new JsonData(this.getArguments().getString("system_popup_json_view"));
            s1 = "7";
            i = 2;
        }
        if (i != 0) {
            builder.setTitle(systemPopupJsonView.getString("title"));
            i = 0;
            popupData = systemPopupJsonView;
        } else {
            i += 13;
            s = s1;
        }
        if (Integer.parseInt(s) != 0) {
            i += 12;
        } else {
            builder.setMessage(popupData.getString("message"));
            i += 10;
        }
        if (i != 0) {
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int id) {
                    // Ok is the dialog's only button; dismissing it removes the fragment.
                    SystemPopupFragment.this.dismiss();
                }
            });
        }
        return builder.create();
    }


    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        if (Integer.parseInt("0") != 0) {
            ft = null;
        } else {
            ft.add(this, tag);
        }
        // The commit is asynchronous, so the dialog appears only once the manager runs the
        // transaction.
        ft.commit();
    }
}
