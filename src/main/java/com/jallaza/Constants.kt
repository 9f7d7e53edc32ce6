/*
 * Holds fixed values shared across the app; the only one is a set of PDF and office document MIME
 * types, checked by membership.
 */
package com.jallaza

object Constants {

  // Direct links to these document types open with external apps
  val EXTERNAL_MIME_TYPES = setOf(
    "application/pdf",
    "application/msword",
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
    "application/vnd.ms-excel",
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    "application/vnd.ms-powerpoint",
    "application/vnd.openxmlformats-officedocument.presentationml.presentation"
  )
}
