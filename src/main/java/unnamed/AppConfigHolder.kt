package unnamed

class AppConfigBean(val xehb_ad_cp_rate: String?, val urls: Map<String, String>?)

/** The app config loaded from the server at start. */
object AppConfigHolder {
    var appConfig: AppConfigBean? = null
}
