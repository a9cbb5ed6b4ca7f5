package com.jallafen.android.common.services;

import com.alibaba.fastjson.JSON;
import com.jallafen.android.common.app.Application;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.UUID;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * URL-keyed store of JSON responses, one file per URL under the app's cache directory, so cached
 * copies survive restarts. Api writes from OkHttp worker threads, hence the synchronized methods.
 */
public class Cache {

    private static Cache instance;

    public static synchronized Cache getInstance() {
        if (instance == null) {
            instance = new Cache(new File(Application.getInstance().getCacheDir(), "api"));
        }

        return instance;
    }

    private final File directory;

    private Cache(File directory) {
        this.directory = directory;
        directory.mkdirs();
    }

    /**
     * Returns a freshly parsed copy, so callers may change it; null when nothing is stored or the
     * file cannot be read.
     */
    public synchronized JSON getJson(String url) {
        File file = fileForUrl(url);
        if (!file.exists()) {
            return null;
        }

        try (BufferedSource source = Okio.buffer(Okio.source(file))) {
            // A file that fails to parse, or holds a plain value rather than an object or array,
            // also reads as null.
            return (JSON) JSON.parse(source.readUtf8());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null body (an empty 2xx response) stores nothing and keeps any earlier copy. The metadata
     * is not kept: the key already is the URL.
     */
    public synchronized void putJson(String url, JSON data, Map<String, Serializable> meta) {
        if (data == null) {
            return;
        }

        try (BufferedSink sink = Okio.buffer(Okio.sink(fileForUrl(url)))) {
            sink.writeUtf8(data.toJSONString());
        } catch (Exception e) {
            // A failed write removes the file, so a half-written copy is never read back.
            fileForUrl(url).delete();
        }
    }

    public synchronized boolean contains(String url) {
        return fileForUrl(url).exists();
    }

    /**
     * Drops every stored response, e.g. on sign-out, so the next user never sees them.
     */
    public synchronized void clear() {
        File[] files = directory.listFiles();
        // listFiles gives null if the directory can't be listed, and then nothing is deleted.
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    private File fileForUrl(String url) {
        // A name-based UUID of the URL's UTF-8 bytes: the same URL always maps to the same
        // fixed-length file name, whatever characters it holds.
        return new File(directory, UUID.nameUUIDFromBytes(url.getBytes(Charset.forName("UTF-8"))) + ".json");
    }
}
