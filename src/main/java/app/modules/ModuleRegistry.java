package app.modules;

import com.melvero.common.action.IActionHandler;
import com.melvero.common.module.IPermissionModule;
import com.melvero.common.module.Module;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The loaded modules, their action handlers and permission modules. */
public class ModuleRegistry {
    private static final List<Module> modules = new ArrayList<>();
    private static final HashSet<IActionHandler> actionHandlers = new HashSet<>();
    private static final HashSet<IPermissionModule> permissionModules = new HashSet<>();

    public static List<Module> getModules() {
        return modules;
    }

    public static HashSet<IActionHandler> getActionHandlers() {
        return actionHandlers;
    }

    public static HashSet<IPermissionModule> getPermissionModules() {
        return permissionModules;
    }
}
