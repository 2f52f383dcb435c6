/*
 * Keeps one token string under a single preferences key and mirrors it in a volatile field, so
 * current() reads it without suspending. current() returns null until load() or save() has run in
 * this process, and save() and clear() change the field before they write to disk.
 */
package com.evnolin.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "session")

/**
 * JWT session storage, kept as plaintext in DataStore and cached in memory.
 */
class SessionManager(private val context: Context) {
    private val tokenKey = stringPreferencesKey("jwt")

    @Volatile
    private var inMemoryToken: String? = null

    fun current(): String? = inMemoryToken

    suspend fun load(): String? {
        // first() takes one snapshot of the store and stops collecting; a missing key gives null.
        val stored = context.dataStore.data.first()[tokenKey]
        inMemoryToken = stored
        return stored
    }

    suspend fun save(token: String) {
        inMemoryToken = token
        context.dataStore.edit { it[tokenKey] = token }
    }

    suspend fun clear() {
        inMemoryToken = null
        context.dataStore.edit { it.remove(tokenKey) }
    }
}
