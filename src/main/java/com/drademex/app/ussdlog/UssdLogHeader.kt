package com.drademex.app.ussdlog

import android.content.Context
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat

/**
 * What a support reader needs beside the log's lines: which app build wrote it, on which device
 * and Android version, since carrier dialogs differ by maker and release.
 */
fun ussdLogHeader(context: Context): String {
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    return listOf(
        "app ${context.packageName} ${info.versionName} (${PackageInfoCompat.getLongVersionCode(info)})",
        "device ${Build.MANUFACTURER} ${Build.MODEL}",
        "android ${Build.VERSION.RELEASE} (sdk ${Build.VERSION.SDK_INT})",
    ).joinToString("\n")
}
