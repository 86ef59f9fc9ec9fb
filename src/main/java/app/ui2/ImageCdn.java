/*
 * Builds PNG image URLs from a CDN base address and a screen-density suffix. init must run first:
 * it stores the context, loads a map of named base URLs from page data, adds the configured CDN
 * address under the key "default" and reads the density string from resources. buildImageUrl then
 * picks a base URL by key and appends the image name and density. Until init has set the density,
 * it returns null.
 */
package app.ui2;

import android.content.Context;
import android.text.TextUtils;

import app.action.UiUtils;
import app.actiondata.AppConfig;
import app.actiondata.JsonData;

import com.quaridor.ccmd.data.tools.DataTools;
import com.outsitenetworks.citgo.R;

import kotlin.text.StringsKt;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ImageCdn {
    private static Context appContext;
    public static final ImageCdn instance = new ImageCdn();
    private static String imageDensity;
    /**
     * Starts empty and is replaced by the parsed page items in init.
     */
    private static JsonData pageItems = new JsonData();

    private ImageCdn() {
    }

    /**
     * An imageSource such as "x|promo" selects the base URL stored under "promo"; without "|" the
     * "default" entry is used. Example: base "B", imageName "logo" and density "xhdpi" give
     * "B/logo-xhdpi.png".
     */
    public static final String buildImageUrl(String imageSource, String imageName)
    {
        Intrinsics.checkNotNullParameter(imageSource, "imageSource");
        String key = "default";

        boolean containsDelimiter;
        if (Integer.parseInt("0") != 0) {
            containsDelimiter = false;
        } else {
            Intrinsics.checkNotNullParameter(imageName, "imageName");
            containsDelimiter = StringsKt.contains(imageSource, "|", false);
        }

        if (containsDelimiter) {
            String[] parts = null;

            if (Integer.parseInt("0") == 0)
            {
                parts = new String[1];
                parts[0] = "|";
            }

            List<?> pieces = StringsKt.split(imageSource, parts, false, 0);
            // Kotlin split keeps empty pieces, so index 1 exists whenever "|" is present; "x|"
            // yields an empty key.
            key = (String) pieces.get(1);
        }

        String baseUrl = pageItems.getString(StringsKt.trim((CharSequence) key).toString());


        if (baseUrl != null) {
            String dp = ImageCdn.imageDensity;
            if (dp != null) {
                return baseUrl + '/' + imageName + '-' + dp + ".png";
            }
        }

        // Reached when no base URL is found for the key or the density is null, which init sets
        // for "nodpi".
        return null;
    }

    public static final void init(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        JsonData items = null;
        String imageCdnConfig = null;

        if (Integer.parseInt("0") == 0)
        {
            appContext = context;
            imageCdnConfig = "|~ StaticContent.AppImageCDN.Container ~|";
            items = UiUtils.parsePageData(imageCdnConfig);
        }

        String imageCDNUrl;
        JsonData jsonData;
        // A null parse result throws here, before pageItems is replaced.
        Intrinsics.checkNotNullExpressionValue(items, "getAppPageItemsData(...)");
        pageItems = items;

        jsonData = UiUtils.getSettings(null);

        // The settings value wins, then the resolved static-content setting, then the app config
        // map when the result is still empty.
        if (jsonData != null && jsonData.has("imageCDNUrl"))
        {
            imageCDNUrl = jsonData.getString("imageCDNUrl");
        }
        else
        {
            imageCDNUrl = DataTools.resolveValue("|~ StaticContent.AppSettings.imageCDNUrl.value ~|");
        }


        if (TextUtils.isEmpty(imageCDNUrl)) {
            imageCDNUrl = AppConfig.getApplicationConfigMap().getString("imageCDNURL");
        }

        // Throws if every source gave null. An empty string passes this check but is not stored.
        Intrinsics.checkNotNull(imageCDNUrl);
        boolean shouldSet = imageCDNUrl.length() > 0;

        if (shouldSet)
            pageItems.put("default", imageCDNUrl);

        if (Integer.parseInt("0") == 0)
            imageDensity = context.getString(R.string.cdn_image_density);

        // "nodpi" clears the density, which makes every buildImageUrl call return null.
        if (Intrinsics.areEqual(imageDensity, "nodpi"))
            imageDensity = null;
    }
}
