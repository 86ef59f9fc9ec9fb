package app.deeplink;

import android.content.Context;
import android.net.Uri;

import app.modules.ModuleRegistry;

import com.melvero.common.module.IExternalAuthModule;
import com.melvero.common.module.Module;

import java.util.ArrayList;
import java.util.List;

/** The launch deep link as the enabled external sign-in modules (IExternalAuthModule) see it. */
public final class DeepLinkProcessor {
    private DeepLinkProcessor() {
    }

    private static List<IExternalAuthModule> externalAuthModules() {
        List<IExternalAuthModule> modules = new ArrayList<>();
        for (Module module : new ArrayList<>(ModuleRegistry.getModules())) {
            if (module instanceof IExternalAuthModule && ((IExternalAuthModule) module).isExternalAuthEnabled()) {
                modules.add((IExternalAuthModule) module);
            }
        }
        return modules;
    }

    public static void prepare(Uri deepLinkUri) {
        for (IExternalAuthModule module : externalAuthModules()) {
            module.initAuth0PPP(deepLinkUri);
        }
    }

    /** False when a module ends the session instead (no valid sign-in). */
    public static boolean shouldNavigate(Uri deepLinkUri, boolean forceUpdate) {
        boolean navigate = true;
        for (IExternalAuthModule module : externalAuthModules()) {
            navigate &= module.onRenderFirstScreen(deepLinkUri, forceUpdate);
        }
        return navigate;
    }

    /** An external sign-in session that a logout must end too. */
    public static boolean isPending() {
        return !externalAuthModules().isEmpty();
    }

    public static void dismiss(Context context) {
        for (IExternalAuthModule module : externalAuthModules()) {
            module.logoutExternalAuth(context);
        }
    }
}
