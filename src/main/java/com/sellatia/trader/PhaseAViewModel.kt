/*
 * Drives a screen's state from the repository: creation triggers a full load of markets, AI status
 * and session, then the plan for the selected symbol. Each step copies its results into one
 * StateFlow. Offline failures switch the state to a fallback with a message instead of
 * propagating.
 */
package com.sellatia.trader

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sellatia.trader.data.BackendState
import com.sellatia.trader.data.KavixApiRepository
import com.sellatia.trader.data.KavixMobileRepository
import com.sellatia.trader.data.OfflinePhaseAException
import com.sellatia.trader.data.PhaseAState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PhaseAViewModel(
    private val repository: KavixMobileRepository = KavixApiRepository(),
) : ViewModel() {
    /**
     * Every update replaces the whole value via copy, so fields not named in a step keep their
     * previous values.
     */
    private val _state = MutableStateFlow(PhaseAState())
    val state: StateFlow<PhaseAState> = _state.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            load(_state.value.selectedSymbol)
        }
    }

    fun selectSymbol(symbol: String) {
        _state.value = _state.value.copy(selectedSymbol = symbol)
        // The symbol is stored before the plan loads, so the new selection shows while the request
        // runs; backend status is not reloaded.
        viewModelScope.launch { loadPlan(symbol) }
    }

    private suspend fun load(symbol: String) {
        _state.value = _state.value.copy(backendState = BackendState.CONNECTING, loading = true, errorMessage = null)
        try {
            val markets = repository.marketSnapshot()
            val (healthy, marketOpen) = repository.aiStatus()
            val session = repository.marketSession()
            // loading stays true here; the following loadPlan call is what clears it.
            _state.value = _state.value.copy(
                backendState = BackendState.CONNECTED,
                backendHealthy = healthy,
                marketOpen = marketOpen,
                session = session,
                markets = markets,
            )
            loadPlan(_state.value.selectedSymbol)
        } catch (_: OfflinePhaseAException) {
            _state.value = _state.value.copy(
                backendState = BackendState.OFFLINE_FALLBACK,
                backendHealthy = false,
                marketOpen = false,
                loading = false,
                errorMessage = "Backend offline — simulated mode remains available.",
            )
        }
    }

    private suspend fun loadPlan(symbol: String) {
        try {
            _state.value = _state.value.copy(plan = repository.aiPlan(symbol = symbol), loading = false, errorMessage = null, updatedAt = System.currentTimeMillis())
        } catch (error: OfflinePhaseAException) {
            // An offline plan failure keeps the previous plan and backend status; only loading and
            // the message change.
            _state.value = _state.value.copy(loading = false, errorMessage = error.message)
        }
    }
}
