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

object Api {
    val gson = Gson()

    /** Base URL of the server, a setting: system property api.base.url. */
    val baseUrl: String get() = System.getProperty("api.base.url", "http://localhost:8080/")

    /** Calls [path] and returns the reply's data, or throws with the server's message. */
    suspend fun <T> call(path: String, type: Type): T? = withContext(Dispatchers.IO) {
        val body = URL(baseUrl + path).openStream().bufferedReader().use { it.readText() }
        val reply = JsonParser.parseString(body).asJsonObject
        if (reply["code"].asInt != 0) throw IOException(reply["msg"]?.asString)
        gson.fromJson<T>(reply["data"], type)
    }
}

/**
 * Calls [path] in this scope and hands the data to [ok]; a failure goes to [fail] (a toast unless
 * given), and [done] runs after either.
 */
inline fun <reified T> CoroutineScope.request(
    path: String,
    crossinline fail: (String) -> Unit = { ToastHelper.show(it) },
    crossinline done: () -> Unit = {},
    crossinline ok: (T?) -> Unit
): Job = launch {
    try {
        ok(Api.call<T>(path, object : TypeToken<T>() {}.type))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        fail(e.message ?: e.toString())
    } finally {
        done()
    }
}
