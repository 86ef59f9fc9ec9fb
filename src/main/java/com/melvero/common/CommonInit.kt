package com.melvero.common

import app.modules.ModuleConfig
import app.modules.ModuleHub
import app.modules.ModuleStore
import com.melvero.common.module.Module

/** The common module: holds the host's shared parts (util, data manager, evaluator) for the other modules. */
class CommonInit : Module() {
    companion object {
        lateinit var graph: SharedGraph
        lateinit var util: ModuleHub
        lateinit var dataManager: ModuleStore
        lateinit var evaluator: ModuleConfig

        fun init(graph: SharedGraph) {
            this.graph = graph
            util = graph.hub
            dataManager = graph.store
            evaluator = graph.config
        }
    }
}
