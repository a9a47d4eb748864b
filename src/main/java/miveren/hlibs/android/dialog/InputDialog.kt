package miveren.hlibs.android.dialog

import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object InputDialog {
    /**
     * A dialog builder whose content is layoutId, inflated at once so callers can reach its views
     * through view before the dialog is shown.
     */
    class Build(ctx: Context, layoutId: Int) : MaterialAlertDialogBuilder(ctx) {
        val view: View? = LayoutInflater.from(context).inflate(layoutId, null)

        /** The dialog's title; setting it sets the builder's title. */
        var title: String? = null
            set(value) {
                field = value
                setTitle(value)
            }

        init {
            setView(view)
        }

        /** Creates and shows the dialog. */
        fun Show(): AlertDialog = show()
    }

    /**
     * Asks title / message with OK and Cancel buttons; onYes runs when OK is pressed.
     */
    @JvmStatic
    fun Confirm(ctx: Context, title: String?, message: String?, onYes: Runnable): AlertDialog =
        MaterialAlertDialogBuilder(ctx)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> onYes.run() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()

    /** Shows title / message with an OK button that closes it. */
    @JvmStatic
    fun Show(ctx: Context, title: String?, message: String?): AlertDialog =
        MaterialAlertDialogBuilder(ctx)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()

    /**
     * Asks for one line of text, starting from value. OK hands the text to onDone, and the dialog
     * closes when onDone returns true (it stays open on false); Cancel just closes it.
     */
    @JvmStatic
    fun showGetStringInput(
        ctx: Context,
        title: String?,
        value: String?,
        onDone: (String?) -> Boolean
    ): AlertDialog {
        val builder = MaterialAlertDialogBuilder(ctx)
        val edit = EditText(builder.context).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            setSingleLine()
            setText(value)
            setSelection(text.length)
        }
        val pad = (20 * ctx.resources.displayMetrics.density).toInt()
        val frame = FrameLayout(builder.context).apply {
            setPadding(pad, pad / 2, pad, 0)
            addView(edit)
        }
        val dialog = builder
            .setTitle(title)
            .setView(frame)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            if (onDone(edit.text.toString())) dialog.dismiss()
        }
        return dialog
    }
}
