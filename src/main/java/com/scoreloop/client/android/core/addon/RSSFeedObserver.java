package com.scoreloop.client.android.core.addon;

import com.scoreloop.client.android.core.PublishedFor__2_0_0;

/**
 * This observer interface defines the methods to receive asynchronous notifications
 * from an {@link com.scoreloop.client.android.core.addon.RSSFeed RSSFeed} instance.
 */
public interface RSSFeedObserver {
    /**
     * Receives an implicit message that the {@link com.scoreloop.client.android.core.addon.RSSFeed RSSFeed}
     * failed itemizing the requested item
     * 
     * @param error the Exception that is thrown if providing the item fails
     * @param rssFeed the {@link com.scoreloop.client.android.core.addon.RSSFeed RSSFeed} that sends the message
     */
    @PublishedFor__2_0_0
    public void feedDidFailToReceiveNextItem(final RSSFeed rssFeed, final Exception error);

    /**
     * Receives an implicit message that the {@link com.scoreloop.client.android.core.addon.RSSFeed RSSFeed}
     * finished itemizing the requested item
     * 
     * @param item the {@link com.scoreloop.client.android.core.addon.RSSItem RSSItem} delivered (which may be
     * <code>null</code>), according to the various policies
     * @param rssFeed the {@link com.scoreloop.client.android.core.addon.RSSFeed RSSFeed} that sends the message
     */
    @PublishedFor__2_0_0
    public void feedDidReceiveNextItem(final RSSFeed rssFeed, final RSSItem item);

    /**
     * Receives an implicit message that the {@link com.scoreloop.client.android.core.addon.RSSFeed RSSFeed}
     * is about to serve an item
     * 
     * @param feed the {@link com.scoreloop.client.android.core.addon.RSSFeed RSSFeed} that sends the message
     */
    @PublishedFor__2_0_0
    public void feedDidRequestNextItem(final RSSFeed feed);
}
