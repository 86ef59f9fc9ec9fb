package app.modules

import com.quaridor.ccmd.data.tools.DataTools

/** The modules' evaluator of "|~ ... ~|" expressions against the app's data. */
class ModuleConfig {
    fun evaluate(expression: String?): String = DataTools.resolveExpression(expression ?: "", null) ?: ""

    fun evaluateToBool(expression: String?): Boolean = evaluate(expression).toBoolean()
}
