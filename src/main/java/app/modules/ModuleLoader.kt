/*
 * Builds the app's module set by instantiating a fixed, comma-separated list of module classes
 * through reflection and recording each one in ModuleRegistry. Each loaded module's flags decide
 * which further roles it gets: a call to its init, registration of its action handler, and entry
 * into the permission set. The accessors and clearModuleData read the registry collections that
 * initModules fills. The "OnModulesInit" event fires once, after the whole list has been
 * processed.
 */
package app.modules

import android.content.Context
import com.melvero.common.action.IActionHandler
import com.melvero.common.event.EventManager
import com.melvero.common.module.IActionHandlerModule
import com.melvero.common.module.IInitModule
import com.melvero.common.module.IPermissionModule
import com.melvero.common.module.Module

abstract class ModuleLoader {
    companion object {
        suspend fun initModules(context: Context) {
            for (moduleName in "com.melvero.common.CommonInit,com.melvero.permissionbackgroundlocation.PermissionBackgroundLocationInit,com.melvero.permissionactivityrecognition.PermissionActivityRecognitionInit,com.melvero.permissionlocation.PermissionLocationInit,com.melvero.notifications.PermissionNotificationInit,com.melvero.arity.ArityInit,com.melvero.foursquare.FoursquareInit,com.melvero.auth0.Auth0Init".split(",")) {
                // Blank names, such as one left by a trailing comma, are skipped.
                if (!moduleName.isEmpty()) {
                    var moduleImpl: Module? = null
                    try {
                        // The class needs a public no-argument constructor; a missing class, a
                        // failing constructor or a class that is not a Module ends up in the catch
                        // below.
                        moduleImpl = Class.forName(moduleName).newInstance() as Module
                        // The module is registered before its init runs, so a module whose init
                        // throws stays in the module list but gets no action handler or permission
                        // entry.
                        ModuleRegistry.getModules().add(moduleImpl)
                        moduleImpl!!.writeModuleVersion()
                        // Each cast trusts the matching flag; a module whose flag disagrees with
                        // its interfaces throws ClassCastException and is skipped from that point
                        // on.
                        if (moduleImpl!!.hasInit()) {
                            (moduleImpl as IInitModule).init(context)
                        }
                        if (moduleImpl!!.hasActionHandler()) {
                            var handler = (moduleImpl as IActionHandlerModule).getActionHandler()
                            ModuleRegistry.getActionHandlers().add(handler)
                        }
                        if (moduleImpl!!.isPermission()) {
                            ModuleRegistry.getPermissionModules().add(moduleImpl as IPermissionModule)
                        }
                    } catch (e: Exception) {
                        // a module that cannot be loaded or initialised is skipped
                    }
                }
            }
            // Fires even when every module failed to load.
            EventManager.executeEvent("OnModulesInit")
        }

        /**
         * Gives every registered module the chance to drop its data on logout.
         */
        fun clearModuleData() {
            var modules = ModuleRegistry.getModules()
            var iterator = modules.iterator()
            while (iterator.hasNext()) {
                iterator.next().clearDataOnLogout()
            }
        }

        fun getActionHandlers(): HashSet<IActionHandler> {
            return ModuleRegistry.getActionHandlers()
        }

        fun getPermissionModules(): HashSet<IPermissionModule> {
            return ModuleRegistry.getPermissionModules()
        }
    }
}
