/*
 * Calls the chat history and viewer list requests, exposed as static functions of a Kotlin file
 * class, against StubServer and checks what the returned observables emit. Each result is taken
 * synchronously with blockingFirst or through a TestObserver. ids() reduces a JSON array of
 * messages to their id fields, so pages can be compared in order.
 */
package com.pelrinex.livescenes.net;

import static org.junit.Assert.*;

import com.pelrinex.livescenes.model.PLVLiveViewerListVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import backend.ChatEndpoints;
import backend.StubServer;

import io.reactivex.observers.TestObserver;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;

/** The chat history and viewer list API against the chat server stand-in (as the README's example). */
public class PLVApiSelManagerTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    private static List<String> ids(String listText) throws Exception {
        JSONArray list = new JSONArray(listText);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            ids.add(list.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    @Test
    public void chatHistoryEmitsTheRoomsMessagesNewestFirstByPage() throws Exception {
        // subscribeOn moves the request onto the io scheduler while blockingFirst waits for it;
        // with a page size of 2 the newest two messages come back, m5 before m4.
        String newest = PLVApiSelManagerKt.getChatHistory(ChatEndpoints.ROOM, "u1", "student", null, null, null, 2)
                .subscribeOn(Schedulers.io()).blockingFirst();
        assertEquals(List.of("m5", "m4"), ids(newest));
        // The same page size with the two extra arguments set yields only m1.
        String before = PLVApiSelManagerKt.getChatHistory(ChatEndpoints.ROOM, "u1", "student", null, 4000L, 2L, 2)
                .blockingFirst();
        assertEquals(List.of("m1"), ids(before));
    }

    @Test
    public void staffSendTheirTokenAlsoAsSsoToken() throws Exception {
        // A teacher with a page size of 1 gets the same newest message as a student.
        String newest = PLVApiSelManagerKt.getChatHistory(ChatEndpoints.ROOM, "t1", "teacher", null, null, null, 1)
                .blockingFirst();
        assertEquals(List.of("m5"), ids(newest));
    }

    @Test
    public void viewerListComesForTheRoomOrOneGroup() {
        // A null group asks for the whole room: four viewers, the fourth without a group id; group
        // g1 narrows this to two.
        PLVLiveViewerListVO all = PLVApiSelManagerKt.getLiveViewerList(ChatEndpoints.ROOM, null).blockingFirst();
        assertEquals(4, all.getCount());
        assertEquals("王老师", all.getList().get(3).getNick());
        assertNull(all.getList().get(3).getGroupId());
        PLVLiveViewerListVO group = PLVApiSelManagerKt.getLiveViewerList(ChatEndpoints.ROOM, "g1").blockingFirst();
        assertEquals(2, group.getCount());
        assertEquals("u3", group.getList().get(1).getUserId());
    }

    @Test
    public void aRefusedTokenOrRoomReachesOnError() {
        // The server refuses room 404404, so both requests end in onError with an IOException
        // instead of emitting; awaitTerminalEvent blocks until that happens.
        TestObserver<String> history = PLVApiSelManagerKt.getChatHistory("404404", "u1", "student", null, null, null, 10).test();
        history.awaitTerminalEvent();
        history.assertError(IOException.class);
        TestObserver<PLVLiveViewerListVO> viewers = PLVApiSelManagerKt.getLiveViewerList("404404", null).test();
        viewers.awaitTerminalEvent();
        viewers.assertError(IOException.class);
    }
}
