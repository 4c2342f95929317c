/*
 * Tests CombinedPluginUpdateService against the stub sources. Each instance uses a random session
 * id, so the stubs' process-wide maps never share a session between tests. Every delivery is
 * queued as its ids joined by commas. `start` seeds both sources, calls calculateUpdates, and
 * skips deliveries until the expected merge arrives. Each test then asserts on the deliveries that
 * follow.
 */
package com.intellij.platform.plugins.frontend.split.ui.pluginManager

import com.intellij.ide.plugins.newui.PluginManagerSessionService
import com.intellij.ide.plugins.newui.PluginUiModel
import com.intellij.platform.pluginManager.shared.rpc.PluginManagerApi
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import java.util.function.Consumer
import kotlin.test.Test
import kotlin.test.assertEquals

class CombinedPluginUpdateServiceTest {
  private val session = UUID.randomUUID().toString()
  private val local = PluginManagerSessionService.getInstance().getSession(session).updateService
  private val service = CombinedPluginUpdateService(session)
  private val received = LinkedBlockingQueue<String>()
  private val callback = Consumer<Collection<PluginUiModel>> { received.add(it.joinToString(",") { p -> p.pluginId }) }

  /**
   * Empty pieces are dropped, so "" gives no plugins and matches the "" that an empty delivery
   * joins to.
   */
  private fun plugins(ids: String) = ids.split(",").filter(String::isNotEmpty).map(::PluginUiModel)

  /**
   * Gives null after 5 s of silence. In `start` that ends the sequence, so `first` throws if the
   * merge never arrives.
   */
  private fun next() = received.poll(5, SECONDS)

  /** Feeds both sources, then waits for [merged]. */
  private fun start(localIds: String?, remoteIds: String, merged: String) {
    local.updates = localIds?.let(::plugins)
    PluginManagerApi.getInstance().publishPluginUpdates(session, plugins(remoteIds))
    service.calculateUpdates(callback)
    generateSequence(::next).first { it == merged }
  }

  @Test
  fun `calculateUpdates merges, local first, and answers a later caller at once`() {
    // Local "b,a" and remote "a,c" give "b,a,c": a appears once, at its local position.
    start("b,a", "a,c", "b,a,c")
    service.calculateUpdates(callback)
    // Plain `poll` does not wait, so the answer must already be queued when calculateUpdates
    // returns.
    assertEquals("b,a,c", received.poll())
  }

  @Test
  fun `null local updates count as none`() {
    // Null local updates and an empty remote list are expected to merge to an empty delivery.
    start(null, "", "")
    assertEquals("", next())
  }

  @Test
  fun recalculateUpdates() {
    start("a", "b", "a,b")
    local.updates = plugins("c")
    service.recalculateUpdates()
    // The new local list replaces "a" but keeps the backend's "b".
    assertEquals("c,b", next())
  }

  @Test
  fun finishUpdate() {
    start("a", "b", "a,b")
    service.finishUpdate()
    // The stub's finishUpdate empties the local list, so only the remote "b" is left.
    assertEquals("b", next())
  }

  @Test
  fun refreshCallbacks() {
    start("a", "b", "a,b")
    service.refreshCallbacks()
    // Two deliveries are expected: first an empty one, then the merge again.
    assertEquals("", next())
    assertEquals("a,b", next())
  }

  @Test
  fun dispose() {
    start("a", "b", "a,b")
    service.dispose()
    PluginManagerApi.getInstance().publishPluginUpdates(session, plugins("c"))
    local.recalculateUpdates()
    // A change on either side after dispose must not reach the callback within 1 s.
    assertEquals(null, received.poll(1, SECONDS))
  }
}
