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

    private val gson = Gson()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = http.address.port
    private val base get() = "http://localhost:$port/"

    init {
        http.createContext("/") { handle(it) }
        http.start()
        reset()
    }

    class Refused(message: String, val code: Int = 1) : Exception(message)

    /** Forgets everything about the user. */
    @Synchronized
    fun reset() {
        money = BigDecimal("0.00")
        payStatus = 0
        bindType = 0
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
            if (money.signum() <= 0) throw Refused("暂无可提现金额")
            val paid = money
            money = BigDecimal("0.00")
            payStatus = 1
            mapOf("amount" to paid.toPlainString())
        }
        else -> throw Refused("接口不存在: $path", 404)
    }

    private fun row(id: Int, text: String, url: String? = null) =
        mapOf("id" to id, "text" to text, "url" to url, "notice" to false)

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubServer(args.firstOrNull()?.toInt() ?: 8080)
            println("stand-in server on http://localhost:${server.port}/")
        }
    }
}
