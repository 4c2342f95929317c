// Stand-in for the IDE's backend, reached over RPC: one StateFlow of updates per session.
package com.intellij.platform.pluginManager.shared.rpc

import com.intellij.ide.plugins.newui.PluginUiModel
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.ConcurrentHashMap

object PluginManagerApi {
  private val updates = ConcurrentHashMap<String, MutableStateFlow<List<PluginUiModel>>>()
  fun getInstance() = this
  fun subscribeToPluginUpdates(sessionId: String) = updates.getOrPut(sessionId) { MutableStateFlow(emptyList()) }

  /** The host's side: the backend reports the session's updates. */
  fun publishPluginUpdates(sessionId: String, plugins: List<PluginUiModel>) {
    subscribeToPluginUpdates(sessionId).value = plugins
  }
}
