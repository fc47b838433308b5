/*
 * Collects identity and build facts for the running app from the Android context. These are a
 * device id built from the secure ANDROID_ID setting, the package name, a version name and long
 * version code from the package manager, a fixed TV platform tag, and a debug or release label.
 * Each call to from re-reads everything, and nothing is cached.
 */
package com.example.quadroplayer

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.content.pm.PackageInfoCompat

object AppRuntimeInfoProvider {
    private const val PLATFORM_ANDROID_TV = "android_tv"
    private const val BUILD_TYPE_RELEASE = "release"
    private const val BUILD_TYPE_DEBUG = "debug"

    fun from(context: Context): AppRuntimeInfo {
        val packageManager = context.packageManager
        val packageName = context.packageName
        val packageInfo = getPackageInfoCompat(packageManager, packageName)
        // A null ANDROID_ID still yields a string, "tv-null", through the template below.
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )

        // A blank or null versionName falls back to 0.0.0. The build type is debug only when
        // FLAG_DEBUGGABLE is set, because the infix and binds tighter than !=.
        return AppRuntimeInfo(
            deviceId = "tv-$androidId",
            packageName = context.packageName,
            versionName = packageInfo.versionName?.takeIf { it.isNotBlank() } ?: "0.0.0",
            versionCode = PackageInfoCompat.getLongVersionCode(packageInfo),
            platform = PLATFORM_ANDROID_TV,
            buildType = if (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0) {
                BUILD_TYPE_DEBUG
            } else {
                BUILD_TYPE_RELEASE
            }
        )
    }

    /**
     * API 33 (TIRAMISU) and later use the PackageInfoFlags overload, and older releases use the
     * int overload, so both request the same zero flags.
     */
    private fun getPackageInfoCompat(packageManager: PackageManager, packageName: String): PackageInfo {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0)
        }
    }
}
