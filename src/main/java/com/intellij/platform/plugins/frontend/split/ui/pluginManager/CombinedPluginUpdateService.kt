/*
 * Merges plugin update lists from two sources and delivers the merged list to every registered
 * callback. The first calculateUpdates call launches two coroutines on the EDT under any modality.
 * One collects updates pushed over the RPC subscription, and the other asks the local session's
 * update service. Each arrival replaces that source's latest list, marks updates as available and
 * pushes the merge to a snapshot of the callbacks. One lock guards the callback list and both
 * flags, and dispose clears them before cancelling the scope.
 */
package com.intellij.platform.plugins.frontend.split.ui.pluginManager

import com.intellij.ide.plugins.newui.PluginManagerSessionService
import com.intellij.ide.plugins.newui.PluginUiModel
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.platform.pluginManager.frontend.RemotePluginUpdatesService
import com.intellij.platform.pluginManager.shared.rpc.PluginManagerApi
import com.intellij.platform.util.coroutines.childScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus
import java.util.function.Consumer

/**
 * This service combines plugin updates from both the backend and the frontend.
 * The backend updates are requested via RPC, and the frontend updates are collected via local callback on every update.
 */
@ApiStatus.Internal
class CombinedPluginUpdateService(private val sessionId: String) : RemotePluginUpdatesService(sessionId) {
  /**
   * Latest lists per source; both start empty so a merge before the first arrival still has data.
   */
  private val localUpdatesFlow = MutableStateFlow<List<PluginUiModel>>(emptyList())
  private val remoteUpdatesFlow = MutableStateFlow<List<PluginUiModel>>(emptyList())
  private val coroutineScope = CombinedPluginState.instance.coroutineScope.childScope("CombinedPluginUpdateServiceScope")
  private val callbacksLock = Any()
  private val updateCallbacks = mutableListOf<Consumer<in Collection<PluginUiModel>>>()
  /**
   * Ensures the two subscriptions are launched only once per registration cycle.
   */
  private var subscriptionsStarted: Boolean = false
  /**
   * Tells late callers whether a merged result already exists to hand over immediately.
   */
  private var hasUpdates: Boolean = false

  override fun calculateUpdates(callback: Consumer<in Collection<PluginUiModel>>) {
    val shouldStartSubscriptions: Boolean
    val currentUpdates = synchronized(callbacksLock) {
      updateCallbacks.add(callback)
      // First caller starts subscriptions and waits for a dispatch; a later caller gets the merge
      // at once if data arrived, otherwise waits.
      shouldStartSubscriptions = !subscriptionsStarted
      if (shouldStartSubscriptions) {
        subscriptionsStarted = true
        null
      }
      else if (hasUpdates) {
        mergedPlugins(localUpdatesFlow.value, remoteUpdatesFlow.value)
      }
      else {
        null
      }
    }
    // Callback and subscription start run after the lock is released.
    if (currentUpdates != null) {
      callback.accept(currentUpdates)
    }
    else if (shouldStartSubscriptions) {
      startUpdateSubscriptions()
    }
  }

  override fun recalculateUpdates() {
    super.recalculateUpdates()
    // Also forwards to the local session's update service, if that session exists.
    PluginManagerSessionService.getInstance().getSession(sessionId)?.updateService?.recalculateUpdates()
  }

  override fun dispose() {
    // Clearing under the lock means later dispatch snapshots reach no removed callback.
    synchronized(callbacksLock) {
      updateCallbacks.clear()
      subscriptionsStarted = false
      hasUpdates = false
    }
    super.dispose()
    PluginManagerSessionService.getInstance().getSession(sessionId)?.updateService?.dispose()
    coroutineScope.cancel()
  }

  override fun finishUpdate() {
    super.finishUpdate()
    PluginManagerSessionService.getInstance().getSession(sessionId)?.updateService?.finishUpdate()
  }

  override fun refreshCallbacks() {
    super.refreshCallbacks()
    // Sends an empty list before the current merge, so each callback is re-fed from a cleared
    // state.
    dispatchCallbacks(emptyList())
    dispatchCallbacks(mergedPlugins(localUpdatesFlow.value, remoteUpdatesFlow.value))
  }

  private fun startUpdateSubscriptions() {
    coroutineScope.launch {
      // ModalityState.any lets delivery run while a modal dialog is open; collectLatest drops an
      // older emission still in progress.
      withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
        PluginManagerApi.getInstance().subscribeToPluginUpdates(sessionId).collectLatest {
          remoteUpdatesReceived(it)
        }
      }
    }
    coroutineScope.launch {
      // With no session, the local side never reports and only remote updates are merged.
      val service = PluginManagerSessionService.getInstance().getSession(sessionId)
      withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
        service?.updateService?.calculateUpdates {
          localUpdatesReceived(it ?: emptyList())
        }
      }
    }
  }

  internal fun localUpdatesReceived(updates: Collection<PluginUiModel>) {
    // Copying stores a list the caller cannot change later.
    localUpdatesFlow.tryEmit(updates.toList())
    notifyCallbacks()
  }

  internal fun remoteUpdatesReceived(updates: Collection<PluginUiModel>) {
    remoteUpdatesFlow.tryEmit(updates.toList())
    notifyCallbacks()
  }

  private fun notifyCallbacks() {
    synchronized(callbacksLock) {
      // Set before dispatch so a caller registering now receives the cached merge.
      hasUpdates = true
    }
    dispatchCallbacks(mergedPlugins(localUpdatesFlow.value, remoteUpdatesFlow.value))
  }

  private fun dispatchCallbacks(updates: Collection<PluginUiModel>) {
    // Iterating a copy outside the lock avoids calling out while holding it.
    val callbacksSnapshot = synchronized(callbacksLock) {
      updateCallbacks.toList()
    }
    callbacksSnapshot.forEach { it.accept(updates) }
  }
}
