/*
 * Wraps a fixed set of shell state, action holders, callbacks and Ints in an object that can be
 * called as a (Composer, Int) -> Unit function, so that clientShellLambda34 can run later with the
 * same inputs. The constructor stores every argument once, and each call to invoke supplies only
 * the composer and one Int, which are passed after the stored values. The property list matches
 * ClientShellLambda9 one for one, and only the called function differs. A change to the shared
 * parameter list must therefore be made in both classes and in both target functions, or the calls
 * will not compile.
 */
package com.sellatia.trader.ui.client

import androidx.compose.runtime.Composer

import com.sellatia.trader.ClientState
import com.sellatia.trader.data.ThemePreference

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function4

// Keeps the captured shell arguments and hands them, with the composer and flags, to the lambda body.
internal class ClientShellLambda34(
    val state: ClientState,
    val onAction1: Function0<*>,
    val onAction2: Function0<*>,
    val onAction3: Function0<*>,
    val onAction4: Function0<*>,
    val onValue5: Function1<*, *>,
    val onPair6: Function2<*, *, *>,
    val onValue7: Function1<*, *>,
    val onValue8: Function1<*, *>,
    val onValue9: Function1<*, *>,
    val onValue10: Function1<*, *>,
    val onValue11: Function1<*, *>,
    val onValue12: Function1<*, *>,
    val supportActions: SupportActions,
    val onAction14: Function0<*>,
    val connectActions: ConnectActions,
    val onAction16: Function0<*>,
    val onValue17: Function1<*, *>,
    val onAction18: Function0<*>,
    val onAction19: Function0<*>,
    val onAction20: Function0<*>,
    val onAction21: Function0<*>,
    val onValue22: Function1<*, *>,
    val onValue23: Function1<*, *>,
    val onValue24: Function1<*, *>,
    val onValue25: Function1<*, *>,
    val onValue26: Function1<*, *>,
    val onValue27: Function1<*, *>,
    val onPair28: Function2<*, *, *>,
    val onValue29: Function1<*, *>,
    val onAction30: Function0<*>,
    val onAction31: Function0<*>,
    val onValue32: Function1<*, *>,
    val accountActions: AccountActions,
    val onAction34: Function0<*>,
    val onValue35: Function1<*, *>,
    val onAction36: Function0<*>,
    val onAction37: Function0<*>,
    val onValue38: Function1<*, *>,
    val onAction39: Function0<*>,
    val onAction40: Function0<*>,
    val onAction41: Function0<*>,
    val onQuad42: Function4<*, *, *, *, *>,
    val onAction43: Function0<*>,
    val onAction44: Function0<*>,
    val onAction45: Function0<*>,
    val themePreference: ThemePreference,
    val onValue47: Function1<*, *>,
    val onAction48: Function0<*>,
    val onAction49: Function0<*>,
    val onAction50: Function0<*>,
    val onAction51: Function0<*>,
    val tab: ClientTab,
    val flag: Boolean,
    val onValue54: Function1<*, *>,
    val onValue55: Function1<*, *>,
    val onAction56: Function0<*>,
    val onValue57: Function1<*, *>,
    val planActions: PlanActions,
    val onAction59: Function0<*>,
    val onAction60: Function0<*>,
    val onAction61: Function0<*>,
    val signUpActions: SignUpActions,
    val setupActions: SetupActions,
    val value64: Int,
    val value65: Int,
    val value66: Int,
    val value67: Int,
    val value68: Int,
    val value69: Int,
    val value70: Int,
    val value71: Int,
    val value72: Int,
    val value73: Int,
) : Function2<Composer, Int, Unit> {
    // Any caller that holds this object as a Function2<Composer, Int, Unit> reaches the body
    // through this method. The object holds nothing but immutable properties, so every call passes
    // the same captured values, and only composer and value change from one call to the next.
    override fun invoke(composer: Composer, value: Int) {
        // Arguments are positional: the captured values go in constructor order, then composer,
        // with value last. Many neighbouring parameters share a type, such as the runs of
        // Function0 and Function1 and the ten Ints from value64 to value73. Swapping two of them
        // still compiles but connects the wrong callback or number, so reorder them only together
        // with the target's parameter list. The fields use star-projected function types, so this
        // class places no limit on what the callbacks accept or return.
        clientShellLambda34(
            state, onAction1, onAction2, onAction3, onAction4,
            onValue5, onPair6, onValue7, onValue8, onValue9,
            onValue10, onValue11, onValue12, supportActions, onAction14,
            connectActions, onAction16, onValue17, onAction18, onAction19,
            onAction20, onAction21, onValue22, onValue23, onValue24,
            onValue25, onValue26, onValue27, onPair28, onValue29,
            onAction30, onAction31, onValue32, accountActions, onAction34,
            onValue35, onAction36, onAction37, onValue38, onAction39,
            onAction40, onAction41, onQuad42, onAction43, onAction44,
            onAction45, themePreference, onValue47, onAction48, onAction49,
            onAction50, onAction51, tab, flag, onValue54,
            onValue55, onAction56, onValue57, planActions, onAction59,
            onAction60, onAction61, signUpActions, setupActions, value64,
            value65, value66, value67, value68, value69,
            value70, value71, value72, value73, composer, value
        )
    }
}
