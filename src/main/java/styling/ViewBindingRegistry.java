package styling;

import android.text.TextUtils;

import com.quaridor.ccmd.ui.ViewWrapper;
import com.squareup.picasso.Picasso;

import app.ui2.ImageCdn;

/**
 * Loads a component's back image into its view wrapper: a drawable of the app by name, else an
 * image from the CDN (or the given URL).
 */
public final class ViewBindingRegistry {
    private static final ViewBindingRegistry instance = new ViewBindingRegistry();

    public static ViewBindingRegistry getInstance() {
        return instance;
    }

    public void loadImage(String imageName, ViewWrapper target) {
        if (TextUtils.isEmpty(imageName) || target == null || target.getView() == null) {
            return;
        }
        android.content.Context context = target.getView().getContext();
        int resId = context.getResources().getIdentifier(imageName.toLowerCase(), "drawable", context.getPackageName());
        if (resId != 0) {
            Picasso.get().load(resId).into(target);
        } else {
            Picasso.get().load(imageName.contains("://") ? imageName : ImageCdn.buildImageUrl("CDN", imageName)).into(target);
        }
    }
}
