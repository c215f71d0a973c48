/*
 * Thin wrappers over HttpUtils: a GET passes the URL straight through, and a POST turns a
 * JSONObject into a URL-encoded form body first.
 */
package com.miletec.app.utils;

import com.miletec.cruzplus.utils.HttpUtils;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;

public class HttpUtil {

    public static String sendHttpGetRequest(String url) throws IOException {
        return HttpUtils.requestSimpleHttpGet(url);
    }

    /**
     * Posts the object's top-level keys as form fields; a nested value goes as its JSON text.
     */
    public static String sendHttpPostRequest(String url, JSONObject params) throws IOException {
        StringBuilder sb = new StringBuilder();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (sb.length() > 0) sb.append('&');
            // Keys and values are encoded as UTF-8 in the order params.keys() yields them. For
            // example, {"a":"x y","n":1} gives a=x+y&n=1. A JSONObject.NULL value becomes the text
            // null, and an empty object gives an empty body.
            sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(params.opt(key)), "UTF-8"));
        }
        return HttpUtils.requestSimpleHttpPost(url, sb.toString());
    }
}
