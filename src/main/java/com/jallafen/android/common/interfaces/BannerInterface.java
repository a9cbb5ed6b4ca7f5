package com.jallafen.android.common.interfaces;

import com.jallafen.android.common.services.Inbox;

/**
 * Implemented by screens that show an inbox banner; each new item is pushed through here.
 */
public interface BannerInterface
{
    /**
     * Updates the banner UI with the given inbox item.
     *
     * @param item the item to show in the banner
     */
    void updateBannerUi(Inbox.BannerItem item);
}
