/*
 * Robolectric tests of the help features, each driving the view model against the test backend.
 * The chat test sets the backend's per-user usage counters under its lock to reach the daily
 * limits without making that many calls. The voice-desk test logs a separate backend client in as
 * the same user to fund the practice account and read positions, so the desk's trade is checked on
 * the backend itself. The ticket test waits for the thread and the list to agree after every
 * action.
 */
package com.sellatia.trader.jobs

import com.sellatia.trader.data.ChatRole
import com.sellatia.trader.data.KavixBackendClient
import com.sellatia.trader.data.MemorySessionStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Help: J38 AI chat, J39 quick answers, J40 tickets, J41 live help sheet, J42 voice desk. */
@RunWith(RobolectricTestRunner::class)
class HelpJobsTest : StandInTest() {
    /**
     * The user whose backend counters the chat test changes and whose sign-in codes the voice test
     * reads.
     */
    private val email = "ann@example.com"

    @Test
    fun j38AiChatStreamsCountsAnswersLocallyInHindiReadsAloudStopsAtTheLimitAndHandsToTheTeam() {
        val vm = signedInVm(backend)
        waitFor { vm.s.account != null }
        vm.setSupportChatOpen(true)
        // Opening the chat loads the limits and shows a single AI entry, which single() checks.
        waitFor { vm.s.supportLimits != null }
        assertEquals(ChatRole.AI, vm.s.supportChat.single().role)
        vm.askAi("What is my balance?")
        // One answered question moves the chat counter to exactly 1.
        waitFor { !vm.s.aiChatBusy && vm.s.supportLimits?.chatUsed == 1 }
        val answer = vm.s.supportChat.last()
        // The failure message is the answer text itself; the answer must come from the AI and must
        // not be live.
        assertTrue(answer.text, answer.role == ChatRole.AI && answer.text.contains("holds") && !answer.live)
        // A trading-control question is answered on the phone, in the chosen language, without a turn.
        vm.setAiLanguage("hi")
        vm.askAi("stop trading")
        // Matched by the reply's opening words in the chosen language.
        waitFor { vm.s.supportChat.last().text.startsWith("Trading pause ya Emergency stop") }
        vm.naturalVoice(answer.text, "en")
        // One natural-voice reply moves the voice counter to 1.
        waitFor { vm.s.supportLimits?.voiceUsed == 1 }
        // Holding backend.st's lock keeps this write from racing the backend's own handling of
        // that user's record.
        synchronized(backend.st) { backend.st.byEmail(email)!!.voiceUsed = 5 }   // today's natural voice is spent
        vm.naturalVoice(answer.text, "en")
        // Once the voice limit is reached, the refusal arrives as a SYSTEM chat entry.
        waitFor { vm.s.supportChat.last().let { it.role == ChatRole.SYSTEM && it.text.contains("natural-voice replies are used") } }
        // Still 1: neither the locally answered question nor the voice calls used a chat turn.
        assertEquals(1, vm.s.supportLimits?.chatUsed)
        synchronized(backend.st) { backend.st.byEmail(email)!!.chatUsed = 20 }   // today's free answers are spent
        vm.setAiLanguage("en")
        vm.askAi("What is my balance?")
        // With the chat counter set to 20, the next question gets the limit notice instead of an
        // answer.
        waitFor { !vm.s.aiChatBusy && vm.s.supportChat.last().text.startsWith("Today's 20 KAVIX AI answers are used") }
        vm.askAi("I want to talk to a human")
        waitFor { vm.s.supportChatTicket != null }
        assertEquals("team", vm.s.supportMode)
        // The handoff opens a ticket, switches the mode to team and names the ticket's reference
        // in the last chat entry.
        assertTrue(vm.s.supportChat.last().text.contains(vm.s.supportChatTicket!!.reference))
    }

    @Test
    fun j39QuickHelpAnswersFromTheAccountOnThePhone() {
        val vm = signedInVm(backend)
        waitFor { vm.s.markets.isNotEmpty() }
        // Read straight after the call, with no wait, so the answer must already be set when
        // askSupport returns.
        vm.askSupport("What can I trade?")
        val answer = vm.s.supportAnswer!!
        assertFalse(answer.handedToHuman)
        // The answer must give the number of markets the account can trade.
        assertTrue(answer.text, answer.text.contains("${vm.s.markets.size}"))
        vm.clearSupportAnswer()
        assertEquals(null, vm.s.supportAnswer)
    }

