package com.sellatia.trader.ui.client
