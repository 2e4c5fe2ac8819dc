/*
 * Builds an AdRequest with a 5000 ms timeout and gives its params to the ad presenter; when the ad
 * closes, AdRequestCallback runs onClosed and posts a ContinueEvent with the id.
 */
package unnamed

import android.app.Activity
import com.garrilix.ad.msdk.presenter.BestInterFullRewardAdPresenter

object AdHelper {
    fun showInterstitialAd(activity: Activity, type: Int) = showAd(activity, type, null)

    /** Shows the ad with this id; [onClosed] runs when it closes. */
    fun showAd(activity: Activity, id: Int, onClosed: (() -> Unit)?) {
        val request = AdRequest(activity, 5000)
        request.setup(id, "", "")
        request.setListener(onClosed)
        BestInterFullRewardAdPresenter.getInstance(activity).showAd(activity, request.params(), AdRequestCallback(request))
    }
}
