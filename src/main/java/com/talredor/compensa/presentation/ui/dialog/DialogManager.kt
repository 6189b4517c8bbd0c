/*
 * Wraps Toast and AlertDialog.Builder for the given context, and each call builds and shows a new
 * instance. The overloads accept either resource ids or plain strings for the title and message.
 * Button handlers only invoke the supplied callbacks, and the dialog itself closes as a normal
 * AlertDialog does when a button is pressed.
 */
package com.talredor.compensa.presentation.ui.dialog

import android.app.AlertDialog
import android.content.Context
import android.widget.Toast
import com.talredor.compensa.presentation.base.constants.IconManager

class DialogManager(private val context: Context) {

    /**
     * This shows a long Toast rather than a dialog. The message must be a real string resource id.
     */
    fun showDialog(
        message: Int = 0
    ){
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    fun showDialog(
        title: Int = 0,
        message: Int = 0,
        positiveButtonText: Int = 0,
        positiveButtonCallback: () -> Unit = {},
    ){
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveButtonText) { dialog, _ ->
                positiveButtonCallback()
            }
            .setIcon(IconManager.getMainIconResource())
            .show()
    }

    /**
     * Takes a literal title and message, which NotificationActivity uses for text taken from
     * intent extras.
     */
    fun showDialog(
        title: String = "",
        message: String = "",
        positiveButtonText: Int = 0,
        positiveButtonCallback: () -> Unit = {}
    ){
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveButtonText) { dialog, _ ->
                positiveButtonCallback()
            }
            .setIcon(IconManager.getMainIconResource())
            .show()
    }

    fun showAlert(
        title: Int = 0,
        message: Int = 0,
        positiveButtonText: Int = 0,
        negativeButtonText: Int = 0,
        positiveButtonCallback: () -> Unit = {},
        negativeButtonCallback: () -> Unit = {}
    ){
        // Adds a negative button and uses the system alert icon in place of the app icon.
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveButtonText) { dialog, _ ->
                positiveButtonCallback()
            }
            .setNegativeButton(negativeButtonText){ dialog, _ ->
                negativeButtonCallback()
            }
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()
    }

    fun showOptions(
        title: Int = 0,
        items: Array<String> = arrayOf(),
        itemsCallback: (index: Int) -> Unit = {},
        cancelCallback: () -> Unit = {},
    ){
        AlertDialog.Builder(context)
            .setTitle(title)
            .setItems(items){ dialog, which ->
                dialog.dismiss()
                // which is the index of the tapped entry in items, for example 1 for the second
                // string.
                itemsCallback(which)
            }
            .setOnCancelListener {
                // This runs only on cancel, such as a back press. Picking an item calls dismiss
                // rather than cancel, so only one of the two callbacks runs for a given dialog.
                cancelCallback()
                it.dismiss()
            }
            .show()
    }
}
