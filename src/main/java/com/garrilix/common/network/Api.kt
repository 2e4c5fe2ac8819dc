package com.garrilix.common.network

import com.garrilix.common.helper.ToastHelper
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.lang.reflect.Type
import java.net.URL

/** A reply with code != 0: the server's code and message. */
class ApiException(val code: Int, message: String?) : IOException(message)

object Api {
    val gson = Gson()

    /** Base URL of the server, a setting: system property api.base.url. */
    val baseUrl: String get() = System.getProperty("api.base.url", "http://localhost:8080/")

    /** Calls [path] and returns the reply's data, or throws with the server's message. */
    suspend fun <T> call(path: String, type: Type): T? = withContext(Dispatchers.IO) {
        val body = URL(baseUrl + path).openStream().bufferedReader().use { it.readText() }
        val reply = JsonParser.parseString(body).asJsonObject
        if (reply["code"].asInt != 0) throw ApiException(reply["code"].asInt, reply["msg"]?.asString)
        gson.fromJson<T>(reply["data"], type)
    }
}

/**
 * Calls [path] in this scope: [done] runs first when the call ends, then the data goes to [ok] or
 * the failure to [fail] (a toast unless given).
 */
inline fun <reified T> CoroutineScope.request(
    path: String,
    crossinline fail: (Exception) -> Unit = { ToastHelper.show(it.message ?: it.toString()) },
    crossinline done: () -> Unit = {},
    crossinline ok: (T?) -> Unit
): Job = launch {
    val result = try {
        Result.success(Api.call<T>(path, object : TypeToken<T>() {}.type))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
    done()
    result.fold({ ok(it) }, { fail(it as Exception) })
}
