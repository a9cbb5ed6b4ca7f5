package com.jallafen.android.common.services;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

/**
 * App-wide video state: ExoPlayer instances shared between cells and preloaded ahead of them,
 * keyed by stream URL, plus the mute and autoplay choices. Only the newest few players are kept;
 * evicted ones are released.
 */
public class Video {

    /**
     * With three players cached, putting a fourth URL evicts the least recently used player and
     * releases it.
     */
    private static final int MAX_PLAYERS = 3;

    private static Video instance;

    public static synchronized Video getInstance() {
        if (instance == null) {
            instance = new Video();
        }

        return instance;
    }

    // One segment keeps the size bound exact. Players are put from the main thread, so the
    // listener releases them there too.
    private final com.google.common.cache.Cache<String, SimpleExoPlayer> cache = CacheBuilder.newBuilder()
            .concurrencyLevel(1)
            .maximumSize(MAX_PLAYERS)
            .removalListener(new RemovalListener<String, SimpleExoPlayer>() {
                @Override
                public void onRemoval(RemovalNotification<String, SimpleExoPlayer> notification) {
                    // Only evictions release a player. invalidate() or a put over an existing URL
                    // leaves the old player to whoever removed it.
                    if (notification.wasEvicted() && notification.getValue() != null) {
                        notification.getValue().release();
                    }
                }
            })
            .build();

    /**
     * Both choices start true and live only in memory, so each launch begins muted with autoplay
     * on.
     */
    private boolean shouldMute = true;
    private boolean shouldAutoplay = true;

    public com.google.common.cache.Cache<String, SimpleExoPlayer> getCache() { return cache; }

    public boolean getShouldMute() { return shouldMute; }

    public void setShouldMute(boolean shouldMute) { this.shouldMute = shouldMute; }

    public boolean getShouldAutoplay() { return shouldAutoplay; }

    public void setShouldAutoplay(boolean shouldAutoplay) { this.shouldAutoplay = shouldAutoplay; }
}
