/*
 * Holds a ClientState, three callbacks of different arities, a Modifier and two ints, and on
 * invoke forwards them to a static ClientScreensKt method, followed by the Composer and Integer it
 * receives. The captured fields are final and set only in the constructor, so every invocation
 * passes the same captured values.
 */
package com.sellatia.trader.ui.client;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import com.sellatia.trader.ClientState;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ClientScreensKtExternalSyntheticLambda6 implements Function2 {
    public final ClientState state;
    public final Function1 function1;
    public final Function2 function2;
    public final Function0 function0;
    public final Modifier modifier;
    public final int changed;
    public final int defaults;

    public ClientScreensKtExternalSyntheticLambda6(ClientState state, Function1 function1, Function2 function2, Function0 function0, Modifier modifier, int changed, int defaults) {
        this.state = state;
        this.function1 = function1;
        this.function2 = function2;
        this.function0 = function0;
        this.modifier = modifier;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object composer, Object changedArg) {
        return ClientScreensKt.$r8$lambda$WzATi36lHtY2TNzxCMSz9p1C7OI(this.state, this.function1, this.function2, this.function0, this.modifier, this.changed, this.defaults, (Composer) composer, (Integer) changedArg);
    }
}
