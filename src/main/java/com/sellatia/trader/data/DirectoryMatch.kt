package com.sellatia.trader.data

/**
 * Decides whether a directory row already covers a connect broker.
 * Matching itself is [coveredBy].
 */
internal object DirectoryMatch {

    /**
     * Gives the same answer as coveredBy for the same entry and broker.
     */
    fun covers(entry: DirectoryBroker, broker: ConnectBroker): Boolean = entry.coveredBy(broker)
}
