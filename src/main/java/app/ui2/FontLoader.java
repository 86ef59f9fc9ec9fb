/*
 * Loads sixteen bundled font files from the app's assets into one shared static map, keyed by
 * uppercase names such as OPENSANS-BOLD or REDHAT-MEDIUMITALIC. loadFonts reads the fonts one
 * after another. At each stage the local step and flag values pick the branches that fetch an
 * AssetManager, name the next key, set the asset path, create the Typeface and store it. Callers
 * must run loadFonts with a Context before reading fontCache, because the map starts empty. A
 * second run replaces each entry with a new Typeface object.
 */
package app.ui2;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract and holding only static members, so it is used without creating an instance.
 */
public abstract class FontLoader {
    /**
     * Raw Map from an uppercase font key String to a Typeface. get returns null for a key until
     * loadFonts has stored it. It is a plain HashMap filled on the calling thread with no locking.
     */
    public static final Map fontCache = new HashMap<>();

    /**
     * All sixteen asset reads run in sequence on the caller's thread. createFromAsset throws when
     * an asset cannot be opened, so a missing file ends the method and leaves every later key
     * unset.
     */
    public static void loadFonts(Context context) {
        // A non-zero step selects the branch that fetches assets and names the next key, and that
        // branch sets step back to 0. After the typeface is created, the store branch adds a fresh
        // non-zero amount (11, 5, 7 and so on), which opens the next stage.
        int step;
        // parseInt is 0, so the else branch runs: assets is taken from the context and step
        // becomes 13.
        int parseInt = Integer.parseInt("0");
        // typeface holds only the OpenSans-Bold face. Each later stage creates its own local,
        // typeface2 through typeface15, or, for the last font, passes the new Typeface straight to
        // put.
        Typeface typeface = null;
        AssetManager assets = null;
        // Used only by the final MediumItalic stage.
        AssetManager assets2 = null;
        if (parseInt != 0) {
            step = 5;
        } else {
            assets = context.getAssets();
            step = 13;
        }
        String path = "fonts/OpenSans-Bold.ttf";
        // flag stays "0" through the whole method, so each Integer.parseInt(flag) != 0 test takes
        // its else branch, which sets the path or stores the typeface.
        String flag = "0";
        // With step at 13, the first typeface is built from OpenSans-Bold and step returns to 0.
        if (step != 0) {
            typeface = Typeface.createFromAsset(assets, path);
            step = 0;
            flag = "0";
        } else {
            step += 15;
        }
        String key = "OPENSANS-BOLD";
        if (Integer.parseInt(flag) != 0) {
            step += 5;
        } else {
            // Stores the bold face, then step becomes 0 + 11 = 11, so the next block fetches
            // assets again.
            fontCache.put(key, typeface);
            step += 11;
        }
        // Each following stage repeats one pattern: with step non-zero, get the AssetManager, set
        // the key and zero step; set the path; create the Typeface; store it under key; add a
        // non-zero amount to step.
        if (step != 0) {
            assets = context.getAssets();
            key = "OPENSANS-BOLDITALIC";
            step = 0;
        } else {
            step += 11;
            assets = null;
        }
        // path is shared by every stage, so it must hold the new file name before the
        // createFromAsset call that follows.
        if (Integer.parseInt(flag) != 0) {
            step += 4;
            typeface = null;
        } else {
            path = "fonts/OpenSans-BoldItalic.ttf";
        }
        // step is 0 at this point, so the key = null assignment just below is skipped. key
        // therefore still holds OPENSANS-BOLDITALIC when it is stored.
        Typeface typeface2 = Typeface.createFromAsset(assets, path);
        if (step != 0) {
            key = null;
            flag = "0";
        }
        if (Integer.parseInt(flag) != 0) {
            step += 7;
        } else {
            // Stores the BoldItalic face and sets step to 5, which lets the next stage fetch
            // assets and set its key.
            fontCache.put(key, typeface2);
            step += 5;
            flag = "0";
        }
        if (step != 0) {
            assets = context.getAssets();
            key = "OPENSANS-EXTRABOLD";
            step = 0;
        } else {
            step += 11;
        }
        if (Integer.parseInt(flag) != 0) {
            step += 13;
            typeface = null;
        } else {
            path = "fonts/OpenSans-ExtraBold.ttf";
        }
        Typeface typeface3 = Typeface.createFromAsset(assets, path);
        if (step != 0) {
            key = null;
            flag = "0";
        }
        if (Integer.parseInt(flag) != 0) {
            step += 11;
        } else {
            fontCache.put(key, typeface3);
            step += 5;
            flag = "0";
        }
        if (step != 0) {
            assets = context.getAssets();
            key = "OPENSANS-EXTRABOLDITALIC";
            step = 0;
        } else {
            step += 5;
            assets = null;
        }
        if (Integer.parseInt(flag) != 0) {
            step += 14;
            typeface = null;
        } else {
            path = "fonts/OpenSans-ExtraBoldItalic.ttf";
        }
        Typeface typeface4 = Typeface.createFromAsset(assets, path);
        if (step != 0) {
            key = null;
            flag = "0";
        }
        if (Integer.parseInt(flag) != 0) {
            step += 13;
        } else {
            fontCache.put(key, typeface4);
            step += 5;
            flag = "0";
        }
        if (step != 0) {
            assets = context.getAssets();
            key = "OPENSANS-ITALIC";
            step = 0;
        } else {
            step += 4;
            assets = null;
        }
        if (Integer.parseInt(flag) != 0) {
            step += 7;
            typeface = null;
            key = null;
        } else {
            path = "fonts/OpenSans-Italic.ttf";
        }
        Typeface typeface5 = Typeface.createFromAsset(assets, path);
        // Unlike most stages, this check adds 13 instead of clearing key. step is 0 here, so
        // nothing changes and key stays OPENSANS-ITALIC for the put below.
        if (step != 0) {
            step += 13;
        }
        if (Integer.parseInt(flag) != 0) {
            step += 9;
        } else {
            fontCache.put(key, typeface5);
            step += 7;
            flag = "0";
        }
        if (step != 0) {
            assets = context.getAssets();
            key = "OPENSANS-LIGHT";
            step = 0;
        } else {
            step += 11;
            assets = null;
        }
        if (Integer.parseInt(flag) != 0) {
            step += 12;
            typeface = null;
        } else {
            path = "fonts/OpenSans-Light.ttf";
        }
        Typeface typeface6 = Typeface.createFromAsset(assets, path);
        if (step != 0) {
            key = null;
            flag = "0";
        }
        if (Integer.parseInt(flag) != 0) {
            step += 13;
        } else {
            fontCache.put(key, typeface6);
            step += 5;
            flag = "0";
        }
        if (step != 0) {
            assets = context.getAssets();
            key = "OPENSANS-LIGHTITALIC";
            step = 0;
        } else {
            step += 7;
            assets = null;
        }
        if (Integer.parseInt(flag) != 0) {
            step += 11;
            typeface = null;
        } else {
            path = "fonts/OpenSans-LightItalic.ttf";
        }
        Typeface typeface7 = Typeface.createFromAsset(assets, path);
        if (step != 0) {
            key = null;
            flag = "0";
        }
        if (Integer.parseInt(flag) != 0) {
            step += 5;
        } else {
            fontCache.put(key, typeface7);
            step += 10;
            flag = "0";
        }
        if (step != 0) {
            assets = context.getAssets();
            key = "OPENSANS-REGULAR";
            step = 0;
        } else {
            step += 8;
            assets = null;
        }
        if (Integer.parseInt(flag) != 0) {
            step += 8;
            typeface = null;
        } else {
            path = "fonts/OpenSans-Regular.ttf";
        }
        Typeface typeface8 = Typeface.createFromAsset(assets, path);
        if (step != 0) {
            key = null;
            flag = "0";
        }
        if (Integer.parseInt(flag) != 0) {
            step += 8;
        } else {
            fontCache.put(key, typeface8);
            step += 8;
            flag = "0";
        }
        if (step != 0) {
            assets = context.getAssets();
            key = "OPENSANS-SEMIBOLD";
            step = 0;
        } else {
            step += 15;
            assets = null;
        }
        if (Integer.parseInt(flag) != 0) {
            step += 4;
            typeface = null;
        } else {
            // The asset file name spells Semibold with a lower-case b while the key uses SEMIBOLD;
            // asset paths must match the file name exactly.
            path = "fonts/OpenSans-Semibold.ttf";
        }
        Typeface typeface9 = Typeface.createFromAsset(assets, path);
        if (step != 0) {
            key = null;
            flag = "0";
        }
        if (Integer.parseInt(flag) != 0) {
            step += 10;
        } else {
            fontCache.put(key, typeface9);
            step += 14;
            flag = "0";
        }
        if (step != 0) {
            assets = context.getAssets();
            key = "OPENSANS-SEMIBOLDITALIC";
            step = 0;
        } else {
            step += 6;
            assets = null;
        }
        if (Integer.parseInt(flag) != 0) {
            step += 14;
            typeface = null;
        } else {
            path = "fonts/OpenSans-SemiboldItalic.ttf";
        }
        Typeface typeface10 = Typeface.createFromAsset(assets, path);
        if (step != 0) {
            key = null;
            flag = "0";
        }
        if (Integer.parseInt(flag) != 0) {
            step += 11;
        } else {
            fontCache.put(key, typeface10);
            step += 13;
            flag = "0";
        }
        if (step != 0) {
            assets = context.getAssets();
            // Red Hat Text faces are stored under keys that start with REDHAT- rather than the
            // file's RedHatText prefix.
            key = "REDHAT-REGULAR";
            step = 0;
        } else {
            step += 6;
            assets = null;
        }
        if (Integer.parseInt(flag) != 0) {
            step += 13;
            typeface = null;
            key = null;
        } else {
            path = "fonts/RedHatText-Regular.ttf";
        }
        Typeface typeface11 = Typeface.createFromAsset(assets, path);
        // As in the Italic stage, step is 0 here, so the increment is skipped and key keeps
        // REDHAT-REGULAR.
        if (step != 0) {
            step += 8;
        }
        if (Integer.parseInt(flag) != 0) {
            step += 12;
        } else {
            fontCache.put(key, typeface11);
            step += 5;
            flag = "0";
        }
        if (step != 0) {
            assets = context.getAssets();
            key = "REDHAT-BOLDITALIC";
            step = 0;
        } else {
            step += 8;
            assets = null;
        }
        if (Integer.parseInt(flag) != 0) {
            step += 8;
            typeface = null;
        } else {
            path = "fonts/RedHatText-BoldItalic.ttf";
        }
        Typeface typeface12 = Typeface.createFromAsset(assets, path);
        if (step != 0) {
            key = null;
            flag = "0";
        }
        if (Integer.parseInt(flag) != 0) {
            step += 11;
        } else {
            fontCache.put(key, typeface12);
            step += 9;
            flag = "0";
        }
        if (step != 0) {
            assets = context.getAssets();
            key = "REDHAT-BOLD";
            step = 0;
        } else {
            step += 7;
            assets = null;
        }
        if (Integer.parseInt(flag) != 0) {
            step += 11;
            typeface = null;
            key = null;
        } else {
            path = "fonts/RedHatText-Bold.ttf";
        }
        // Bold is read after BoldItalic. Order does not change the map's contents, only which
        // files are already stored if a later read throws.
        Typeface typeface13 = Typeface.createFromAsset(assets, path);
        if (step != 0) {
            step += 5;
        }
        if (Integer.parseInt(flag) != 0) {
            step += 7;
        } else {
            fontCache.put(key, typeface13);
            step += 12;
            flag = "0";
        }
        if (step != 0) {
            assets = context.getAssets();
            key = "REDHAT-ITALIC";
            step = 0;
        } else {
            step += 11;
            assets = null;
        }
        if (Integer.parseInt(flag) != 0) {
            step += 14;
            typeface = null;
        } else {
            path = "fonts/RedHatText-Italic.ttf";
        }
        Typeface typeface14 = Typeface.createFromAsset(assets, path);
        if (step != 0) {
            key = null;
            flag = "0";
        }
        if (Integer.parseInt(flag) != 0) {
            step += 12;
        } else {
            fontCache.put(key, typeface14);
            step += 14;
            flag = "0";
        }
        if (step != 0) {
            assets = context.getAssets();
            key = "REDHAT-MEDIUM";
            step = 0;
        } else {
            step += 13;
            assets = null;
        }
        if (Integer.parseInt(flag) != 0) {
            step += 10;
            typeface = null;
        } else {
            path = "fonts/RedHatText-Medium.ttf";
        }
        Typeface typeface15 = Typeface.createFromAsset(assets, path);
        if (step != 0) {
            key = null;
            flag = "0";
        }
        if (Integer.parseInt(flag) != 0) {
            step += 12;
        } else {
            // This store leaves flag untouched, still "0", and leaves step at 7.
            fontCache.put(key, typeface15);
            step += 7;
        }
        // With step at 7, the last stage uses its own AssetManager variable and passes the file
        // path inline instead of through path.
        if (step != 0) {
            assets2 = context.getAssets();
            key = "REDHAT-MEDIUMITALIC";
        } else {
            key = null;
        }
        // Stores REDHAT-MEDIUMITALIC, the sixteenth entry; no condition guards this put.
        fontCache.put(key, Typeface.createFromAsset(assets2, "fonts/RedHatText-MediumItalic.ttf"));
    }

}
