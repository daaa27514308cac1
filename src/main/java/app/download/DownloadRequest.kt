/*
 * Carries one download or copy job's source URL, destination Uri, title and content type between
 * Android components by flattening it into a Parcel. The Parcel constructor reads values in
 * exactly the order writeToParcel writes them, and CREATOR routes all unparceling through that
 * constructor. The mutable status fields travel with the parcel, except downloadId. Equality and
 * hashing use only the five constructor values, so status changes never alter a request's
 * identity.
 */
package app.download

import android.app.PendingIntent
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import app.geo.readBooleanCompat
import app.geo.writeBooleanCompat

/**
 * POJO holding data for a download request.
 *
 * @param url The URL to be downloaded
 * @param destUri The local destination URI to store the downloaded content to.
 * @param title The title to be displayed with the download.
 * @param contentTypeID The content type ID.
 * @param type The kind of request.
 */
class DownloadRequest(
    val url: String,
    val destUri: Uri,
    val title: String,
    val contentTypeID: String,
    val type: RequestType = RequestType.Download
) : Parcelable {

    enum class RequestType(val code: Int) {
        Download(0),
        Copy(1);

        companion object Factory {
            /**
             * Only code 1 maps to Copy; any other value, such as 0 or an unknown 7, yields
             * Download rather than throwing.
             */
            fun fromCode(v: Int): RequestType {
                return when (v) {
                    Copy.code -> Copy
                    else -> Download
                }
            }
        }
    }

    /**
     * Starts at -1 and is never written by writeToParcel, so a request rebuilt from a Parcel
     * always has -1 here.
     */
    var downloadId = -1L

    var notificationVisible = false

    var mediaScannable = false

    var completed = false

    var pendingIntent: PendingIntent? = null

    /**
     * Each read ends in !!, so a parcel holding null for url, destUri, title or contentTypeID
     * throws NullPointerException while unparceling.
     */
    constructor(parcel: Parcel) : this(
        url = parcel.readString()!!,
        destUri = parcel.readParcelable(Uri::class.java.classLoader)!!,
        title = parcel.readString()!!,
        contentTypeID = parcel.readString()!!,
        type = RequestType.fromCode(parcel.readInt())
    ) {
        // These reads must follow the exact order of the writes in writeToParcel; swapping two
        // lines would silently assign one flag's value to another.
        notificationVisible = parcel.readBooleanCompat()
        mediaScannable = parcel.readBooleanCompat()
        completed = parcel.readBooleanCompat()
        pendingIntent = parcel.readParcelable(PendingIntent::class.java.classLoader)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeParcelable(destUri, 0)
        dest.writeString(title)
        dest.writeString(contentTypeID)
        dest.writeInt(type.code)
        dest.writeBooleanCompat(notificationVisible)
        dest.writeBooleanCompat(mediaScannable)
        dest.writeBooleanCompat(completed)
        // A null pendingIntent is written as a null marker, which readParcelable turns back into
        // null on the other side.
        dest.writeParcelable(pendingIntent, 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<DownloadRequest> {
            override fun createFromParcel(parcel: Parcel): DownloadRequest {
                return DownloadRequest(parcel)
            }

            override fun newArray(size: Int): Array<DownloadRequest?> {
                return arrayOfNulls(size)
            }

        }
    }

    /**
     * The mutable fields are left out, so two requests that differ only in notification, scan or
     * completion state compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is DownloadRequest) return false

        if (url != other.url) return false
        if (destUri != other.destUri) return false
        if (title != other.title) return false
        if (contentTypeID != other.contentTypeID) return false
        if (type != other.type) return false

        return true
    }

    /**
     * Combines the same five fields as equals with the usual multiplier 31, so equal requests
     * always produce equal hash codes.
     */
    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + destUri.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + contentTypeID.hashCode()
        result = 31 * result + type.hashCode()
        return result
    }

    override fun toString(): String {
        return "ARequest(" +
                "url=$url, " +
                "destUri=$destUri, " +
                "title=$title, " +
                "contentTypeID=$contentTypeID, " +
                "type=$type" +
                ")"
    }
}
