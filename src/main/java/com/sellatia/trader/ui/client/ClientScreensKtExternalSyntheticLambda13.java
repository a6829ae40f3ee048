/*
 * Captures a text, two booleans, a callback, a long color and two ints so that a composable call
 * can run later. Invoking it with a Composer and an Integer passes every captured value, followed
 * by those two arguments, to one static ClientScreensKt method.
 */
package com.sellatia.trader.ui.client;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ClientScreensKtExternalSyntheticLambda13 implements Function2 {
    public final String text;
    public final boolean flag;
    public final boolean otherFlag;
    public final Function0 function0;
    public final long color;
    public final int changed;
    public final int defaults;

    public ClientScreensKtExternalSyntheticLambda13(String text, boolean flag, boolean otherFlag, Function0 function0, long color, int changed, int defaults) {
        this.text = text;
        this.flag = flag;
        this.otherFlag = otherFlag;
        this.function0 = function0;
        this.color = color;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object composer, Object changedArg) {
        return ClientScreensKt.$r8$lambda$q5LDbvmb1cCUZACWq16_c_ooAWA(this.text, this.flag, this.otherFlag, this.function0, this.color, this.changed, this.defaults, (Composer) composer, (Integer) changedArg);
    }
}
