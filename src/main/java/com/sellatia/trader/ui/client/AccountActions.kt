/*
 * Groups the callbacks for security sessions, password, profile, email verification and KYC
 * documents into one value. Every callback defaults to a no-op, so a caller supplies only those it
 * handles.
 */
package com.sellatia.trader.ui.client

import android.net.Uri

/**
 * As a data class, two instances are equal only when every lambda they hold is equal, which
 * usually means the same lambda instance.
 */
data class AccountActions(
  val onLoadSecurity: () -> Unit = {},
  val onRevokeSession: (String) -> Unit = {},
  val onChangePassword: (String, String) -> Unit = { _, _ -> },
  val onLoadProfile: () -> Unit = {},
  val onSaveProfile: (String, String, String) -> Unit = { _, _, _ -> },
  val onResendVerification: () -> Unit = {},
  val onLoadKyc: () -> Unit = {},
  val onSaveKyc: (Map<String, String>) -> Unit = {},
  val onUploadKyc: (String, Uri) -> Unit = { _, _ -> },
  val onDeleteKycDocument: (String) -> Unit = {},
  val onSubmitKyc: () -> Unit = {},
  val onClearNotice: () -> Unit = {},
)
