package com.jallaza

import kotlinx.serialization.Serializable

// A message that the page logs to the console through window.campusDevice.sendMessage
@Serializable
class ConsoleMessageData(
  val type: String,
  val url: String,
  val version: Int,
  val data: String = ""
)
