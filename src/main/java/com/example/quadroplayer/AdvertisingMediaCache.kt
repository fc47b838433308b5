/*
 * Keeps a disk cache of remote files under the app's files directory, one file per URL, named by
 * the SHA-256 hex of that URL. resolveOrOriginal returns a local file URI when the file is cached;
 * otherwise it returns the remote URL and starts a background download. readBytes and storeBytes
 * read and write raw bytes. Every write runs on one single-thread executor, goes to a ".part" file
 * first and is then renamed into place. hasCapacityFor limits total size, and cleanupOnStartup
 * removes leftovers and files unused for 30 days.
 */
package com.example.quadroplayer

import android.content.Context
import android.net.Uri
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import okhttp3.Call
import okhttp3.Request

class AdvertisingMediaCache(
    context: Context,
    private val callFactory: Call.Factory,
) {
    private val directory = File(context.filesDir, CACHE_DIRECTORY)
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * URLs with a download queued or running; add returns false for a duplicate, and the finally
     * block removes the URL so a failed fetch can be retried later.
     */
    private val downloads = ConcurrentHashMap.newKeySet<String>()

    init {
        directory.mkdirs()
    }

    fun cleanupOnStartup() {
        // Reads refresh lastModified, so only files neither read nor written for 30 days fall
        // before this cutoff.
        val expirationCutoff = System.currentTimeMillis() - STALE_FILE_AGE_MS
        directory.listFiles()?.forEach { file ->
            if (file.name.endsWith(PART_SUFFIX) || file.lastModified() < expirationCutoff) {
                runCatching { file.delete() }
            }
        }
    }

    fun resolveOrOriginal(url: String): String {
        val target = completedFile(url)
        // A zero-length file counts as not cached.
        if (target.isFile && target.length() > 0) {
            target.setLastModified(System.currentTimeMillis())
            return Uri.fromFile(target).toString()
        }
        // The first call returns the remote URL; a later call, after the download finishes,
        // returns the file URI.
        prefetch(url)
        return url
    }

    fun readBytes(url: String): ByteArray? {
        val target = completedFile(url)
        // Returns null when the file is missing or the read fails, and unlike resolveOrOriginal
        // starts no download.
        if (!target.isFile || target.length() <= 0) return null
        return runCatching {
            target.setLastModified(System.currentTimeMillis())
            target.readBytes()
        }.getOrNull()
    }

    fun storeBytes(url: String, bytes: ByteArray) {
        if (bytes.isEmpty()) return
        executor.execute { writeAtomically(url, bytes) }
    }

    fun prefetch(url: String) {
        // file: URLs already point at local files, so nothing is fetched for them.
        if (url.isBlank() || url.startsWith("file:")) return
        val target = completedFile(url)
        if (target.isFile && target.length() > 0) return
        if (!downloads.add(url)) return

        executor.execute {
            try {
                val request = Request.Builder().url(url).get().build()
                callFactory.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use
                    val body = response.body ?: return@use
                    val contentLength = body.contentLength()
                    // A known length is checked before any bytes are written; an unknown length
                    // (-1) is checked only while streaming.
                    if (contentLength > 0 && !hasCapacityFor(contentLength)) return@use
                    val partFile = File(directory, target.name + PART_SUFFIX)
                    runCatching { partFile.delete() }
                    body.byteStream().use { input ->
                        partFile.outputStream().buffered().use { output ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            var writtenBytes = 0L
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                writtenBytes += read
                                // The running total is checked after each chunk. The part file's
                                // bytes already on disk are added back into the space base,
                                // because they have already reduced usableSpace.
                                if (!hasCapacityFor(writtenBytes, excludedFile = partFile)) {
                                    throw CacheCapacityExceeded()
                                }
                                output.write(buffer, 0, read)
                            }
                        }
                    }
                    // An existing completed file is kept and the new copy discarded.
                    if (partFile.length() > 0 && !target.exists()) {
                        partFile.renameTo(target)
                    }
                    if (partFile.exists()) partFile.delete()
                }
            } catch (error: CacheCapacityExceeded) {
                File(directory, target.name + PART_SUFFIX).delete()
            } catch (error: Exception) {
                File(directory, target.name + PART_SUFFIX).delete()
            } finally {
                downloads.remove(url)
            }
        }
    }

    private fun writeAtomically(url: String, bytes: ByteArray) {
        val target = completedFile(url)
        // Existing files are never overwritten, and bytes that would exceed the size limit are
        // dropped.
        if (target.exists() || !hasCapacityFor(bytes.size.toLong())) return
        val temporary = File(directory, target.name + PART_SUFFIX)
        try {
            temporary.writeBytes(bytes)
            if (!target.exists()) temporary.renameTo(target)
        } catch (error: Exception) {
            // Write failures are ignored; the leftover part file is removed below.
        } finally {
            if (temporary.exists()) temporary.delete()
        }
    }

    // The cache may occupy at most half of the space it could use (free space plus its current size).
    private fun hasCapacityFor(bytes: Long, excludedFile: File? = null): Boolean {
        if (bytes <= 0) return true
        val currentCacheSize = directory.listFiles()
            ?.asSequence()
            ?.filter { it.isFile && it != excludedFile && !it.name.endsWith(PART_SUFFIX) }
            ?.sumOf { it.length() }
            ?: 0L
        val usableSpace = directory.usableSpace.coerceAtLeast(0L)
        val excludedSize = if (excludedFile?.isFile == true) excludedFile.length() else 0L
        val availableForCache = (usableSpace + currentCacheSize + excludedSize) / 2L
        // With 800 MB usable space and a 200 MB cache, the limit is (800 + 200) / 2 = 500 MB. A
        // 250 MB file fits because 450 ≤ 500; a 350 MB file does not because 550 > 500.
        return bytes <= usableSpace && currentCacheSize + bytes <= availableForCache
    }

    private fun completedFile(url: String): File =
        File(directory, sha256(url))

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // The 32-byte digest becomes 64 lowercase hex characters, a valid file name whatever
        // characters the URL contains.
        return digest.joinToString(separator = "") { "%02x".format(it) }
    }

    /**
     * Thrown from the copy loop to abandon a download; the catch block then deletes the part file.
     */
    private class CacheCapacityExceeded : RuntimeException()

    private companion object {
        const val CACHE_DIRECTORY = "advertising_media_cache"
        const val PART_SUFFIX = ".part"
        const val STALE_FILE_AGE_MS = 30L * 24L * 60L * 60L * 1000L
    }
}
