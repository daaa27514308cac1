/*
 * Puts shareable files in a "shared" folder under the app's internal files directory. It exposes
 * them to other apps as FileProvider content URIs, whose authority is the package string resource
 * plus ".SharedFilesProvider". Both send methods resolve the URI first and then pass it to the
 * app's share helper.
 */
package app.geo

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import com.miberen.mapapp.ShareUtils as ShareHelper
import com.miberen.mapapp.R
import java.io.File

object ShareUtils {
    val instance get() = this

    /**
     * Only builds the path; it does not create a file on disk.
     */
    fun createSharedFile(ctx: Context, fileName: String): File {
        return File(getSharedDir(ctx), fileName)
    }

    fun getShareUri(ctx: Context, sharedFile: File): Uri {
        AppLog.debugLog("file    : ${sharedFile.absolutePath}")

        return FileProvider.getUriForFile(
            ctx,
            ctx.getString(R.string.targetPackage) + ".SharedFilesProvider",
            sharedFile
        ).also { AppLog.debugLog("file uri: $it") }
    }

    /**
     * mkdir creates only this single level, which is enough because filesDir is the direct parent.
     */
    fun getSharedDir(ctx: Context): File {
        return File(ctx.filesDir, "shared").also { if (!it.exists()) it.mkdir() }
    }

    /**
     * msg goes into the helper's title argument, and the mail body is null.
     */
    fun shareFile(ctx: Context, attachment: File, msg: String?, subject: String) {
        val mimeType = MimeTypes.getMimeTypeForFile(attachment)
        ShareHelper.shareFileWithText(ctx, getShareUri(ctx, attachment), msg, subject, null, mimeType)
    }

    fun sendFileMail(ctx: Context, file: File, title: String?, subject: String, mailBody: String, mimeType: String) {
        val fileUri = getShareUri(ctx, file)
        ShareHelper.shareFileWithText(ctx, fileUri, title, subject, mailBody, mimeType)
    }
}
