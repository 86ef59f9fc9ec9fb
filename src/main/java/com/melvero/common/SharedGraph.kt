package com.melvero.common

import app.modules.ModuleConfig
import app.modules.ModuleHub
import app.modules.ModuleRegistry
import app.modules.ModuleStore

/** The host parts handed to the modules. */
class SharedGraph(val registry: ModuleRegistry, val config: ModuleConfig, val hub: ModuleHub, val store: ModuleStore)
