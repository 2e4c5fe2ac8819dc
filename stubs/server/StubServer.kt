// Stand-in for the app's backend: an in-memory server for one user on com.sun.net.httpserver.
// Every reply is {"code":0,"msg":"","data":...}; a refusal carries code != 0 and its message.
// Run it with main (port 8080 or the first argument); tests start it on port 0.
package server

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlin.random.Random

class StubServer(port: Int = 0) {
    /** Version code of the newest app build. */
    var latestVersion = 2

    /** A withdrawal from this amount on needs the big-amount verification. */
    var bigAmount = BigDecimal("50")

    /** The user's money. */
    var money: BigDecimal = BigDecimal.ZERO

    /** 0 before the first payout, 1 after. */
    var payStatus = 0

    /** The bound payout account: 0 none, 1 other, 2 pay account. */
    var bindType = 0

    // Chat-group settings.
    var totalNum = 5
    var videoNum = 3
    var dayPayouts = 2
    var redsPerDay = 20
    var envelopeChance = 0.3
    var expireSeconds = 60
    var group3Expire = 10
    var newerExpire = 300
    var newerHbType = 3
    var adMsgRate = 5
    var appearAdMsgNum = 3
    var staticOperTime = 3
    var cpadRewardRunView = 2
    var cpadDaily = 1

    /** A group's first visit seeds its messages. */
    var seed = true

    // Chat-group state of the user.
    var lqNum = 0
    var userVideoNum = 0
    var syDkNum = 0
    var xehbNum = 0
    var opens = 0
    private var nextId = 0
    private val histories = mutableMapOf<Int, MutableList<Map<String, Any?>>>()
    private val sent = mutableMapOf<Int, Int>()
    val envelopes = mutableMapOf<String, Envelope>()
    var newer: Envelope? = null

    class Envelope(val group: Int, val id: String, val hbType: Int, val adStatus: Int, val expire: Int, val money: BigDecimal) {
        val sentAt = System.currentTimeMillis()
        var taken = false
        var runOut = false
    }

    private val gson = Gson()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = http.address.port
    private val base get() = "http://localhost:$port/"

    init {
        http.createContext("/") { handle(it) }
        http.start()
        reset()
    }

    fun stop() = http.stop(0)

    class Refused(message: String, val code: Int = 1) : Exception(message)

