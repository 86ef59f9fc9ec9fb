package app.network;

import app.actiondata.AppConfig;
import app.actiondata.JsonData;

import com.quaridor.ccmd.data.tools.AppDataLoader;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

public abstract class CertificatePinningConfig {

    public static final Companion companion = new Companion(null);
    private static volatile CertificatePinner certificatePinner;
    private static volatile boolean pinningActive;
    private static boolean pinningEnabled = true;

    public static final boolean getPinningActive() {
        return pinningActive;
    }

    public static final void setPinningActive(boolean active) {
        pinningActive = active;
    }

    public static final boolean getPinningEnabled() {
        return pinningEnabled;
    }

    public static final void setPinningEnabled(boolean enabled) {
        pinningEnabled = enabled;
    }

    public static final CertificatePinner getCertificatePinner() {
        return certificatePinner;
    }

    public static final void setCertificatePinner(CertificatePinner pinner) {
        certificatePinner = pinner;
    }

    public static final class Companion {
        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }

        public final OkHttpClient.Builder applyPinning(OkHttpClient.Builder clientBuilder) {
            if (!getPinningEnabled()) {
                return clientBuilder;
            }
            // Once a pinner has been built it is reused for every later client, so config changes
            // made after that are not picked up.
            if (getPinningActive()) {
                CertificatePinner certificatePinner = getCertificatePinner();
                return clientBuilder.certificatePinner(certificatePinner);
            }
            ArrayList<JsonData> pinnings = loadPinnings(true);
            // A loaded config without pinning entries turns pinning off for the rest of the process.
            // With no config yet, this client goes unpinned and the next one looks again.
            if (pinnings.isEmpty()) {
                if (!AppConfig.companion.getActiveConfig().isEmpty()) {
                    setPinningEnabled(false);
                }
                return clientBuilder;
            }
            CertificatePinner.Builder pinnerBuilder = new CertificatePinner.Builder();
            for (JsonData safePortfolio : pinnings) {
                // Entries without EnforcePinning set are skipped. If every entry is skipped, an
                // empty pinner is still built and marked active.
                if (safePortfolio.getBoolean("EnforcePinning")) {
                    String domain = safePortfolio.getString("Domain");
                    Iterator<String> keyIterator = safePortfolio.keys();
                    // Every key of an entry that passes the check is added as a separate pin for
                    // the same domain, so a domain can have several accepted hashes.
                    while (keyIterator.hasNext()) {
                        String key = (String) keyIterator.next();
                        if (StringsKt.startsWith(key, "PublicKeyHash", true)) {
                            String hash = safePortfolio.getString(key);
                            AppDataLoader.helper hashDecoder = AppDataLoader.helper;
                            // OkHttp rejects pins without a "sha256/" or "sha1/" prefix, so the
                            // prefix is added to the value from selectValue.
                            pinnerBuilder.add(domain, "sha256/" + hashDecoder.selectValue(hash));
                        }
                    }
                }
            }
            setCertificatePinner(pinnerBuilder.build());
            CertificatePinner pinner = getCertificatePinner();
            clientBuilder.certificatePinner(pinner);
            // This is set only after the pinner is stored, so the next call finds a pinner to
            // reuse.
            setPinningActive(true);
            return clientBuilder;
        }

        // Collects one JsonData per pinned domain; reloads the config once if no pinning entries are present.
        private final ArrayList<JsonData> loadPinnings(boolean retryIfMissing) {
            AppConfig.Companion appConfig = AppConfig.companion;
            JsonData certificatePinningConfigData = appConfig.getActiveConfig();
            ArrayList<JsonData> safePortfolioList = new ArrayList<>();
            if (StringsKt.contains(certificatePinningConfigData.toString(), "CertificatePinning", false)) {
                for (String domainId : certificatePinningConfigData.keysMatching("^CertificatePinning_.*_Domain$")) {
                    String domainName = StringsKt.substringBeforeLast(domainId, "_", domainId);
                    Iterable<String> keys = certificatePinningConfigData.keysMatching("^" + domainName + "_.*");
                    JsonData jsonData = new JsonData();
                    for (String key : keys) {
                        String attribute = StringsKt.substringAfterLast(key, "_", key);
                        String value = certificatePinningConfigData.getString(key);
                        jsonData.put(attribute, value);
                    }
                    safePortfolioList.add(jsonData);
                }
            } else if (retryIfMissing) {
                appConfig.getConfig(null);
                // Passing false stops the recursion after one reload.
                return loadPinnings(false);
            }
            return safePortfolioList;
        }
    }
}
