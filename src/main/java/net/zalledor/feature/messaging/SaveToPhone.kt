/*
 * Saving chat attachments to the phone. saveToPhone fetches each file from its address and writes
 * it either to a place the user picked (rememberPlacePicker, the system's create-document screen)
 * or to the phone's shared Pictures, Movies or Downloads, and answers the toast to show.
 * rememberSaveGate asks for the storage permission where the Android version still needs it
 * before running a save, and canSave tells whether shared storage can take a file now.
 */
package net.zalledor.feature.messaging

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import java.io.File
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.zalledor.design.Toaster
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.Attachment
import net.zalledor.shared.messaging.AttachmentView
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.savedText

/** Whether the phone's shared storage can take a file now. */
val canSave: Boolean get() = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

/**
 * A gate for saves: before Android 10 it asks for the storage permission first, and a refusal is
 * told through [denied]; later versions need none and run the save at once.
 */
@Composable
fun rememberSaveGate(m: Messaging, denied: (String) -> Unit): (() -> Unit) -> Unit {
    val context = LocalContext.current
    val waiting = remember { arrayOfNulls<() -> Unit>(1) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) waiting[0]?.invoke() else denied(m.line(K.mediaSaveDenied))
        waiting[0] = null
    }
    return { save ->
        val needs = Build.VERSION.SDK_INT < 29 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        if (needs) {
            waiting[0] = save
            ask.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            save()
        }
    }
}

/** Asks the user where to put one file, by its name and type; null when they cancel. */
@Composable
fun rememberPlacePicker(): suspend (String, String) -> Uri? {
    val answer = remember { arrayOfNulls<CompletableDeferred<Uri?>>(1) }
    val create = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        answer[0]?.complete(uri)
    }
    return { name, _ ->
        val wait = CompletableDeferred<Uri?>()
        answer[0] = wait
        create.launch(name)
        wait.await()
    }
}

/**
 * Saves [files] to the phone, each to the place [place] asks for when given; the toast to show,
 * or null when the user cancelled a place.
 */
suspend fun saveToPhone(
    context: Context,
    m: Messaging,
    files: List<Attachment>,
    place: (suspend (String, String) -> Uri?)? = null,
): String? {
    var photos = 0
    var others = 0
    for (f in files) {
        val type = f.contentType ?: "application/octet-stream"
        val name = f.name ?: (f.fileId + "." + (MimeTypeMap.getSingleton().getExtensionFromMimeType(type) ?: "bin"))
        val target = if (place != null) place(name, type) ?: return null else shared(context, name, type, f.kind)
        try {
            val url = m.fileUrl(f.fileId)
            withContext(Dispatchers.IO) {
                val bytes = URL(url).openStream().use { it.readBytes() }
                context.contentResolver.openOutputStream(target!!)!!.use { it.write(bytes) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            return m.line(K.mediaSaveFailed)
        }
        if (f.kind == "image") photos++ else others++
    }
    return m.savedText(photos, others)
}

/** A new entry for [name] in the phone's shared Pictures, Movies or Downloads. */
private fun shared(context: Context, name: String, type: String, kind: String): Uri? {
    if (Build.VERSION.SDK_INT < 29) {
        val dir = when (kind) {
            "image" -> Environment.DIRECTORY_PICTURES
            "video" -> Environment.DIRECTORY_MOVIES
            else -> Environment.DIRECTORY_DOWNLOADS
        }
        @Suppress("DEPRECATION")
        val folder = Environment.getExternalStoragePublicDirectory(dir).apply { mkdirs() }
        val base = File(name).name
        var file = File(folder, base)
        var n = 1
        while (file.exists()) {
            val ext = if ('.' in base) "." + base.substringAfterLast('.') else ""
            file = File(folder, base.substringBeforeLast('.') + " (" + n++ + ")" + ext)
        }
        return Uri.fromFile(file)
    }
    val collection = when (kind) {
        "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        else -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
    }
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        put(MediaStore.MediaColumns.MIME_TYPE, type)
    }
    return context.contentResolver.insert(collection, values)
}

/** Saves one attachment of a bubble and toasts the outcome. */
suspend fun saveAttachment(m: Messaging, item: AttachmentView, context: Context, toaster: Toaster) {
    val file = Attachment(item.fileId, item.contentType, item.sizeBytes, null, item.durationMs)
    saveToPhone(context, m, listOf(file))?.let { toaster.show(it) }
}
