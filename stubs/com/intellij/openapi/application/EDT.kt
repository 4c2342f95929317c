// Stand-in for the IDE's threading: the EDT is Swing's, and modality adds nothing.
package com.intellij.openapi.application

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlin.coroutines.EmptyCoroutineContext

val Dispatchers.EDT get() = Dispatchers.Swing

object ModalityState {
  fun any() = this
}

fun ModalityState.asContextElement() = EmptyCoroutineContext
