// Stand-in for the player SDK's HTTP client around its play-info fetch (PlayInfoFetchTask in the
// sources): the listener type and the header parsing that the fetch calls.
package com.tencent.liteav.txcvodplayer.http;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpUrlClient {

    public interface ResponseListener {
        void onSuccess(String body, Map<String, String> headers);

        void onFailure();
    }

    /**
     * One value per header name (the first); the status line, whose name is null, is left out.
     */
    public static Map<String, String> parseHeaders(Map<String, List<String>> headerFields) {
        Map<String, String> headers = new HashMap<>();
        if (headerFields != null) {
            for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null && !entry.getValue().isEmpty()) {
                    headers.put(entry.getKey(), entry.getValue().get(0));
                }
            }
        }
        return headers;
    }
}
