/*
 * Stores home and work addresses in a preferences DataStore and streams them as Addresses.
 */
package com.melvora.app.data.settings

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.dataStore by preferencesDataStore(name = "nextbus_settings")

/** Simple saved places: home + work. */
class SettingsRepository(private val context: Context) {

    private object Keys {
        val HOME = stringPreferencesKey("home_address")
        val WORK = stringPreferencesKey("work_address")
    }

    // Missing keys become empty strings, so a fresh store emits blank addresses.
    val addresses: Flow<Addresses> = context.dataStore.data.map { p ->
        Addresses(home = p[Keys.HOME].orEmpty(), work = p[Keys.WORK].orEmpty())
    }

    // Both keys are written in one edit, so collectors never see one address updated alone.
    suspend fun save(home: String, work: String) {
        context.dataStore.edit { p ->
            p[Keys.HOME] = home
            p[Keys.WORK] = work
        }
    }
}
