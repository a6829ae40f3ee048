/*
 * Holds every argument of one orderTicket call so the Compose runtime can replay it. When that
 * scope is invalidated, the runtime invokes this object with a fresh Composer, and the same row,
 * ticket, decision, callbacks, texts and modifier are passed back unchanged.
 */
package com.sellatia.trader.ui.mt5

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.sellatia.trader.ManualTicket
import com.sellatia.trader.data.MobileMarketRow
import com.sellatia.trader.data.RiskDecision

/** Restarts the order ticket composition with the captured arguments. */
class Mt5OrderTicketLambda4(
    private val row: MobileMarketRow,
    private val ticket: ManualTicket,
    private val decision: RiskDecision?,
    private val overrideAck: Boolean,
    private val onPlaceOrder: (Any?, Any?, Any?, Any?) -> Unit,
    private val onClose: () -> Unit,
    private val onEmergencyStop: () -> Unit,
    private val log: String,
    private val status: String,
    private val modifier: Modifier,
    private val changed: Int,
    private val default: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, force: Int) {
        // Bit 0 of the stored changed mask is set before it goes through updateChangedFlags, so a
        // mask of 6 becomes 7. The default mask is forwarded exactly as captured.
        orderTicket(
            this.row,
            this.ticket,
            this.decision,
            this.overrideAck,
            this.onPlaceOrder,
            this.onClose,
            this.onEmergencyStop,
            this.log,
            this.status,
            this.modifier,
            composer,
            updateChangedFlags(this.changed or 1),
            this.default,
        )
    }
}
