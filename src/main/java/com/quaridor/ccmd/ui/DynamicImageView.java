/*
 * Image view that shows the host's plain or selected value, switching between them whenever its
 * selected state changes. Values and source are copied from the layout node when the view is made;
 * the setters change them, and the change shows at the next selection change. The source decides
 * how the value is drawn: a packaged drawable, a generated barcode bitmap, or an image fetched by
 * the shared ImageLoader from a URL, built through ImageCdn unless the source is "URL". Any
 * failure is logged and clears the image.
 */
package com.quaridor.ccmd.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatImageView;

import app.action.UiUtils;
import app.crypto.Logger;
import util.ImageLoader;
import app.ui2.ImageCdn;
import imaging.BarcodeGenerator;
import com.google.zxing.BarcodeFormat;

public class DynamicImageView extends AppCompatImageView {
    private String imageValue;
    private String selectedImageValue;
    private String imageSource;
    private final ImageLoader imageLoader;
    private final Context context;
    private LayoutNode host;

    public DynamicImageView(LayoutNode host) {
        super(host.getActivity());

        this.context = host.getActivity();
        this.imageValue = host.value;
        this.selectedImageValue = host.selectedValue;
        this.imageSource = host.source;
        this.imageLoader = ImageLoader.getInstance();
        this.host = host;

    }

    @Override
    protected void dispatchSetSelected(boolean selected) {
        // Records the selection on the host node before drawing, so the node matches what is
        // shown.
        this.host.selected = selected;
        String value = selected ? this.selectedImageValue : this.imageValue;

        try {
            if (!TextUtils.isEmpty(this.imageSource)) {
                int resId;
                if (this.imageSource.equalsIgnoreCase("local")) {
                    Resources res = this.context.getResources();
                    // The value is lowercased and looked up as a drawable in the app's own
                    // package.
                    String mDrawableName = "@drawable/" + value.toLowerCase();
                    resId = res.getIdentifier(mDrawableName, (String) null, this.context.getPackageName());
                    this.setImageDrawable(this.context.getResources().getDrawable(resId));
                } else if (this.imageSource.toLowerCase().contains("barcode")) {
                    Bitmap barImg = null;
                    if (this.imageSource.equalsIgnoreCase("barcode")) {
                        // The exact source "barcode" gives a fixed 600 by 300 CODE_128 image.
                        barImg = BarcodeGenerator.generate(value, BarcodeFormat.CODE_128, 600, 300);
                    } else {
                        // Any other barcode source is parsed for its type and drawn as a square,
                        // sized by the host's smaller side and colored by the host theme.
                        int size = UiUtils.getMinSize(this.host);

                        barImg = BarcodeGenerator.generateColored(
                                value,
                                UiUtils.parseBarcodeType(this.imageSource),
                                size,
                                size,
                                this.host.theme.getColor()
                        );
                    }

                    this.setImageBitmap(barImg);
                } else if (this.imageSource.toUpperCase().contains("CDN")) {
                    value = ImageCdn.buildImageUrl(this.imageSource, value);
                    this.imageLoader.load(value, this);
                } else if (this.imageSource.equalsIgnoreCase("URL")) {
                    // A "URL" source loads the value as given; every other non-local source goes
                    // through ImageCdn first.
                    this.imageLoader.load(value, this);
                } else {
                    value = ImageCdn.buildImageUrl(this.imageSource, value);
                    this.imageLoader.load(value, this);
                }
            } else {
                // An empty or null source also builds the address through ImageCdn.
                value = ImageCdn.buildImageUrl(this.imageSource, value);
                this.imageLoader.load(value, this);
            }
        } catch (Exception e) {
            Logger.error("DynamicImageView", "Could not show image for source " + this.imageSource, e);
            this.setImageDrawable(null);
        }
    }

    public String getImageSource() {
        return this.imageSource;
    }

    public String getImageValue() {
        return this.imageValue;
    }

    public String getSelectedImageValue() {
        return this.selectedImageValue;
    }

    public void setImageSource(String imageSource) {
        this.imageSource = imageSource;
    }

    public void setImageValue(String imageValue) {
        this.imageValue = imageValue;
    }

    public void setSelectedImageValue(String selectedImageValue) {
        this.selectedImageValue = selectedImageValue;
    }
}
