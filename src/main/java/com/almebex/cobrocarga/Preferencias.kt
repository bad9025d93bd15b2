/*
 * Keeps the device configuration in one shared preferences DataStore named cobrocarga, reached
 * through the Context extension.
 */
package com.almebex.cobrocarga

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

// ---------- Configuración del dispositivo (DataStore) ----------
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "cobrocarga")

/**
 * The app shows its configuration screen when this shop id key is missing.
 */
val KEY_NEGOCIO_ID: Preferences.Key<String> = stringPreferencesKey("negocio_id")
val KEY_NEGOCIO_NOMBRE: Preferences.Key<String> = stringPreferencesKey("negocio_nombre")

suspend fun Context.guardarOperador(nombre: String) {
    // edit is an atomic read-modify-write: it leaves the other keys untouched and returns once the
    // change is persisted.
    dataStore.edit { it[KEY_OPERADOR] = nombre }
}
