/*
 * Runs the payment token flows. Each request method fills "postParams" in the action's load data,
 * runs a named server action through the inherited runAction, and returns that same load data
 * object. Stored token fields are read back through getValue using fixed keys. The
 * transaction-token request needs a user token and a public key to already be available through
 * getValue, and it encrypts the user token with that key before sending.
 */
package app.payment;

import android.util.Base64;

import com.quaridor.ccmd.ui.CcmdActionHandler;
import com.quaridor.ccmd.data.tools.DataTools;

import kotlin.text.StringsKt;

import apiactions.ActionNames;
import app.actiondata.AppDataStore;
import app.actiondata.JsonData;
import app.rewards.ActionHandler;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;

import session.ui.ZipLineDataLoadHelper;

public final class PaymentTokenManager extends ActionHandler {
    /**
     * These are keys for stored values; the ZipLineUserTokenData ones are read through getValue by
     * the getters below.
     */
    private String authTokenKey = "ZipLinePaymentAuthTokenData.Token";
    private String sessionIdKey = "ZipLinePaymentAuthTokenData.SessionID";
    private String keyIdKey = "ZipLineUserTokenData.KeyID";
    private String publicKeyKey = "ZipLineUserTokenData.PublicKey";
    private String publicKeyXmlKey = "ZipLineUserTokenData.PublicKeyXML";
    private String userTokenKey = "ZipLineUserTokenData.UserToken";
    private String tokenExpirationKey = "ZipLineUserTokenData.TokenExpiration";

    // Strips the PEM armour and line breaks, RSA-encrypts the text and returns it Base64-encoded.
    private final String encryptWithPublicKey(String plainText, String publicKeyPEM) {
        try {
            String publicKeyContent = StringsKt.replace(publicKeyPEM, "-----BEGIN PUBLIC KEY-----", "", false);
            publicKeyContent = StringsKt.replace(publicKeyContent, "-----END PUBLIC KEY-----", "", false);
            publicKeyContent = StringsKt.replace(publicKeyContent, "\r", "", false);
            String publicKeyContent2 = StringsKt.replace(publicKeyContent, "\n", "", false);
            // After stripping, the remainder must be Base64 of a DER X.509 SubjectPublicKeyInfo; a
            // bad encoding or key raises an exception that is rethrown unchecked.
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKeyContent2, 2)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // Mode 1 is Cipher.ENCRYPT_MODE.
            cipher.init(1, publicKey);
            Charset charset = StandardCharsets.UTF_8;
            byte[] bytes = plainText.getBytes(charset);
            // PKCS#1 v1.5 padding limits the input to the key size in bytes minus 11, so a
            // 2048-bit key accepts at most 256 - 11 = 245 UTF-8 bytes; a longer token makes
            // doFinal throw.
            byte[] encryptedText = cipher.doFinal(bytes);
            String encodeToString = Base64.encodeToString(encryptedText, 2);
            return encodeToString;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final String getKeyId() {
        return getValue(keyIdKey);
    }

    public final String getPublicKey() {
        return getValue(publicKeyKey);
    }

    public final String getUserToken() {
        return getValue(userTokenKey);
    }

    public final boolean isUserTokenValid() {
        try {
            JsonData userToken = AppDataStore.getInstance().getData("ZipLineUserTokenData");
            boolean stillValid = false;
            // Missing or empty token data counts as valid here; only a stored expiry that has
            // already passed yields false.
            if (userToken == null || userToken.isEmpty()) {
                stillValid = true;
            } else {
                String expiry = userToken.getString("TokenExpiration");
                // The expiry is a day in yyyyMMdd form and is parsed as midnight at the start of
                // that day in the device time zone. A token whose expiry day is today therefore
                // already reads as expired. A malformed string makes parse throw ParseException,
                // which is rethrown unchecked.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
                Date expiryDate = formatter.parse(expiry);
                long currentTimeMillis = System.currentTimeMillis();
                long expiryTimeMillis = expiryDate.getTime();
                if (currentTimeMillis > expiryTimeMillis) {
                    stillValid = false;
                } else {
                    stillValid = true;
                }
            }

            return stillValid;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final JsonData requestUserToken(CcmdActionHandler action) {
        ActionNames.Companion.putString(action.getLoadData(), "postParams", "Email", new ZipLineCardActions().getEmail());
        // The PIN sent is whatever getValue returns for the key that getPin supplies.
        ActionNames.Companion.putString(action.getLoadData(), "postParams", "PIN", getValue(new ZipLineCardActions().getPin()));
        runAction(action.getActivity(), "ZipLineGetUserToken", action.getLoadData(), new ZipLineDataLoadHelper());
        return action.getLoadData();
    }

    public final JsonData requestTransactionToken(CcmdActionHandler action) {
        // Without both a user token and a public key, the server call is skipped and the load data
        // comes back unchanged.
        if (getUserToken().length() > 0 && getPublicKey().length() > 0) {
            String userTokenEncrypted = encryptWithPublicKey(getUserToken(), getPublicKey());
            ActionNames.PostClient postClient = ActionNames.Companion;
            JsonData loadData = action.getLoadData();
            postClient.putString(loadData, "postParams", "EncryptedUserToken", userTokenEncrypted);
            postClient = ActionNames.Companion;
            loadData = action.getLoadData();
            postClient.putString(loadData, "postParams", "KeyID", getKeyId());
            runAction(action.getActivity(), "ZipLineGetTransactionToken", action.getLoadData(), new ZipLineDataLoadHelper());
        }

        JsonData loadData = action.getLoadData();
        return loadData;
    }

    public final JsonData requestPaymentAuthToken(CcmdActionHandler action) {
        ActionNames.PostClient postClient = ActionNames.Companion;
        JsonData loadData = action.getLoadData();
        postClient.putString(loadData, "postParams", "Email", (new ZipLineCardActions()).getEmail());
        JsonData customerLocation = new JsonData();
        customerLocation.put("GPSTimestamp", DataTools.resolveExpression("|~ System.now ~|"));
        customerLocation.put("IP", ActionNames.Companion.getIpAddress(true));
        // CustomerLocation is nested as an object under postParams and holds the timestamp
        // resolved from the System.now expression plus the device IP address.
        ActionNames.Companion.putObject(action.getLoadData(), "postParams", "CustomerLocation", customerLocation);
        runAction(action.getActivity(), "ZipLineGetPaymentAuthToken", action.getLoadData(), new ZipLineDataLoadHelper());
        loadData = action.getLoadData();
        return loadData;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites, so checked exceptions pass through
        // with no throws clause. The RuntimeException return type lets callers write throw
        // sneakyThrow(t), so the compiler sees that branch end.
        throw (T) thrown;
    }
}
