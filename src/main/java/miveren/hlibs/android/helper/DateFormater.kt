package miveren.hlibs.android.helper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Dates written day first, as in Vietnamese.
 */
object DateFormater {
    private val VI = Locale("vi", "VN")

    /** For example "31/01/2020 14:05". */
    @JvmStatic
    fun getDateTimeVi(date: Date): String = SimpleDateFormat("dd/MM/yyyy HH:mm", VI).format(date)

    /** For example "31/01/2020". */
    @JvmStatic
    fun getDateShortVi(date: Date): String = SimpleDateFormat("dd/MM/yyyy", VI).format(date)
}
