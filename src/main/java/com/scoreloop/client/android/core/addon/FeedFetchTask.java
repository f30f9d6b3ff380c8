/*
 * Fetches the feed on a worker thread and hands the outcome back through the feed's handler. The
 * request is created under the feed's lock, so a concurrent cancel either finds the request and
 * aborts it or makes this task stop before it starts. Parsed items go to an ItemsDeliveryTask, and
 * any failure is posted to the continuation as an exception.
 */
package com.scoreloop.client.android.core.addon;

import com.scoreloop.client.android.core.model.Continuation;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

final class FeedFetchTask implements Runnable {

    final RSSFeed feed;
    final Continuation continuation;

    FeedFetchTask(final RSSFeed feed, final Continuation continuation) {
        this.feed = feed;
        this.continuation = continuation;
    }

    @SuppressWarnings({"boxing", "synthetic-access"})
    @Override
    public void run() {
        try {
            final HttpClient client = new DefaultHttpClient();
            // This is the same lock cancelRequestNextItem takes. If cancel ran first, the flag is
            // already set and the fetch stops here; if cancel runs later, it finds request and
            // aborts it.
            synchronized (feed) {
                if (feed.cancelled) {
                    throw new RSSFeed.RequestNextItemCanceledException();
                }
                feed.request = new HttpGet(feed.buildFeedUrl());
            }
            feed.request.setHeader("Accept", "application/rss+xml");
            final ResponseHandler<Object> handler = new ResponseHandler<Object>() {
                @Override
                public Object handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
                    final HttpEntity entity = response.getEntity();
                    // Parsing runs inside the handler on this worker thread while the response
                    // stream is still open. A response without an entity yields a null list.
                    return entity != null ? feed.parseItems(entity.getContent()) : null;
                }
            };
            // execute blocks until the handler returns. The list is posted rather than delivered
            // here so that the continuation runs on the handler's thread.
            feed.handler.post(new ItemsDeliveryTask(this.feed, (List) client.execute(feed.request, handler), continuation));
            client.getConnectionManager().shutdown();
        } catch (Exception e) {
            feed.handler.post(new Runnable() {
                @SuppressWarnings("synthetic-access")
                @Override
                public void run() {
                    // An aborted request surfaces as an I/O error. When the feed was cancelled, a
                    // cancellation exception replaces it so the caller sees why the request
                    // stopped.
                    Exception exception = e;
                    synchronized (feed) {
                        if (feed.cancelled) {
                            exception = new RSSFeed.RequestNextItemCanceledException();
                        }
                    }
                    continuation.withValue(null, exception);
                }
            });
        }
    }

}
