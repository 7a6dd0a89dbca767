package com.pelrinex.socket.event

object PLVEventHelper {
    /** The staff roles of a live room, who also sign chat requests with their token. */
    private val SPECIAL_TYPES = setOf("teacher", "assistant", "manager", "guest")

    @JvmStatic
    fun isSpecialType(userType: String?): Boolean = userType != null && userType in SPECIAL_TYPES
}
