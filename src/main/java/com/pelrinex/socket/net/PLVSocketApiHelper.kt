/*
 * Builds the chat-token request on PLVApiManager's shared base URL and client, and turns the JSON
 * answer into a PLVChatTokenVO. The request runs blocking inside fromCallable, so each
 * subscription sends a new request on the thread that subscribes.
 */
package com.pelrinex.socket.net

import com.pelrinex.livescenes.net.PLVApiManager
import io.reactivex.Observable
import okhttp3.HttpUrl
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException

object PLVSocketApiHelper {

    /**
     * Requests a chat token for the user in the room (and group); emits it once when subscribed,
     * or fails with an IOException when the server refuses.
     */
    @JvmStatic
    fun getChatToken(userId: String, roomId: String, userType: String, groupId: String?): Observable<PLVChatTokenVO> =
            Observable.fromCallable {
                // groupId is added only when given, so a room-wide request carries just userId,
                // roomId and userType.
                val url = HttpUrl.get(PLVApiManager.BASE_URL).newBuilder()
                        .addPathSegments("api/chat/token")
                        .addQueryParameter("userId", userId)
                        .addQueryParameter("roomId", roomId)
                        .addQueryParameter("userType", userType)
                        .apply { if (groupId != null) addQueryParameter("groupId", groupId) }
                        .build()
                // use closes the response both when the token parses and when an exception is
                // thrown.
                PLVApiManager.httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    val json = JSONObject(response.body()?.string() ?: "{}")
                    // An empty body is read as "{}". Its missing code counts as 0, so it is
                    // refused like any other code that is not 200.
                    if (!response.isSuccessful || json.optInt("code") != 200) {
                        throw IOException("chat token refused: HTTP ${response.code()} ${json.optString("message")}")
                    }
                    PLVChatTokenVO(json.getInt("code"), PLVChatTokenVO.Data(json.getJSONObject("data").getString("token")))
                }
            }
}