    /** Forgets everything about the user. */
    @Synchronized
    fun reset() {
        money = BigDecimal("0.00")
        payStatus = 0
        bindType = 0
        lqNum = 0
        userVideoNum = 0
        syDkNum = dayPayouts
        xehbNum = 0
        opens = 0
        histories.clear()
        sent.clear()
        envelopes.clear()
        newer = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val (type, body) = if (path.startsWith("page/")) {
            "text/html" to "<html><body><h1>${path.removePrefix("page/")}</h1></body></html>"
        } else {
            val reply = try {
                mapOf("code" to 0, "msg" to "", "data" to synchronized(this) { route(path, query) })
            } catch (e: Refused) {
                mapOf("code" to e.code, "msg" to e.message)
            }
            "application/json" to gson.toJson(reply)
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(path: String, q: Map<String, String>): Any? = when (path) {
        "app/config" -> mapOf(
            "xehb_ad_cp_rate" to "3",
            "urls" to mapOf("用户协议" to base + "page/agreement", "第三方SDK列表" to base + "page/sdk_list")
        )
        "user/about_list" -> mapOf("aboutList" to listOf(
            row(1, "检查更新"), row(2, "用户协议", base + "page/agreement"), row(3, "关于我们"),
            row(4, "隐私政策", base + "page/privacy"), row(8, "撤回隐私授权"), row(9, "注销账号")
        ))
        "app/check_update" -> if (latestVersion <= (q["version_code"]?.toIntOrNull() ?: 0)) null else mapOf(
            "version" to latestVersion, "version_name" to "1.0.$latestVersion",
            "content" to "修复已知问题", "url" to base + "page/download"
        )
        "user/log_off" -> { reset(); null }
        "withdraw/info" -> mapOf(
            "amount" to money.toPlainString(), "isBig" to (money >= bigAmount),
            "bigVerifyContent" to "<p>提现金额较大，需完成<b>身份验证</b>后提现</p>",
            "payStatus" to payStatus, "bindType" to bindType
        )
        "withdraw/bind" -> { bindType = q["type"]?.toIntOrNull()?.takeIf { it in 1..2 } ?: throw Refused("账户类型错误"); null }
        "withdraw/submit" -> {
            if (bindType == 0) throw Refused("请先绑定提现账户")
            if ((q["first"] == "1") != (payStatus == 0)) throw Refused(if (payStatus == 0) "请先完成首次提现" else "首次提现已完成")
            if (money.signum() <= 0) throw Refused("暂无可提现金额")
            val paid = money
            money = BigDecimal("0.00")
            payStatus = 1
            mapOf("amount" to paid.toPlainString())
        }
        "chat_group/page" -> page(group(q), q["request_type"] == "2")
        "chat_group/random_message" -> group(q).let { g ->
            val envelope = q["random_type"] == "0" && g != 3 && Random.nextDouble() < envelopeChance
            mapOf("list" to listOf(post(g, if (envelope) newEnvelope(g) else text())))
        }
        "chat_group/feed_message" -> mapOf("list" to listOf(mapOf("type" to 4, "name" to "推广", "msg" to "限时福利：新人注册即送好礼")))
        "chat_group/send_message" -> group(q).let { g ->
            val reply = listOf(post(g, text()))
            mapOf("list" to if (Random.nextDouble() < envelopeChance) reply + post(g, newEnvelope(g)) else reply)
        }
        "chat_group/open_red" -> { opens++; null }
        "chat_group/take_red" -> take(envelopes[q["hongbao_id"]], runOutOnExpiry = true)
        "chat_group/check_newer_red_expire" -> mapOf("is_expire" to (newer?.let { expired(it) } ?: true))
        "chat_group/take_newer_red" -> take(newer)
        "chat_group/next_red" -> group(q).let { g ->
            val finish = finished(g)
            mapOf("finish" to finish, "list" to if (finish) emptyList() else listOf(post(g, newEnvelope(g))))
        }
        "chat_group/refresh" -> mapOf("user_money" to money.toPlainString(), "ew_tx_task" to ewTxTask(), "hb_tx_task" to hbTxTask())
        "lottery/prizes" -> PRIZES
        "lottery/draw" -> {
            if (syDkNum <= 0) throw Refused("今日打款机会已用完")
            if (userVideoNum < videoNum) throw Refused("还需观看${videoNum - userVideoNum}个视频")
            val index = Random.nextInt(PRIZES.size)
            money += BigDecimal(PRIZES[index])
            syDkNum--
            userVideoNum = 0
            mapOf("index" to index, "money" to PRIZES[index])
        }
        else -> throw Refused("接口不存在: $path", 404)
    }

    private fun group(q: Map<String, String>) =
        q["group_type"]?.toIntOrNull()?.takeIf { it in 1..3 } ?: throw Refused("群类型错误")

    private fun ewTxTask() = mapOf(
        "sy_dk_num" to syDkNum, "user_video_num" to userVideoNum, "video_num" to videoNum,
        "has_de_tx" to if (syDkNum <= 0) 1 else 0
    )

    private fun hbTxTask() = mapOf("total_num" to totalNum, "lq_num" to lqNum)

    /** request_type 1: the latest messages (seeded on first visit); 2: older ones, to go before the list. */
    private fun page(g: Int, older: Boolean): Map<String, Any?> {
        if (g !in histories && seed) {
            repeat(3) { post(g, text()) }
            when (g) {
                1 -> newer = envelope(g, newerHbType, 0, newerExpire, 50, 100).also { post(g, message(it)) }
                2 -> GROUP2_KINDS.forEach { (type, ad) -> post(g, message(envelope(g, type, ad, expireSeconds))) }
                else -> post(g, newEnvelope(g))
            }
        }
        return ewTxTask() + mapOf(
            "pageActionType" to if (older) 2 else 1, "pullMoreAddPosition" to 1,
            "list" to if (older) List(3) { text() } else histories[g].orEmpty().takeLast(20),
            "finish" to finished(g), "people_num" to 300 + g * 100, "user_money" to money.toPlainString(),
            "hb_tx_task" to hbTxTask(), "ad_msg_rate" to adMsgRate, "appear_ad_msg_num" to appearAdMsgNum,
            "static_oper_time" to staticOperTime, "cpad_switch_reward_run_view" to cpadRewardRunView,
            "cpad_switch_mrscjrhbqym" to cpadDaily
        )
    }

    private fun finished(g: Int) = (sent[g] ?: 0) >= redsPerDay

    private fun post(g: Int, message: Map<String, Any?>) = message.also { histories.getOrPut(g) { mutableListOf() } += it }

    private fun text() = mapOf("type" to 2, "name" to NAMES.random(), "touxiang" to "", "msg" to LINES.random())

    /**
     * A new envelope of the group's kind: group 2 has hb_type 1 and 2, group 3 a short countdown. In
     * groups 1 and 2 it runs out the first unclaimed one.
     */
    private fun newEnvelope(g: Int): Map<String, Any?> {
        runOutFirst(g)
        return message(when (g) {
            2 -> GROUP2_KINDS.random().let { (type, ad) -> envelope(g, type, ad, expireSeconds) }
            3 -> envelope(g, 1, 0, group3Expire)
            else -> envelope(g, 1, 0, expireSeconds)
        })
    }

    private fun envelope(g: Int, hbType: Int, adStatus: Int, expire: Int, minCents: Int = 1, maxCents: Int = 30): Envelope {
        sent[g] = (sent[g] ?: 0) + 1
        val money = BigDecimal(Random.nextInt(minCents, maxCents + 1)).movePointLeft(2)
        return Envelope(g, "hb${++nextId}", hbType, adStatus, expire, money).also { envelopes[it.id] = it }
    }

    private fun message(e: Envelope) = mapOf(
        "type" to 1, "name" to NAMES.random(), "touxiang" to "", "msg" to "恭喜发财，大吉大利",
        "hongbao_id" to e.id, "hb_type" to e.hbType, "ad_status" to e.adStatus, "expire" to e.expire
    )

    private fun expired(e: Envelope) = e.runOut || System.currentTimeMillis() >= e.sentAt + e.expire * 1000L

    /** Groups 1 and 2, as the app shows them: the group's first unclaimed envelope runs out. */
    private fun runOutFirst(g: Int) {
        if (g != 3) envelopes.values.firstOrNull { it.group == g && !it.taken && !it.runOut }?.runOut = true
    }

    /**
     * Claims the envelope: its money is added; claims that went through an ad (hb_type 1 and 3, and 2
     * with ad_status 1) count as a watched video. A take_red claim refused as expired ([runOutOnExpiry])
     * runs out the group's first unclaimed envelope.
     */
    private fun take(e: Envelope?, runOutOnExpiry: Boolean = false): Map<String, Any?> {
        if (e == null || e.taken) throw Refused(if (e == null) "红包不存在" else "该红包已领取")
        if (expired(e)) {
            val message = if (e.runOut) "该红包已领完" else "红包已过期"
            if (runOutOnExpiry) runOutFirst(e.group)
            throw Refused(message, CODE_RED_EXPIRED)
        }
        e.taken = true
        money += e.money
        lqNum++
        if (e.hbType == 1 || e.hbType == 3 || e.adStatus == 1) userVideoNum++
        if (e.hbType == 2) xehbNum++
        return mapOf("hongbao_money" to e.money.toPlainString(), "xehb_num" to xehbNum.toString())
    }

    private fun row(id: Int, text: String, url: String? = null) =
        mapOf("id" to id, "text" to text, "url" to url, "notice" to false)

    companion object {
        const val CODE_RED_EXPIRED = 1001

        /** Group 2's envelopes: hb_type 1, and hb_type 2 without and with an ad (ad_status). */
        private val GROUP2_KINDS = listOf(1 to 0, 2 to 0, 2 to 1)
        private val PRIZES = listOf("0.10", "0.20", "0.30", "0.50", "0.80", "1.00", "1.50", "2.00", "5.00")
        private val NAMES = listOf("小美", "阿强", "开心果", "大橙子", "星星", "老王")
        private val LINES = listOf("今天手气不错！", "又抢到一个", "大家早上好", "红包来啦", "谢谢老板", "冲冲冲")

        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubServer(args.firstOrNull()?.toInt() ?: 8080)
            println("stand-in server on http://localhost:${server.port}/")
        }
    }
}
