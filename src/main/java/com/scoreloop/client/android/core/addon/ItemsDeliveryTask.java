/*
 * Runs on the feed's handler thread after a fetch. It caches the fetched items on the feed and
 * rebuilds the stored read flags so that only items still in the feed keep theirs. It then passes
 * the items, or a cancellation exception if cancel was called meanwhile, to the continuation.
 */
package com.scoreloop.client.android.core.addon;

import com.scoreloop.client.android.core.model.Continuation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class ItemsDeliveryTask implements Runnable {

    private Continuation continuation;
    private List items;
    private RSSFeed feed;

    ItemsDeliveryTask(final RSSFeed feed, final List items, final Continuation continuation) {
        this.feed = feed;
        this.items = items;
        this.continuation = continuation;
    }

    @Override
    public void run() {
        feed.items = items;
        // Keep the stored read flags only for the items that are still in the feed
        final Set<RSSItem> persistedItems = new HashSet<RSSItem>();
        for (final RSSItem item : (List<RSSItem>) items) {
            if (item.hasPersistentReadFlag()) {
                persistedItems.add(item);
            }
        }
        // The reset wipes the whole store, so the flags collected above are written back one by
        // one. setHasPersistentReadFlag rereads the cleared store, sees false and stores true.
        RSSItem.resetPersistentReadFlags(feed.session.getContext(), items);
        for (final RSSItem item : persistedItems) {
            item.setHasPersistentReadFlag(true);
        }

        Exception exception = null;
        synchronized (feed) {
            if (feed.cancelled) {
                exception = new RSSFeed.RequestNextItemCanceledException();
            }
        }
        if (null != exception) {
            continuation.withValue(null, exception);
        }
        else {
            continuation.withValue(items, null);
        }
    }
}
