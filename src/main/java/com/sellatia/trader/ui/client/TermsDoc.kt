/*
 * Holds one terms document: its id, title, summary and ordered sections.
 */
package com.sellatia.trader.ui.client

data class TermsDoc(
    val id:       String,
    val title:    String,
    val summary:  String,
    val sections: List<TermsSection>,
)
