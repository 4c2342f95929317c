// Stand-in for the IDE's plugin model: only the id is read.
package com.intellij.ide.plugins.newui

data class PluginUiModel(val pluginId: String)
