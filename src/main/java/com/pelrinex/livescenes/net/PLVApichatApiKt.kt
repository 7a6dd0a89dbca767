/*
 * Wraps the chat server's HTTP API for chat history and live viewer lists. Each public method
 * builds its query through the private call. call runs the blocking OkHttp request on the IO
 * dispatcher, reads the whole body, checks its JSON code and hands the text back as a fresh body.
 * The viewer calls then parse that text with parseViewers.
 */
package com.pelrinex.livescenes.net

import com.pelrinex.livescenes.model.PLVLiveViewerListVO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import org.json.JSONObject
import java.io.IOException

/**
 * The chat server's HTTP API. Each call answers a Result: failure when the request fails or the
 * server answers other than HTTP 200 with code 200.
 */
class PLVApichatApiKt(private val baseUrl: String, private val client: OkHttpClient) {

    /**
     * A page of the room's chat messages around withTime (all when null), newest first for type
     * "desc"; the body is the server's JSON, {code, data: {list}}.
     */
    suspend fun getChatHistoryByTimestamp(ssotogentoken: String?, roomId: String, userId: String, token: String,
                                          type: String, withTime: Long?, page: Long?, pageSize: Long): Result<ResponseBody> =
            call("api/chat/history", ssotogentoken, "roomId" to roomId, "userId" to userId, "token" to token,
                    "type" to type, "withTime" to withTime?.toString(), "page" to page?.toString(),
                    "pageSize" to pageSize.toString())

    /**
     * The body's text is parsed into the viewer list. A missing data, list, count or viewer field
     * throws inside mapCatching, which turns the Result into a failure.
     */
    suspend fun getLiveViewerList(roomId: String): Result<PLVLiveViewerListVO> =
            call("api/live/viewers", null, "roomId" to roomId).mapCatching { parseViewers(it.string()) }

    suspend fun getLiveViewerListWithGroup(roomId: String, groupId: String): Result<PLVLiveViewerListVO> =
            call("api/live/viewers", null, "roomId" to roomId, "groupId" to groupId).mapCatching { parseViewers(it.string()) }

    private suspend fun call(path: String, ssotogentoken: String?, vararg query: Pair<String, String?>): Result<ResponseBody> =
            withContext(Dispatchers.IO) {
                runCatching {
                    // addPathSegments splits the path at its slashes, so "api/chat/history" adds
                    // three segments after baseUrl's own path.
                    val url = HttpUrl.get(baseUrl).newBuilder().addPathSegments(path).apply {
                        // Null values are dropped, so a history request with withTime and page
                        // null carries neither parameter.
                        query.forEach { (name, value) -> if (value != null) addQueryParameter(name, value) }
                    }.build()
                    val request = Request.Builder().url(url)
                            .apply { if (ssotogentoken != null) header("ssotogentoken", ssotogentoken) }
                            .build()
                    val response = client.newCall(request).execute()
                    val text = response.body()?.string() ?: ""
                    // The body is read in full before the response is closed, and only that text
                    // is used afterwards.
                    response.close()
                    // Only a body starting with "{" is parsed. Any other body, such as an empty
                    // one or a JSON array, counts as code 0 and fails.
                    val code = if (text.startsWith("{")) JSONObject(text).optInt("code") else 0
                    if (!response.isSuccessful || code != 200) {
                        throw IOException("$path failed: HTTP ${response.code()} $text")
                    }
                    // The original body has already been read and closed, so a new one is built
                    // from the text, with the same content type, for the caller to read.
                    ResponseBody.create(response.body()?.contentType(), text)
                }
            }

    private fun parseViewers(text: String): PLVLiveViewerListVO {
        val data = JSONObject(text).getJSONObject("data")
        val list = data.getJSONArray("list")
        return PLVLiveViewerListVO(data.getInt("count"), (0 until list.length()).map { i ->
            val viewer = list.getJSONObject(i)
            PLVLiveViewerListVO.Viewer(viewer.getString("userId"), viewer.getString("nick"),
                    viewer.getString("userType"), if (viewer.isNull("groupId")) null else viewer.optString("groupId"))
        })
    }
}
