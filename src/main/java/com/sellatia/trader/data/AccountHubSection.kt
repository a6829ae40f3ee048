/*
 * Defines the twelve account hub sections as enum constants, each carrying a display title and a
 * one-line summary. Declaration order is the enum's ordinal order, so anything iterating the
 * values sees them from Profile first to Account controls last.
 */
package com.sellatia.trader.data

/** Sections of the account hub, each with a title and a one-line summary. */
enum class AccountHubSection(val title: String, val summary: String) {
    PROFILE("Profile", "Personal details and verification"),
    TRADING_ACCOUNTS("Trading accounts", "Accounts, brokers and connections"),
    FUNDS("Funds", "Deposit, withdraw and transaction history"),
    SECURITY("Security", "Password, devices and active sessions"),
    APPEARANCE("Appearance", "Dark, light or system theme"),
    NOTIFICATIONS("Notifications", "Choose the alerts that matter"),
    SUPPORT("Support", "Tickets, FAQs and contact options"),
    KYC("Identity verification", "Status, documents and review progress"),
    SUBSCRIPTION("Subscription", "Plan, features and billing history"),
    PREFERENCES("Preferences", "Language, markets and risk profile"),
    LEGAL("Legal", "Terms, privacy and risk disclosures"),
    ACCOUNT_CONTROLS("Account controls", "Logout and account requests"),
}
