package com.jallafen.android.common.interfaces;

/**
 * Receives named messages from views and data sources; the name is usually an enum constant's
 * name() and the payload depends on the message.
 */
public interface MessageDelegate {
    /**
     * data may be null. Receivers cast it according to the message name.
     */
    void handleMessage(String message, Object data);
}
