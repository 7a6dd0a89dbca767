/*
 * Wraps suspending chat API calls as RxJava Observables with static entry points for Java callers.
 * Each observable blocks the subscribing thread with runBlocking, emits exactly one value and
 * completes, or passes any thrown error to tryOnError. Chat history fetches a chat token first and
 * uses it in the history request.
 */
package com.pelrinex.livescenes.net

import com.pelrinex.foundationsdk.component.coroutine.subscribeAsResult
import com.pelrinex.livescenes.model.PLVLiveViewerListVO
import com.pelrinex.socket.event.PLVEventHelper
import com.pelrinex.socket.net.PLVSocketApiHelper
import io.reactivex.Observable
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

object PLVApiSelManagerKt {

    @JvmStatic
    fun getChatHistory(roomId: String, userId: String, userType: String, groupId: String?, timestamp: Long?, index: Long?, size: Int) =
            Observable.create<String> {
                try {
                    // runBlocking blocks whichever thread subscribes, so the caller chooses the
                    // scheduler.
                    val body = runBlocking {
                        val chatToken = PLVSocketApiHelper.getChatToken(userId, roomId, userType, groupId)
                        // getOrThrow turns a failed token result into an exception that the catch
                        // below forwards.
                        val vo = chatToken.subscribeAsResult().getOrThrow()
                        PLVApiManager.plvApichatApiKt.getChatHistoryByTimestamp(
                                ssotogentoken = if (PLVEventHelper.isSpecialType(userType))
                                    vo.data.token
                                else null, roomId = roomId, userId = userId, token = vo.data.token,
                                type = "desc", withTime = timestamp, page = index, pageSize = size.toLong()).getOrThrow()
                    }
                    // Emits the data.list field as raw JSON text; a missing data object throws
                    // here and reaches tryOnError.
                    it.onNext(JSONObject(body.string()).optJSONObject("data")!!.optString("list"))
                    it.onComplete()
                } catch (e: Throwable) {
                    // tryOnError does not deliver the error if the subscriber has already been
                    // disposed.
                    it.tryOnError(e)
                }
            }

    @JvmStatic
    fun getLiveViewerList(roomId: String, groupId: String?) =
            Observable.create<PLVLiveViewerListVO> {
                try {
                    val viewerList = runBlocking {
                        // A null groupId selects the endpoint without a group.
                        if (groupId == null) {
                            PLVApiManager.plvApichatApiKt.getLiveViewerList(roomId).getOrThrow()
                        } else {
                            PLVApiManager.plvApichatApiKt.getLiveViewerListWithGroup(roomId, groupId).getOrThrow()
                        }

                    }
                    it.onNext(viewerList)
                    it.onComplete()
                } catch (e: Throwable) {
                    it.tryOnError(e)
                }
            }
}
