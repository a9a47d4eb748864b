/*
 * Manages a set of folder paths saved as a JSON array string under one preference key, along with
 * two boolean display flags. addCleanFolder reads the set, adds a path and writes it back.
 * getCleanFolderUris matches the app's persisted URI permissions against the set by path.
 * disableCleanFolders releases those matched permissions and then deletes the key.
 */
package com.zalroria.sample_app

import android.content.Context
import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.content.SharedPreferences
import android.net.Uri
import androidx.preference.PreferenceManager
import miveren.hlibs.java.S
import org.json.JSONArray

class ConfigManage(val context: Context) {

    fun addCleanFolder(folder: String) {
        val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The "[]" default makes a missing key parse as an empty set.
        val set: MutableSet<String> = S.JSONArraytoSet(JSONArray(sharedPreferences.getString(context.getString(R.string.conf_ignore_folders), "[]")))
        // The write is skipped when the path is already stored, so each path appears only once.
        if (!set.contains(folder)) {
            set.add(folder)
            sharedPreferences.edit()
                .putString(context.getString(R.string.conf_ignore_folders), S.setToJSONArray(set).toString())
                .apply()
        }
    }

    fun disableCleanFolders() {
        // This must run before the key is removed, because the matching depends on the stored set.
        for (ele in getCleanFolderUris()) {
            try {
                // Failures are ignored for each URI, so the remaining URIs are still released and
                // the key is still removed.
                context.contentResolver.releasePersistableUriPermission(ele, FLAG_GRANT_READ_URI_PERMISSION)
            } catch (e: Exception) {
            }
        }
        val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        sharedPreferences.edit().remove(context.getString(R.string.conf_ignore_folders)).apply()
    }

    fun getCleanFolders(): Set<String> {
        val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        return S.JSONArraytoSet(JSONArray(sharedPreferences.getString(context.getString(R.string.conf_ignore_folders), "[]")))
    }

    fun isShowCleanButton(): Boolean {
        val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        return sharedPreferences.getBoolean(context.getString(R.string.conf_allow_cleanup_button), false)
    }

    fun getCleanFolderUris(): List<Uri> {
        val cleanFolders: Set<String> = getCleanFolders()
        val uris = ArrayList<Uri>()
        for (uriPermission in context.contentResolver.persistedUriPermissions) {
            // Only the URI's path is compared, not the full URI. A null path becomes the string
            // "null" through toString.
            if (cleanFolders.contains(uriPermission.uri.path.toString())) {
                uris.add(uriPermission.uri)
            }
        }
        return uris
    }

    fun isShortSpec(): Boolean {
        val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        return sharedPreferences.getBoolean(context.getString(R.string.conf_show_short_specs), false)
    }
}
