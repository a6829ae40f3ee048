/*
 * Who authored a chat message: user, AI, team or system.
 */
package com.sellatia.trader.data

enum class ChatRole { USER, AI, TEAM, SYSTEM }
