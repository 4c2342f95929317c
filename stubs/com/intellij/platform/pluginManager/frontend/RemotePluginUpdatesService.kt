// Stand-in for the IDE's base class; its backend side is not rebuilt.
package com.intellij.platform.pluginManager.frontend

import com.intellij.ide.plugins.newui.PluginUiModel
import java.util.function.Consumer

abstract class RemotePluginUpdatesService(sessionId: String) {
  abstract fun calculateUpdates(callback: Consumer<in Collection<PluginUiModel>>)
  open fun recalculateUpdates() {}
  open fun dispose() {}
  open fun finishUpdate() {}
  open fun refreshCallbacks() {}
}
