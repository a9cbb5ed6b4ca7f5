/*
 * Runs each Api cache policy against the test server's favorites list, whose size tracks the
 * deletes. It shows which policies answer from the cache, which go to the server, and which answer
 * twice. The get helper gathers every callback of one request, so each single-element list also
 * proves that exactly one answer came. The steps depend on order: each assertion relies on the
 * cache and server state left by the one before it.
 */
package com.jallafen.android.common.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.jallafen.android.common.AppTest;
import com.jallafen.android.common.services.Api.HTTPCachePolicy;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ApiTest extends AppTest {

    @Test
    public void cachePoliciesAnswerFromTheCacheOrTheServer() {
        signIn();
        Api api = Api.getInstance();
        String url = api.urlWithPath("favorites", null);
        // Nothing is cached yet, so Exclusive fails, and with no response the text trims to
        // "error".
        assertEquals(List.of("error"), get(url, HTTPCachePolicy.Exclusive));
        // XOR fetches the list from the server, which has 3 items, and caches it.
        assertEquals(List.of("3"), get(url, HTTPCachePolicy.XOR));

        // The server changes; the cached copy answers until a network answer replaces it.
        delete("favorites/1");
        assertEquals(List.of("3"), get(url, HTTPCachePolicy.Exclusive));
        assertEquals(List.of("3"), get(url, HTTPCachePolicy.XOR));
        assertEquals(List.of("3"), get(url, HTTPCachePolicy.PriorityCache));
        // PriorityCache answered from the cache, then the cache is refreshed in the background
        // until it holds the server's 2 items.
        waitUntil("the cache refreshed", () -> ((JSONArray) api.get(url, null)).size() == 2);
        delete("favorites/2");
        // PriorityFresh goes to the server, which now has 1 item left.
        assertEquals(List.of("1"), get(url, HTTPCachePolicy.PriorityFresh));

        // Offline, only the policies that may fall back on the cache answer with data.
        server.stop();
        // With the server stopped, PriorityFresh falls back on the cached single item.
        assertEquals(List.of("1"), get(url, HTTPCachePolicy.PriorityFresh));
        assertEquals(List.of("1"), get(url, HTTPCachePolicy.PriorityCache));
        // Ignore cannot use the cache, so it fails with status code 0.
        assertEquals(List.of("error 0"), get(url, HTTPCachePolicy.Ignore));
    }

    /** Every answer of one GET: the array's size, or "error" with the status code. */
    private static List<String> get(String url, HTTPCachePolicy policy) {
        List<String> answers = new ArrayList<>();
        Api.getInstance().get(url, null, policy, (error, response) -> answers.add(error == null
                ? "" + ((JSONArray) response.getJson()).size() : ("error " + (response == null ? "" : response.getStatusCode())).trim()));
        waitUntil(policy + " answered", () -> !answers.isEmpty());
        // Keeps running the main looper for 300 ms after the first answer, so any second callback
        // is also added to the list.
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle();
        return answers;
    }

    private static void delete(String path) {
        List<Throwable> done = new ArrayList<>();
        Api.getInstance().delete(Api.getInstance().urlWithPath(path, null), null, (error, response) -> done.add(error));
        waitUntil("DELETE " + path, () -> !done.isEmpty());
    }
}
