/*
 * Keeps the site address, API address, outside link list and third-party cookie switch in one
 * process-wide object, filled by a blocking JSON fetch.
 */
package com.jallaza.util

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

import java.net.URL

object EndpointHelper {

  // The maker's endpoints server is not known here: the address is the system property endpoints.url,
  // by default the stand-in from stubs/ served on this machine
  private const val DEFAULT_ENDPOINTS_URL = "http://localhost:8099/endpoints.json"

  @Serializable
  private class Endpoints(
    val siteUrl: String,
    val apiUrl: String,
    val externalUrlList: List<String>,
    val enable3rdPartyCookies: Boolean
  )

  var siteUrl = ""
  var apiUrl = ""
  var externalUrlList = listOf<String>()
  var enable3rdPartyCookies = false

  // Fetches the endpoints on the calling thread; on any failure the earlier values stay
  fun updateEndpoints(callback: (Boolean) -> Unit) {
    val endpoints = try {
      // readText blocks until the whole body arrives; a document missing any of the four fields,
      // or an HTTP error status, throws and lands in the catch.
      Json.decodeFromString<Endpoints>(URL(System.getProperty("endpoints.url", DEFAULT_ENDPOINTS_URL)).readText())
    } catch (e: Exception) {
      null
    }
    // The four fields change together or not at all.
    if (endpoints != null) {
      siteUrl = endpoints.siteUrl
      apiUrl = endpoints.apiUrl
      externalUrlList = endpoints.externalUrlList
      enable3rdPartyCookies = endpoints.enable3rdPartyCookies
    }
    // The callback runs on this thread on both paths, with true only after an update.
    callback(endpoints != null)
  }
}
