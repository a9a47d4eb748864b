package com.zalroria.sample_app.ui

import android.media.ExifInterface
import android.widget.Button
import com.google.android.material.datepicker.MaterialDatePicker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlin.jvm.internal.Ref

class MainActivityShowEXIFToolsLambda(
    private val activity: MainActivity,
    private val timeButton: Button,
    private val displayTime: Ref.ObjectRef<String>,
    private val datePicker: MaterialDatePicker<Long>
) : (Long?) -> Unit {

    /**
     * The l argument is ignored and the date comes from datePicker.selection, the UTC midnight of
     * the picked day, so it is formatted in UTC. A null selection gives 0L, the epoch.
     */
    override fun invoke(l: Long?) {
        val format = SimpleDateFormat("yyyy:MM:dd HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }
        val date = Date()
        date.time = datePicker.selection ?: 0L
        val s = format.format(date)
        activity.writeMetaExifInterface(ExifInterface.TAG_DATETIME, s)
        // The written string is parsed back, so the button and displayTime match the EXIF value to
        // the second.
        val written = SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(s)
        val f: String = activity.niceDispTime(written)
        timeButton.text = f
        displayTime.element = f
    }
}
