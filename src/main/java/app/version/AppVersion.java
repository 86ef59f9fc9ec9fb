/*
 * Reads the installed app's versionName and turns it into a ParsedVersion of three integers.
 * parseVersion drops any suffix from the first '-' or '+'. It then splits on dots, parses each
 * part with IntParser, pads with zeros and keeps three. On failure, either method reports to
 * Crashlytics and returns null.
 */
package app.version;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quaridor.ccmd.application.CcmdApplication;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

import java.util.List;

public abstract class AppVersion {
    public static final ParsedVersion currentVersion() {
        ParsedVersion parsedVersion = null;
        try {
            CcmdApplication.Companion companion = CcmdApplication.Companion;
            int i;
            Context context;
            PackageManager packageManager;
            if (Integer.parseInt("0") != 0) {
                i = 11;
                context = null;
                packageManager = null;
            } else {
                context = companion.getInstance();
                packageManager = context.getPackageManager();
                i = 14;
            }
            // parseInt("0") is 0, so the app's own package name is looked up with no flags; a null
            // versionName leaves the result null.
            String versionName = packageManager.getPackageInfo(i != 0 ? context.getPackageName() : null, 0).versionName;
            if (versionName != null) {
                parsedVersion = parseVersion(versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return parsedVersion;
    }

    public static final ParsedVersion parseVersion(String str) {
        String str2 = "0";
        ParsedVersion parsedVersion = null;
        try {
            Integer.parseInt("0");
            int length = str.length();
            int i = 0;
            int index = 0;
            // Cut the version off at the first '-' or '+' (pre-release or build suffix)
            while (index < length) {
                char charAt = str.charAt(index);
                int i2;
                if (Integer.parseInt("0") != 0) {
                    i2 = 9;
                    charAt = 1;
                } else {
                    i2 = 14;
                }
                if (!StringsKt.contains(i2 != 0 ? "-+" : null, charAt, false)) {
                    index++;
                    continue;
                }
                if (Integer.parseInt("0") != 0) {
                    str = null;
                } else {
                    // "2.10.3-beta" becomes "2.10.3" and "1.4+7" becomes "1.4"; a leading '+' or
                    // '-' leaves an empty string, which later fails to parse.
                    str = str.substring(0, index);
                }
                break;
            }
            String version = str;
            int parseInt = Integer.parseInt("0");
            String str3 = "8";
            String str4;
            char[] delimiters;
            int i3;
            if (parseInt != 0) {
                str4 = "0";
                delimiters = null;
                i3 = 12;
            } else {
                delimiters = new char[]{'.'};
                str4 = "8";
                i3 = 5;
            }
            Sequence parts;
            int i4;
            if (i3 != 0) {
                // Splits on '.' with no limit; the sequence is lazy, so no part is parsed until
                // toList.
                parts = StringsKt.splitToSequence(version, delimiters, false, 0);
                str4 = "0";
                i4 = 0;
            } else {
                i4 = i3 + 5;
                parts = null;
            }
            if (Integer.parseInt(str4) != 0) {
                i4 += 13;
                str3 = str4;
            } else {
                parts = SequencesKt.map(parts, IntParser.INSTANCE);
                i4 += 7;
            }
            // Pad with two zeros so that at least three components exist
            if (i4 != 0) {
                parts = SequencesKt.plus(parts, SequencesKt.sequenceOf(new Integer[]{0, 0}));
            } else {
                i = i4 + 12;
                str2 = str3;
            }
            List list;
            if (Integer.parseInt(str2) != 0) {
                i += 5;
                list = null;
            } else {
                list = SequencesKt.toList(SequencesKt.take(parts, 3));
                i += 7;
            }
            List components = i == 0 ? null : list;
            return new ParsedVersion(components);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return parsedVersion;
    }
}
