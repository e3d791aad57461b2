// Stand-in for the framework's servlet helpers: URL-encodes a file name (UTF-8).
package com.pellevel.cloud.framework.common.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class ServletUtils {

    public static String urlEncode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
