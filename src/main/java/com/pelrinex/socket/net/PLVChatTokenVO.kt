package com.pelrinex.socket.net

/** The chat server's answer to a token request: data.token authorises chat requests. */
data class PLVChatTokenVO(val code: Int, val data: Data) {
    data class Data(val token: String)
}
