package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.outsitenetworks.citgo.R;

/**
 * Views of the layout activity_ccmd.
 */
public final class CcmdBinding {
    private final FrameLayout rootLayout;
    public final FrameLayout pageContainer;
    public final FrameLayout popupContainer;
    public final FrameLayout sessionContainer;
    public final View loadingOverlay;
    public final View progressView;
    public final View spinnerView;

    private CcmdBinding(FrameLayout root) {
        rootLayout = root;
        // pages show in ccmd_page_root; pageContainer is the layer that places a custom popup,
        // popupContainer the popup's own root inside it
        pageContainer = root.findViewById(R.id.ccmd_popup_layer);
        popupContainer = root.findViewById(R.id.ccmd_custom_popup_root);
        sessionContainer = root.findViewById(R.id.ccmd_session_popup_root);
        loadingOverlay = root.findViewById(R.id.loading_overlay);
        progressView = root.findViewById(R.id.progress_view);
        spinnerView = root.findViewById(R.id.spinner_view);
    }

    public static CcmdBinding inflate(LayoutInflater inflater) {
        return new CcmdBinding((FrameLayout) inflater.inflate(R.layout.activity_ccmd, null, false));
    }

    public FrameLayout getRootLayout() {
        return rootLayout;
    }
}
