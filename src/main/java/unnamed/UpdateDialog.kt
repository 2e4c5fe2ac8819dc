/*
 * Builds a plain AlertDialog from an UpdateInfoBean in the fragment's context; requireContext
 * throws when the fragment is not attached, and the later button only closes the dialog.
 */
package unnamed

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import com.garrilix.common.bean.UpdateInfoBean

class UpdateDialog {
    /** Shows the new version; update opens its download URL. */
    fun showUpdate(fragment: Fragment, bean: UpdateInfoBean) {
        AlertDialog.Builder(fragment.requireContext())
            .setTitle("发现新版本 ${bean.version_name}")
            .setMessage(bean.content)
            .setPositiveButton("立即更新") { _, _ ->
                fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(bean.url)))
            }
            .setNegativeButton("以后再说", null)
            .show()
    }
}
