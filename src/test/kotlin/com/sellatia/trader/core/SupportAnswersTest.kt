/*
 * Checks how questions match support topics and how canned answers are built only from facts
 * present in SupportContext.
 */
package com.sellatia.trader.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SupportAnswersTest {

    @Test
    fun matchingIgnoresCaseAndTheFirstOfferedTopicWins() {
        // Matching trims the input and ignores case, and "rejected" maps to REFUSED.
        assertEquals(SupportTopic.WITHDRAW, SupportAnswers.match("  How do I WITHDRAW?  "))
        assertEquals(SupportTopic.REFUSED, SupportAnswers.match("my order was rejected"))
        // SETUP is offered before AUTOPILOT, ADD_FUNDS before WITHDRAW.
        assertEquals(SupportTopic.SETUP, SupportAnswers.match("autopilot setup"))
        assertEquals(SupportTopic.ADD_FUNDS, SupportAnswers.match("deposit or withdraw"))
        // A greeting or an unrelated question matches no topic.
        assertNull(SupportAnswers.match("hi"))
        assertNull(SupportAnswers.match("what is the weather"))
    }

    @Test
    fun anUnknownQuestionIsDeclinedAndHandedToAPerson() {
        val a = SupportAnswers.answer("tell me a joke", SupportContext())
        // An unmatched question gets a null topic and the UNKNOWN text, and is handed to a person.
        assertEquals(SupportAnswer(null, SupportAnswers.UNKNOWN, handedToHuman = true), a)
    }

    @Test
    fun answersSpeakOnlyFromKnownAccountFacts() {
        // With an empty context the answer says no account is connected. With filled fields it
        // prints the login and balance.
        val none = SupportAnswers.answer(SupportTopic.ACCOUNT_DETAILS, SupportContext())
        assertTrue(none.text.startsWith("No MT5 account is connected yet."))
        val some = SupportAnswers.answer(SupportTopic.ACCOUNT_DETAILS, SupportContext(currency = "EUR", balance = "10.00", accountNumber = "42"))
        assertTrue(some.text.startsWith("Login: 42\nBalance: EUR 10.00\n"))
        // A demo account answers "No." to the real-money question, and an empty context mentions
        // that no account is connected.
        assertTrue(SupportAnswers.answer("is it real money", SupportContext(accountKind = "Demo", brokerAccount = "X")).text.startsWith("No."))
        assertTrue(SupportAnswers.answer(SupportTopic.REAL_MONEY, SupportContext()).text.contains("No MT5 account is connected yet"))
        // A pack name alone is not enough to quote the risk. Once riskPerTrade is known, it is
        // shown in USD.
        val onlyName = SupportAnswers.answer(SupportTopic.RISK_PER_TRADE, SupportContext(packName = "Guard"))
        assertFalse(onlyName.text.contains("Guard"))
        assertTrue(SupportAnswers.answer(SupportTopic.RISK_PER_TRADE, SupportContext(packName = "Guard", riskPerTrade = "5")).text.contains("USD 5"))
    }

    @Test
    fun onlyADeskHaltOrAnUnloadedListReachesAPerson() {
        // A halt reason is quoted and hands the user to a person, while an active autopilot does
        // not. A missing instrument count hands off, and a blank lastRefusal counts as no refusal.
        val halted = SupportAnswers.answer(SupportTopic.AUTOPILOT, SupportContext(autopilotStatus = "HALTED", autopilotHaltReason = "desk"))
        assertTrue(halted.handedToHuman && halted.text.contains("\"desk\""))
        assertFalse(SupportAnswers.answer(SupportTopic.AUTOPILOT, SupportContext(autopilotStatus = "ACTIVE")).handedToHuman)
        assertTrue(SupportAnswers.answer(SupportTopic.INSTRUMENTS, SupportContext()).handedToHuman)
        assertFalse(SupportAnswers.answer(SupportTopic.INSTRUMENTS, SupportContext(instrumentCount = 8)).handedToHuman)
        assertTrue(SupportAnswers.answer(SupportTopic.REFUSED, SupportContext(lastRefusal = " ")).text.startsWith("Nothing has been refused"))
    }
}
