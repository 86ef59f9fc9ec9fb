package util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Set;

/**
 * Loads remote images into image views and map markers through Picasso.
 */
public final class ImageLoader {
    private static final ImageLoader instance = new ImageLoader();
    // Picasso holds targets weakly; they are kept here until loaded
    private final Set<Target> pending = new HashSet<>();

    public static ImageLoader getInstance() {
        return instance;
    }

    public void load(String url, ImageView target) {
        Picasso.get().load(url).into(target);
    }

    public void loadMarkerIcon(String url, final Marker marker) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                pending.remove(this);
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                pending.remove(this);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        pending.add(target);
        Picasso.get().load(url).into(target);
    }
}
