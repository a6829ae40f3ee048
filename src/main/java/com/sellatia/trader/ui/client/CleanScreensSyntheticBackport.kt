/*
 * Declares an empty class with no members, state or behavior.
 */
package com.sellatia.trader.ui.client

class CleanScreensSyntheticBackport0
