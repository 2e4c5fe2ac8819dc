package unnamed

import com.garrilix.ad.msdk.presenter.AdCallback
import com.garrilix.common.event.ContinueEvent
import org.greenrobot.eventbus.EventBus

/** When the request's ad closes: runs its listener and posts ContinueEvent with its id. */
class AdRequestCallback(private val request: AdRequest) : AdCallback {
    override fun onAdClosed() {
        request.listener?.invoke()
        EventBus.getDefault().post(ContinueEvent(request.id))
    }
}
