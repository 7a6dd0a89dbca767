// Stand-in for the player SDK's HTTP-DNS helper: this machine has no HTTP-DNS service, so the
// connection is opened through the system resolver (which reads the hosts file).
package com.tencent.liteav.base.util;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class HttpDnsUtil {
    public static URLConnection createConnectionUseCustomHttpDNS(String url, String host) throws IOException {
        return new URL(url).openConnection();
    }
}
