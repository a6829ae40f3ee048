/*
 * One titled part of a terms document, with its points as strings.
 */
package com.sellatia.trader.ui.client

data class TermsSection(
    val title:  String,
    val points: List<String>,
)
