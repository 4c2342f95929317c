// Stand-in for the IDE's plugin manager sessions, each with the frontend's local update service.
package com.intellij.ide.plugins.newui

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Consumer

object PluginManagerSessionService {
  private val sessions = ConcurrentHashMap<String, PluginManagerSession>()
  fun getInstance() = this
  fun getSession(sessionId: String) = sessions.getOrPut(sessionId) { PluginManagerSession() }
}

class PluginManagerSession {
  val updateService = PluginUpdatesService()
}

class PluginUpdatesService {
  private val callbacks = CopyOnWriteArrayList<Consumer<in Collection<PluginUiModel>?>>()
  /** Null until the IDE has looked. */
  @Volatile var updates: List<PluginUiModel>? = null

  fun calculateUpdates(callback: Consumer<in Collection<PluginUiModel>?>) {
    callbacks.add(callback)
    callback.accept(updates)
  }

  fun recalculateUpdates() = callbacks.forEach { it.accept(updates) }

  fun finishUpdate() {
    updates = emptyList()
    recalculateUpdates()
  }

  fun dispose() = callbacks.clear()
}
