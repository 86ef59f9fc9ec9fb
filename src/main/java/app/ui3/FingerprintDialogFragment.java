/*
 * Shows a fingerprint prompt that either turns on fingerprint sign-in or uses it to log in.
 * newInstance stores a serialized success action and a mode string. onCreateDialog restores them,
 * builds the dialog and starts a FingerprintAuthCallback that reports back to this fragment
 * through onSuccess and onFailure. In verifyMode a success submits the stored login form as a
 * SubmitLogin action; in acquireMode it enables biometrics, moves the temporary login form to
 * secure storage and closes after one second. dismiss and onCancel both cancel the authenticator.
 */
package app.ui3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import app.actiondata.AppDataStore;
import app.actiondata.JsonData;
import app.crypto.FingerprintAuthCallback;

import com.quaridor.ccmd.ui.CcmdActionHandler;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.outsitenetworks.citgo.R;

public class FingerprintDialogFragment extends DialogFragment
        implements FingerprintAuthCallback.AuthListener {

    /**
     * Parsed in onCreateDialog and left null when the stored string is empty.
     */
    private JsonData successAction;
    /**
     * Created in onCreateDialog, which must run before dismiss or onCancel can cancel it.
     */
    private FingerprintAuthCallback authenticator;
    /**
     * onSuccess acts only on verifyMode or acquireMode; with any other value a success changes
     * nothing.
     */
    private String fingerprintDialogMode;
    /**
     * Null until onCreateDialog runs, so both callbacks check it before writing text.
     */
    private TextView descriptionView;


    public static FingerprintDialogFragment newInstance(JsonData successAction, String fingerprintDialogMode) {
        FingerprintDialogFragment fingerprintAuthFragment = new FingerprintDialogFragment();
        Bundle bundle = new Bundle();
        // A null action is stored as an empty string, which onCreateDialog skips through
        // TextUtils.isEmpty.
        bundle.putString("successAction", successAction != null ? successAction.toString() : "");
        bundle.putString("fingerprintDialogMode", fingerprintDialogMode);
        fingerprintAuthFragment.setArguments(bundle);
        return fingerprintAuthFragment;
    }

    @Override
    public void onFailure() {
        if (this.descriptionView != null) {
            // The dialog stays open and authentication is not cancelled, so the user can try
            // again.
            this.descriptionView.setText("Error!  Try Again!");
        }
    }

    @Override
    public void onSuccess() {
        // verifyMode also needs a success action and stored login form data; without both it falls
        // through to the acquireMode check, which fails, so nothing happens.
        boolean equals = this.fingerprintDialogMode.equals("verifyMode");
        int i = 5;
        int i1 = 8;
        String s = "Internal_Login_FormData";
        int i2 = 0;
        String s1 = "27";
        String s2 = "0";
        CcmdActionHandler ccmdActionHandler = null;
        Handler handler = null;
        // Verify mode: submit the stored login form as a fingerprint login
        if (equals && this.successAction != null && AppDataStore.getInstance().getData("Internal_Login_FormData") != null) {
            JsonData jsonData = this.successAction;
            String target;
            String s3;
            if (Integer.parseInt("0") != 0) {
                i = 14;
                s3 = "0";
                target = null;
            } else {
                target = jsonData.getString("target");
                s3 = "27";
            }

            StringBuilder builder;
            if (i != 0) {
                builder = new StringBuilder();
                i = 0;
                s3 = "0";
            } else {
                i += 10;
                target = null;
                builder = null;
            }

            if (Integer.parseInt(s3) != 0) {
                i += 4;
                s1 = s3;
            } else {
                // The login JSON is assembled around the target. For target "home" it becomes
                // {"SubmitLogin":{"isFingerprintLogin":"true","target":"home","postParams":{"partnerAttributes":"${SettingsData.partnerAttributes}"}}},
                // with the placeholder kept as literal text.
                builder.append("{\"SubmitLogin\":{\"isFingerprintLogin\":\"true\",\"target\":\"");
                i += 8;
            }

            String s4;
            if (i != 0) {
                builder.append(target);
                s4 = "\",\"postParams\":{\"partnerAttributes\":\"${SettingsData.partnerAttributes}\"}}}";
            } else {
                i2 = i + 6;
                s2 = s1;
                s4 = null;
            }

            String loginJson;
            if (Integer.parseInt(s2) != 0) {
                i2 += 10;
                loginJson = null;
            } else {
                // Here s2 is still "0", so the string is built and i2 becomes 12. The next
                // statement then builds a CcmdActionHandler from loginJson and runs it with the
                // stored login form.
                loginJson = builder.append(s4).toString();
                i2 += 12;
            }

            (i2 != 0 ? new CcmdActionHandler(null, new JsonData(loginJson), (CcmdActivity) this.getActivity(), null) : ccmdActionHandler)
                    .executeAction(AppDataStore.getInstance().getData("Internal_Login_FormData"));
            // Verify mode closes at once; acquire mode closes only after its delay.
            this.dismiss();

        } else if (this.fingerprintDialogMode.equals("acquireMode")) {
            // Acquire mode: enable biometrics and move the temporary login data to secure storage
            if (this.descriptionView != null) {
                if (Integer.parseInt("0") == 0) {
                    // Success text replaces the prompt while the dialog waits to close.
                    this.descriptionView.setText("Success !");
                }
                this.descriptionView.setTextColor(-16744448);
            }

            AppDataStore dataStore = AppDataStore.getInstance();
            String s3;
            if (Integer.parseInt("0") != 0) {
                s3 = "0";
            } else {
                // The flag is set before the login form is copied, so biometrics are enabled even
                // if the copy finds no temporary data.
                dataStore.putSystemDataBoolean("biometricAuthenticationEnabled", true);
                i1 = 14;
                s3 = "27";
            }

            AppDataStore dataStore1;
            if (i1 != 0) {
                dataStore1 = AppDataStore.getInstance();
                i1 = 0;
                s3 = "0";
            } else {
                i1 += 6;
                dataStore1 = null;
                s = null;
            }

            AppDataStore dataStore2;
            String s4;
            if (Integer.parseInt(s3) != 0) {
                i1 += 5;
                dataStore2 = null;
                s4 = null;
            } else {
                dataStore2 = AppDataStore.getInstance();
                i1 += 3;
                s3 = "27";
                s4 = "Internal_Login_FormData_TEMP";
            }

            String s5 = "secure";
            JsonData loginData;
            String s6;
            if (i1 != 0) {
                // The trace sets s4 to Internal_Login_FormData_TEMP, so this reads the temporary
                // login form.
                loginData = dataStore2.getData(s4);
                i1 = 0;
                s3 = "0";
                s6 = "secure";
            } else {
                i1 += 12;
                loginData = null;
                s6 = null;
            }

            if (Integer.parseInt(s3) != 0) {
                i1 += 11;
                s1 = s3;
            } else {
                // s is still Internal_Login_FormData and s6 is "secure", so the temporary form is
                // written to the permanent key in secure storage.
                dataStore1.putData(s, loginData, s6);
                dataStore1 = AppDataStore.getInstance();
                i1 += 12;
                s = "Internal_Login_FormData_TEMP";
            }

            if (i1 == 0) {
                i2 = i1 + 13;
                s2 = s1;
                s5 = null;
            }

            Fragment fragment;
            if (Integer.parseInt(s2) != 0) {
                i2 += 9;
                fragment = null;
            } else {
                // The temporary entry is cleared by writing null under
                // Internal_Login_FormData_TEMP. This must follow the copy above, or the form would
                // be lost.
                dataStore1.putData(s, null, s5);
                i2 += 15;
                fragment = this;
            }

            (i2 != 0 ? ((CcmdActivity) fragment.getActivity()).getUiHandler() : handler).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Posted to the activity's UI handler with a 1000 ms delay, so the Success
                    // text stays visible briefly before dismiss cancels the authenticator.
                    FingerprintDialogFragment.this.dismiss();
                }
            }, 1000L);
        }
    }

    @Override
    public void dismiss() {
        // The authenticator is cancelled before the superclass removes the dialog.
        this.authenticator.cancel();
        super.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The authenticator is cancelled before the superclass handles the cancel.
        this.authenticator.cancel();
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        String s = "0";
        int parseInt = Integer.parseInt("0");
        String s1 = "10";
        Dialog dialog = null;
        String s2;
        int i;
        View v;
        if (parseInt != 0) {
            s2 = "0";
            i = 8;
            v = null;
        }
        else {
            // Inflated with a null parent; the view gets its parent only through builder.setView
            // below.
            v = activity.getLayoutInflater().inflate(R.layout.fingerprint_content, null);
            i = 11;
            s2 = "10";
        }

        View textView;
        FingerprintDialogFragment fingerprintDialogFragment;
        if (i != 0) {
            textView = v.findViewById(R.id.fingerprint_description);
            fingerprintDialogFragment = this;
            s2 = "0";
        }
        else {
            v = null;
            textView = null;
            fingerprintDialogFragment = null;
        }

        if (Integer.parseInt(s2) == 0) {
            // The trace keeps s2 at "0", so the description TextView is stored for the success and
            // failure callbacks.
            fingerprintDialogFragment.descriptionView = (TextView) textView;
            fingerprintDialogFragment = this;
        }

        if (!TextUtils.isEmpty(fingerprintDialogFragment.getArguments().getString("successAction"))) {
            // An empty stored string leaves successAction null, which blocks the verifyMode login
            // in onSuccess.
            this.successAction = new JsonData(this.getArguments().getString("successAction"));
        }

        int parseInt1 = Integer.parseInt("0");
        int i1 = 7;
        String s3;
        BaseBundle bundle;
        String s4;
        int i2;
        if (parseInt1 != 0) {
            s3 = "0";
            bundle = null;
            s4 = null;
            i2 = 7;
        } else {
            bundle = this.getArguments();
            s4 = "fingerprintDialogMode";
            i2 = 2;
            s3 = "10";
        }

        AlertDialog.Builder builder;
        if (i2 != 0) {
            this.fingerprintDialogMode = bundle.getString(s4);
            builder = new AlertDialog.Builder(this.getActivity());
            s3 = "0";
        } else {
            builder = null;
        }

        String mode;
        if (Integer.parseInt(s3) != 0) {
            builder = null;
            mode = null;
        } else {
            mode = this.fingerprintDialogMode;
        }

        // Only acquireMode gets the enable title; verifyMode and any other mode are titled Sign
        // in.
        if (mode.equals("acquireMode")) {
            builder.setTitle("Enable Fingerprint Sign in");
        } else {
            builder.setTitle("Sign in");
        }

        builder.setView(v);
        String s5;
        FingerprintAuthCallback fingerprintAuthCallback;
        FingerprintDialogFragment fingerprintDialogFragment1;
        if (Integer.parseInt("0") != 0) {
            s5 = "0";
            fingerprintAuthCallback = null;
            fingerprintDialogFragment1 = null;
            i1 = 5;
        } else {
            // This fragment is the listener, so authentication results come back to onSuccess and
            // onFailure.
            fingerprintAuthCallback = new FingerprintAuthCallback(this);
            fingerprintDialogFragment1 = this;
            s5 = "10";
        }

        FingerprintAuthCallback authenticator;
        int i3;
        if (i1 != 0) {
            fingerprintDialogFragment1.authenticator = fingerprintAuthCallback;
            authenticator = this.authenticator;
            s5 = "0";
            i3 = 0;
        } else {
            i3 = i1 + 8;
            authenticator = null;
        }

        Context context;
        String serviceName;
        if (Integer.parseInt(s5) != 0) {
            i3 += 6;
            context = null;
            serviceName = null;
            s1 = s5;
        } else {
            context = this.getActivity();
            i3 += 12;
            serviceName = "fingerprint";
        }

        FingerprintManager fingerprintManager;
        int i4;
        if (i3 != 0) {
            // The platform fingerprint service is fetched by the name "fingerprint", the value
            // Context.FINGERPRINT_SERVICE holds.
            fingerprintManager = (FingerprintManager) context.getSystemService(serviceName);
            i4 = 0;
        } else {
            i4 = i3 + 11;
            s = s1;
            fingerprintManager = null;
        }

        if (Integer.parseInt(s) != 0) {
            i4 += 5;
        } else {
            // authenticate is called here, before the dialog is created or shown.
            authenticator.authenticate(fingerprintManager);
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel goes through the overridden dismiss, so the authenticator is
                    // cancelled too.
                    FingerprintDialogFragment.this.dismiss();
                }
            });
            i4 += 9;
        }

        if (i4 != 0) {
            dialog = builder.create();
        }
        // Touches outside the dialog do not cancel it. The Cancel button and the success paths
        // close it through dismiss().
        // Back cancels it through onCancel, which also cancels the authenticator.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }


    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        if (Integer.parseInt("0") != 0) {
            fragmentTransaction = null;
        } else {
            // Adds this fragment by tag with no container view; commit is asynchronous, so the
            // dialog appears once the manager runs the transaction.
            fragmentTransaction.add(this, tag);
        }
        fragmentTransaction.commit();
    }
}
