package com.intellij.platform.plugins.frontend.split.ui.pluginManager

import com.intellij.ide.plugins.newui.PluginUiModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.jetbrains.annotations.ApiStatus

/** Application-wide state: the scope that each service's child scope hangs from. */
@ApiStatus.Internal
class CombinedPluginState {
  val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  companion object {
    val instance = CombinedPluginState()
  }
}

/** Each plugin id once: the local entries first, then the remote ones whose id the local list lacks. */
internal fun mergedPlugins(local: List<PluginUiModel>, remote: List<PluginUiModel>) =
  (local + remote).distinctBy { it.pluginId }
