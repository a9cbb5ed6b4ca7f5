package com.jallafen.android.common.services;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * In-memory log shown on the debug screen. Each line is [timestamp, level, source, message]; only
 * the newest MAX_LINES are kept. Api adds lines from OkHttp threads, hence the synchronized methods.
 */
public class Debug {

    public enum Level { info, error }

    private static final int MAX_LINES = 1000;

    private static Debug instance;

    public static synchronized Debug getInstance() {
        if (instance == null) {
            instance = new Debug();
        }

        return instance;
    }

    private final List<List<Object>> logs = new ArrayList<>();
    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the synchronized add.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public synchronized void add(Level level, String source, String message) {
        logs.add(Arrays.<Object>asList(format.format(new Date()), level.name(), source, message));

        // Drops the oldest line once over MAX_LINES, so the log holds at most 1000 lines.
        if (logs.size() > MAX_LINES) {
            logs.remove(0);
        }
    }

    /**
     * A copy, oldest line first.
     */
    public synchronized List<List<Object>> getLogs() {
        // Callers can read the copy while other threads keep adding lines.
        return new ArrayList<>(logs);
    }

    public synchronized void reset() {
        logs.clear();
    }
}
