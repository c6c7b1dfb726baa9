package com.drademex.app.sms

import android.net.Uri
import android.provider.Telephony

/**
 * The box of the phone's SMS store that a query reads, by the content uri the store gives it.
 */
enum class SMSType(val uri: Uri) {
    Inbox(Telephony.Sms.Inbox.CONTENT_URI),
    Sent(Telephony.Sms.Sent.CONTENT_URI),
    Draft(Telephony.Sms.Draft.CONTENT_URI),
}
