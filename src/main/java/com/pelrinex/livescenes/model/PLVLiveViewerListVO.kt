package com.pelrinex.livescenes.model

/** The viewers of a live room (or of one group of it). */
data class PLVLiveViewerListVO(val count: Int, val list: List<Viewer>) {
    data class Viewer(val userId: String, val nick: String, val userType: String, val groupId: String?)
}
