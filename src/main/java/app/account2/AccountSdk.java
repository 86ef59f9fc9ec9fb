package app.account2;

import android.content.Context;

/** Holds the application context for the account parts. */
public class AccountSdk {
    public static final AccountSdk instance = new AccountSdk();

    private Context context;

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
