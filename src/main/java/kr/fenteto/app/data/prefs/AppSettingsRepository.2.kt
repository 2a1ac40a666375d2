package kr.fenteto.app.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate gives one shared DataStore per process; opening a second instance on
 * "fenteto_settings" would throw.
 */
val Context.fenteToDataStore: DataStore<Preferences> by preferencesDataStore(name = "fenteto_settings")
