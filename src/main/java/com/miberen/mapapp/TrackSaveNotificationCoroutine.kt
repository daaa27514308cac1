/*
 * Saves the recording as a track on the IO dispatcher, then posts a notification about it. The
 * TrackInsertCoroutine instance is kept so that its trackName and info, set during the insert, can
 * be read afterwards for the title and summary. Tapping the notification or its Open action starts
 * TrackDetailsFragmentActivity with the new track id.
 */
package com.miberen.mapapp

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import androidx.core.text.HtmlCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.geo.DeviceUtils
import app.geo.TrackMenuHelper

internal class TrackSaveNotificationCoroutine(
    private val service: TrackingService,
    private val name: String?
) {

    suspend operator fun invoke() {
        val trackInsert = TrackInsertCoroutine(this@TrackSaveNotificationCoroutine.service, name)
        val trackId = withContext(Dispatchers.IO) {
            trackInsert.invoke()
        }

        // No notification is posted when the insert returns -1.
        if (trackId != -1L) {
            val builder = this.service.createNotificationBuilder()
            val ctx: Context = this.service
            val largeIcon = BitmapFactory.decodeResource(ctx.resources, R.mipmap.ic_launcher)
            builder.setLargeIcon(largeIcon)
            builder.setSmallIcon(R.drawable.ic_track)
            val title = "${ctx.getString(R.string.track_saved)} (${trackInsert.trackName})"
            builder.setContentTitle(title)

            // The summary line is omitted when the saved track could not be loaded back; when
            // present, it is parsed as HTML.
            trackInsert.info?.let {
                val text = TrackMenuHelper.buildSummary(ctx, it)

                builder.setContentText(HtmlCompat.fromHtml(text, 0))
            }

            val trackDetailsIntent = Intent(ctx, TrackDetailsFragmentActivity::class.java)
            trackDetailsIntent.putExtra("trackId", trackId)
            // FLAG_CANCEL_CURRENT with request code 0 cancels any earlier pending intent of this
            // kind, so the trackId extra reflects this save rather than a stale one.
            val pendingIntent =
                PendingIntent.getActivity(
                    ctx, 0, trackDetailsIntent,
                    DeviceUtils.addImmutableFlag(PendingIntent.FLAG_CANCEL_CURRENT)
                )
            builder.setContentIntent(pendingIntent)

            builder.setAutoCancel(true)

            builder.addAction(
                NotificationCompat.Action(
                    R.drawable.ic_goto, ctx.getString(R.string.open), pendingIntent
                )
            )
            // Posting under the fixed id 6 replaces any earlier notification with that id.
            this.service.getNotificationManager()
                .notify(6, builder.build())
        }
    }
}
