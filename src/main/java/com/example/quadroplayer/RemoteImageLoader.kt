/*
 * Fetches an image with OkHttp on one background thread, decodes it with BitmapFactory and hands
 * the bitmap to the main thread, where loadInto sets it and then calls onSuccess. Each kind of
 * failure becomes null in download: an exception, a non-2xx status, a missing body or bytes that
 * do not decode. When download returns null, loadInto posts nothing and onSuccess is never called.
 */
package com.example.quadroplayer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads an image off the main thread and shows it in an ImageView. onSuccess runs on the main
 * thread after the bitmap is set; a failed download leaves the view as it was.
 */
class RemoteImageLoader(
    private val http: OkHttpClient = DeviceHttpClient.create(),
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs the loads one at a time, in the order they were requested.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun loadInto(url: String, target: ImageView, onSuccess: () -> Unit) {
        executor.execute {
            val bitmap = download(url) ?: return@execute
            mainHandler.post {
                target.setImageBitmap(bitmap)
                onSuccess()
            }
        }
    }

    private fun download(url: String): Bitmap? {
        return runCatching {
            http.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                if (!response.isSuccessful) return null
                val bytes = response.body?.bytes() ?: return null
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        }.getOrNull()
    }
}
