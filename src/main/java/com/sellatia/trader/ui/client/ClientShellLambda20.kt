/*
 * Bundles a client state, a tab, a theme preference, a flag, ten integers, six action objects and
 * a long list of callbacks into an object that can be called with two arguments. Calling it does
 * nothing but forward all stored values, then the two arguments, to clientShellLambda20 and return
 * that call's result. The properties cannot be reassigned, so repeated calls always pass the same
 * values, and a different setup needs a new instance.
 */
package com.sellatia.trader.ui.client

import androidx.compose.runtime.Composer
import com.sellatia.trader.ClientState
import com.sellatia.trader.data.ThemePreference

/** Composable content that forwards its captured state and callbacks to [clientShellLambda20]. */
class ClientShellLambda20(
    val state: ClientState,
    val action1: () -> Unit,
    val action2: () -> Unit,
    val action3: () -> Unit,
    val action4: () -> Unit,
    val action5: (Any?) -> Unit,
    val action6: (Any?, Any?) -> Any?,
    val action7: (Any?) -> Unit,
    val action8: (Any?) -> Unit,
    val action9: (Any?) -> Unit,
    val action10: (Any?) -> Unit,
    val action11: (Any?) -> Unit,
    val action12: (Any?) -> Unit,
    val supportActions: SupportActions,
    val action14: () -> Unit,
    val connectActions: ConnectActions,
    val action16: () -> Unit,
    val action17: (Any?) -> Unit,
    val action18: () -> Unit,
    val action19: () -> Unit,
    val action20: () -> Unit,
    val action21: () -> Unit,
    val action22: (Any?) -> Unit,
    val action23: (Any?) -> Unit,
    val action24: (Any?) -> Unit,
    val action25: (Any?) -> Unit,
    val action26: (Any?) -> Unit,
    val action27: (Any?) -> Unit,
    val action28: (Any?, Any?) -> Any?,
    val action29: (Any?) -> Unit,
    val action30: () -> Unit,
    val action31: () -> Unit,
    val action32: (Any?) -> Unit,
    val accountActions: AccountActions,
    val action34: () -> Unit,
    val action35: (Any?) -> Unit,
    val action36: () -> Unit,
    val action37: () -> Unit,
    val action38: (Any?) -> Unit,
    val action39: () -> Unit,
    val action40: () -> Unit,
    val action41: () -> Unit,
    val action42: (Any?, Any?, Any?, Any?) -> Any?,
    val action43: () -> Unit,
    val action44: () -> Unit,
    val action45: () -> Unit,
    val themePreference: ThemePreference,
    val action47: (Any?) -> Unit,
    val action48: () -> Unit,
    val action49: () -> Unit,
    val action50: () -> Unit,
    val action51: () -> Unit,
    val tab: ClientTab,
    val flag: Boolean,
    val action54: (Any?) -> Unit,
    val action55: (Any?) -> Unit,
    val action56: () -> Unit,
    val action57: (Any?) -> Unit,
    val planActions: PlanActions,
    val action59: () -> Unit,
    val action60: () -> Unit,
    val action61: () -> Unit,
    val signUpActions: SignUpActions,
    val setupActions: SetupActions,
    val number1: Int,
    val number2: Int,
    val number3: Int,
    val number4: Int,
    val number5: Int,
    val number6: Int,
    val number7: Int,
    val number8: Int,
    val number9: Int,
    val number10: Int,
) : (Any?, Any?) -> Any? {
    // The two arguments arrive untyped and are cast below: p1 to Composer and p2 to Int. A wrong
    // type, or null for p2, makes the cast throw, so the call to clientShellLambda20 never
    // happens.
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Each value is matched to a parameter of clientShellLambda20 by its position in this
        // list. If a property is added, removed or moved in the constructor, this call must change
        // in the same way. Values of the same type standing side by side, such as number1 to
        // number10 or the () -> Unit callbacks, can be mixed up without the compiler noticing.
        return clientShellLambda20(state, action1, action2, action3, action4, action5, action6, action7, action8, action9, action10, action11, action12, supportActions, action14, connectActions, action16, action17, action18, action19, action20, action21, action22, action23, action24, action25, action26, action27, action28, action29, action30, action31, action32, accountActions, action34, action35, action36, action37, action38, action39, action40, action41, action42, action43, action44, action45, themePreference, action47, action48, action49, action50, action51, tab, flag, action54, action55, action56, action57, planActions, action59, action60, action61, signUpActions, setupActions, number1, number2, number3, number4, number5, number6, number7, number8, number9, number10, p1 as Composer, p2 as Int)
    }
}
