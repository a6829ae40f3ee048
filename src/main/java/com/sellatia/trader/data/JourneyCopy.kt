/*
 * Bundles four display strings (eyebrow, title, body text and button label) into one immutable
 * value with generated equality and copy.
 */
package com.sellatia.trader.data

data class JourneyCopy(
  val eyebrow: String,
  val title: String,
  val text: String,
  val button: String,
)
