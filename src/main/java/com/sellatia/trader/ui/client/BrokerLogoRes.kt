package com.sellatia.trader.ui.client

import com.sellatia.trader.R
import com.sellatia.trader.data.brokerLogoCode

/**
 * The bundled broker logo drawables, keyed by logo code. A code without an entry
 * here resolves to null in [brokerLogoRes].
 */
val BROKER_LOGO_RES: Map<String, Int> = mapOf(
    "ADMIRALS" to R.drawable.broker_admirals,
    "ALPARI" to R.drawable.broker_alpari,
    "AMARKETS" to R.drawable.broker_amarkets,
    "ATFX" to R.drawable.broker_atfx,
    "AVATRADE" to R.drawable.broker_avatrade,
    "AXI" to R.drawable.broker_axi,
    "AXIORY" to R.drawable.broker_axiory,
    "BLACKBULL" to R.drawable.broker_blackbull,
    "BLUEBERRY" to R.drawable.broker_blueberry,
    "CENTURY" to R.drawable.broker_century,
    "CFI" to R.drawable.broker_cfi,
    "DARWINEX" to R.drawable.broker_darwinex,
    "DERIV" to R.drawable.broker_deriv,
    "DOOPRIME" to R.drawable.broker_dooprime,
    "EIGHTCAP" to R.drawable.broker_eightcap,
    "EQUITI" to R.drawable.broker_equiti,
    "ERRANTE" to R.drawable.broker_errante,
    "EXNESS" to R.drawable.broker_exness,
    "FBS" to R.drawable.broker_fbs,
    "FPMARKETS" to R.drawable.broker_fpmarkets,
    "FUSION" to R.drawable.broker_fusion,
    "FXPRO" to R.drawable.broker_fxpro,
    "FXTM" to R.drawable.broker_fxtm,
    "GOMARKETS" to R.drawable.broker_gomarkets,
    "HANTEC" to R.drawable.broker_hantec,
    "HEADWAY" to R.drawable.broker_headway,
    "HFM" to R.drawable.broker_hfm,
    "ICMARKETS" to R.drawable.broker_icmarkets,
    "INSTAFOREX" to R.drawable.broker_instaforex,
    "IRONFX" to R.drawable.broker_ironfx,
    "JUSTMARKETS" to R.drawable.broker_justmarkets,
    "LITEFINANCE" to R.drawable.broker_litefinance,
    "METAQUOTES" to R.drawable.broker_metaquotes,
    "MULTIBANK" to R.drawable.broker_multibank,
    "NORDFX" to R.drawable.broker_nordfx,
    "ORBEX" to R.drawable.broker_orbex,
    "PEPPERSTONE" to R.drawable.broker_pepperstone,
    "PUPRIME" to R.drawable.broker_puprime,
    "ROBOFOREX" to R.drawable.broker_roboforex,
    "SCOPE" to R.drawable.broker_scope,
    "SKILLING" to R.drawable.broker_skilling,
    "SWISSQUOTE" to R.drawable.broker_swissquote,
    "TAUREX" to R.drawable.broker_taurex,
    "TENEX" to R.drawable.broker_tenex,
    "THINKMARKETS" to R.drawable.broker_thinkmarkets,
    "TICKMILL" to R.drawable.broker_tickmill,
    "TMGM" to R.drawable.broker_tmgm,
    "ULTIMA" to R.drawable.broker_ultima,
    "VALETAX" to R.drawable.broker_valetax,
    "VANTAGE" to R.drawable.broker_vantage,
    "WELTRADE" to R.drawable.broker_weltrade,
    "WINDSOR" to R.drawable.broker_windsor,
    "XM" to R.drawable.broker_xm,
    "ZEROMARKETS" to R.drawable.broker_zeromarkets,
)

/**
 * The bundled drawable for a broker identity, or null when none is bundled. The
 * logo code is resolved with [com.sellatia.trader.data.brokerLogoCode].
 */
fun brokerLogoRes(name: String, code: String? = null): Int? =
    brokerLogoCode(name, code)?.let { BROKER_LOGO_RES[it] }
