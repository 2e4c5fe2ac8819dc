package unnamed

object AdTypes {
    /** The interstitial after xehb_ad_cp_rate small envelopes. */
    const val SMALL_RED_PACKET_CPAD = 10016

    /** The reward ad before an envelope is claimed. */
    const val RED_PACKET_REWARD = 10017
}
