package unnamed

import android.app.Activity

/** One ad to show: its id, scene and extra, and a listener for when it closes. */
class AdRequest(val activity: Activity, private val timeoutMillis: Long) {
    var id = 0
        private set
    private var scene = ""
    private var extra = ""
    var listener: (() -> Unit)? = null
        private set

    fun setup(id: Int, scene: String, extra: String) {
        this.id = id
        this.scene = scene
        this.extra = extra
    }

    fun setListener(listener: (() -> Unit)?) {
        this.listener = listener
    }

    fun params(): Map<String, Any> = mapOf("id" to id, "scene" to scene, "extra" to extra, "timeout" to timeoutMillis)
}
