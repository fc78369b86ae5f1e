/*
 * Reads settings, checks for a newer build and installs a downloaded APK through the system
 * installer. prefs is lateinit, so it must be assigned before getOverlayTypes or anything else
 * reads settings. installApk asks for install permission first, and only once it is granted builds
 * a content URI and starts a view intent. checkForUpdate fetches version JSON on the IO
 * dispatcher.
 */
package app.core

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppUpdater {
    companion object {
        val sharedInstance = AppUpdater()
        val defaultInstance = AppUpdater()

        lateinit var prefs: SharedPreferences

        fun getOverlayTypes(): ArrayList<String> {
            // The stored list is split on commas and blank entries are dropped. For example,
            // "ice,,animals" gives [ice, animals], and an empty stored string gives an empty list.
            return (prefs.getString("overlay_types", "ice,animals,roadworks") ?: "").split(',').filterTo(ArrayList()) { !it.isBlank() }
        }

        // The same preferences and quick-button list under the names other files use.
        var sp: SharedPreferences by ::prefs
        fun buttons(): List<String> = getOverlayTypes()
        fun overlayTypes() = getOverlayTypes()
        fun setButtons(ids: List<String>) {
            prefs.edit().putString("overlay_types", ids.take(3).joinToString(",")).apply()
        }

        fun installApk(ctx: Context, f: File) {
            // Without install permission the user is sent to the settings screen and nothing is
            // installed, so the caller must call again after permission is granted.
            if (!ctx.packageManager.canRequestPackageInstalls()) {
                ctx.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${ctx.packageName}")
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                return
            }
            val authority = "${ctx.packageName}.fileprovider"

            // Build the content:// URI from the longest configured FileProvider root containing the file
            val uri = FileProvider.getUriForFile(ctx, authority, f)
            val target = try {
                // The canonical path resolves symlinks and "..", so the prefix match against roots
                // compares real locations.
                f.canonicalPath
            } catch (e: IOException) {
                throw IllegalArgumentException ("Failed to resolve canonical path for $f")
            }
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            ctx.startActivity(intent)
        }

        /** The update the server offers (/v1/version), or null when there is none or it cannot be asked. */
        suspend fun check(): Info? = sharedInstance.checkForUpdate()

        /**
         * Downloads the offered APK (/v1/apk) into the cache, reporting percent, then hands it to the
         * installer. Failures throw, so the caller can show them.
         */
        suspend fun install(ctx: Context, info: Info, onProgress: (Int) -> Unit) {
            val file = withContext(Dispatchers.IO, ApkDownloader(ctx) { onProgress((it * 100).toInt()) })
            installApk(ctx, file)
        }
    }
    suspend fun checkForUpdate(): Info? {
        try {
            val json = withContext(Dispatchers.IO) { FetchLatestVersion() } as JSONObject
            // Only a versionCode above 2 counts as newer. A missing field reads as 0, and any
            // exception also yields null.
            return if (json.optInt("versionCode") > 2) Info(json.optInt("versionCode"), json.optString("versionName"), json.optString("notes")) else null
        } catch (e: Exception) {
            return null
        }
    }
}
