package unnamed

import android.app.Activity
import android.app.AlertDialog

/** One loading dialog at a time, closed when its request ends. */
object LoadingDialogHelper {
    private var dialog: AlertDialog? = null

    fun show(activity: Activity, text: String) {
        dismiss()
        dialog = AlertDialog.Builder(activity).setMessage(text).setCancelable(false).show()
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }
}