    @Test
    fun j40SupportTicketIsOpenedListedRepliedToAndResolved() {
        val vm = signedInVm(backend)
        vm.loadSupport()
        // isEmpty() == true needs the list loaded and empty, not merely non-null.
        waitFor { vm.s.supportTickets?.isEmpty() == true }
        vm.openSupportTicket("ACCOUNT", "HIGH", "My deposit does not show. My OTP is 482913")
        waitFor { vm.s.supportThread != null && vm.s.supportTickets?.size == 1 }
        assertFalse(vm.s.supportThread.toString().contains("482913"))  // the code is in neither the subject nor the message
        val id = vm.s.supportThread!!.id
        assertEquals(id, vm.s.supportTickets!!.single().id)
        vm.replyToSupportTicket(id, "It was 500 USD.")
        // The reply must show up as the thread's last message, not from an agent, with the exact
        // text sent.
        waitFor { vm.s.supportThread?.messages?.last()?.let { !it.fromAgent && it.body == "It was 500 USD." } == true }
        vm.replyToSupportTicket(id, "It was 500 USD.")  // the same words again are a new message, not a repeat of the first
        waitFor { vm.s.supportThread?.messages?.count { it.body == "It was 500 USD." } == 2 }
        vm.resolveSupportTicket(id)
        waitFor { vm.s.supportThread?.status == "CLOSED" }
        waitFor { vm.s.supportTickets?.single()?.status == "CLOSED" }
        vm.replyToSupportTicket(id, "One more thing.")  // refused: the reason shows on the support screen
        // The refusal shows up in supportUnavailable rather than as a new message.
        waitFor { vm.s.supportUnavailable?.contains("is closed") == true }
    }

    @Test
    @Config(qualifiers = "w400dp-h860dp-xhdpi")
    fun j41LiveHelpSheetHandsTheChatToTheTeam() {
        val screen = shellSignedIn(backend)
        screen.tap("Account")
        screen.tap("Live chat & call")
        assertTrue(screen.dump(), screen.waitForText("KAVIX Live · chat & call"))
        screen.tap("Chat with the KAVIX team")
        val vm = screen.client
        // The tap alone must open a ticket and hand the chat to the team.
        assertTrue(screen.dump(), screen.waitUntil { vm.s.supportChatTicket != null })
        assertEquals("team", vm.s.supportMode)
        assertTrue(screen.dump(), screen.waitForText("Ticket ${vm.s.supportChatTicket!!.reference} opened"))
        // The live-help sheet closes once the ticket opens.
        assertTrue(screen.find("KAVIX Live · chat & call") == null)
    }

    @Test
    fun j42VoiceDeskTalksUnlocksByCodeAndPlacesAVoiceTrade() = runBlocking {
        val vm = signedInVm(backend, paid = true)
        // Waits for the demo account, the markets and a plan that allows trading before building
        // the desk.
        waitFor { vm.s.demo != null && vm.s.markets.isNotEmpty() && vm.s.planGate.canTrade }
        // A separate client in its own memory session, used to fund the account and read positions
        // straight from the backend.
        val client = KavixBackendClient(backend.baseUrl, store = MemorySessionStore()).apply { login(email, "Secret123") }
        client.fundPracticeAccount(vm.s.demo!!.accountId, "10000")
        val desk = vm.newVoiceDesk()
        // The amount funded above comes back in the balance answer with two decimals.
        assertTrue(desk.ask("What is my balance?").contains("holds 10000.00 USD"))
        desk.sendCode()
        assertNotNull(desk.state.value.codeSentTo)
        // The code the backend last sent to this user unlocks the desk.
        desk.verifyCode(backend.lastCodeFor(email)!!)
        assertTrue(desk.state.value.unlock!!.unlocked)
        desk.ask("buy 0.01 lots of EURUSD")
        // An order request first produces a verdict; the reply "yes" confirms it and clears the
        // draft.
        assertNotNull(desk.state.value.verdict)
        desk.ask("yes")
        assertEquals(null, desk.state.value.draft)
        // The confirmed order shows up as the account's only open position, for EURUSD.
        assertEquals("EURUSD", client.openPositions(vm.s.demo!!.accountId).single().symbol)
    }
}
