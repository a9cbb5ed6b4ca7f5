// Stand-in for the com.dachev QueryString utility: builds a URL query string from a map.
package com.dachev.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class QueryString {

    /** key=value pairs, UTF-8 URL-encoded, joined with & in the map's iteration order. */
    public static String createQueryString(Map parameters) {
        StringBuilder query = new StringBuilder();
        try {
            for (Object entry : parameters.entrySet()) {
                Map.Entry pair = (Map.Entry) entry;
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(String.valueOf(pair.getKey()), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(String.valueOf(pair.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return query.toString();
    }
}
