// The example: plays the IDE and runs each job of CombinedPluginUpdateService.
import com.intellij.ide.plugins.newui.PluginManagerSessionService
import com.intellij.ide.plugins.newui.PluginUiModel
import com.intellij.platform.pluginManager.shared.rpc.PluginManagerApi
import com.intellij.platform.plugins.frontend.split.ui.pluginManager.CombinedPluginUpdateService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.function.Consumer

/**
 * Runs CombinedPluginUpdateService against the stubs and prints what its callback receives. The
 * first argument holds the local plugin ids and the second the remote ids. Local ids go into the
 * session's PluginUpdatesService, and remote ids are published to PluginManagerApi under the same
 * session id. Each step prints its name, runs one call, then prints every id list delivered until
 * 500 ms pass with nothing new.
 */
fun main(args: Array<String>) {
  // Blank pieces are dropped, so "a,,b" gives a and b, and an empty argument gives no plugins. The
  // destructuring needs at least two arguments.
  val (local, remote) = args.map { ids -> ids.split(",").filter { it.isNotBlank() }.map(::PluginUiModel) }
  val sessionId = "example"
  PluginManagerSessionService.getInstance().getSession(sessionId).updateService.updates = local
  PluginManagerApi.getInstance().publishPluginUpdates(sessionId, remote)
  val service = CombinedPluginUpdateService(sessionId)
  val received = LinkedBlockingQueue<List<String>>()
  // Each delivery becomes one queued list of ids, so one printed line stands for one callback
  // call.
  val callback = Consumer<Collection<PluginUiModel>> { received.add(it.map { p -> p.pluginId }) }
  // A delivery that comes more than 500 ms after its job is printed under the next step's name.
  fun step(name: String, job: () -> Unit) {
    println(name)
    job()
    // Updates arrive on the EDT: print them until none comes.
    while (true) println(received.poll(500, MILLISECONDS) ?: break)
  }
  step("calculateUpdates") { service.calculateUpdates(callback) }
  step("calculateUpdates, a later caller") { service.calculateUpdates(callback) }
  step("refreshCallbacks", service::refreshCallbacks)
  step("recalculateUpdates", service::recalculateUpdates)
  step("finishUpdate", service::finishUpdate)
  // The list published here differs from the earlier one, so any line printed here came from a
  // delivery after dispose.
  step("dispose, then a backend report") {
    service.dispose()
    PluginManagerApi.getInstance().publishPluginUpdates(sessionId, remote + local)
  }
}
