/*
 * Hosts the Compose UI under NextBusTheme. On Android 13 and later, onCreate first asks for
 * notification permission when it is not yet granted, and then sets the content.
 */
package com.melvora.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.melvora.app.ui.AppRoot
import com.melvora.app.ui.theme.NextBusTheme

/** Single-activity host for the Compose UI. */
class MainActivity : ComponentActivity() {

    /**
     * The launcher must be registered before the activity starts, so it is created as a field. Its
     * callback ignores the result, so the UI runs the same whether the user grants or denies.
     */
    private val notificationPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* best-effort */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestNotificationPermissionIfNeeded()
        setContent { NextBusTheme { AppRoot() } }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
