/*
 * Fetches and caches news feed items and hands them out one at a time or all at once, choosing
 * them through a Policy and tracking which were read. A request moves the feed from IDLE to
 * PENDING. loadItems then checks terms acceptance and either reuses the cached items or runs a
 * FeedFetchTask on a single worker thread, and ItemsDeliveryTask brings the fetched items back
 * through the handler. The policy picks from the items, state returns to IDLE and the observer or
 * continuation is called. The cancelled flag and request are shared with the worker thread and
 * guarded by the feed's own lock.
 */
package com.scoreloop.client.android.core.addon;

import com.scoreloop.client.android.core.PublishedFor__2_0_0;
import com.scoreloop.client.android.core.controller.TermsOfServiceManager;
import com.scoreloop.client.android.core.model.Continuation;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.User;
import com.scoreloop.client.android.core.util.Formats;
import com.scoreloop.client.android.core.util.MainThreadHandler;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.methods.HttpUriRequest;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the RSS news feed of the session's game and user and hands out its items
 * as selected by a {@link com.scoreloop.client.android.core.addon.RSSFeed.Policy Policy}.
 * Notifications about requested items go to an
 * {@link com.scoreloop.client.android.core.addon.RSSFeedObserver RSSFeedObserver}.
 */
public class RSSFeed {

    /**
     * This enum defines the current processing state of the news feed
     */
    public enum State{
    /**
     * Idle means the RSSFeed object is currently not processing any request 
     */
    @PublishedFor__2_0_0
    IDLE,
    /**
     * Pending means the RSSFeed object is currently occupied with fetching data from the RSS feed
     */
    @PublishedFor__2_0_0
    PENDING,
    }
    
    /**
     * Thrown to the callbacks when a request was canceled.
     */
    public static final class RequestNextItemCanceledException extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * A policy selects which of the feed's items are considered. The policy object
     * passed as an argument to the {@link com.scoreloop.client.android.core.addon.RSSFeed#requestNextItem(Policy)}
     * method defines a custom strategy for collecting RSS items.
     */
    public static interface Policy {
        
        /**
         * Implementations append to collectedItems instead of returning a list. requestNextItem
         * delivers the first collected element, so the order of appending decides which item comes
         * next.
         */
        @PublishedFor__2_0_0
        public void collectItems(RSSFeed feed, List<RSSItem> items, List<RSSItem> collectedItems);
    }

    /**
     * The read checks differ by group: sticky items ignore the persistent flag and come back in
     * every session until they are read in that session, while other items stay out once either
     * flag is set.
     */
    static final class StandardPolicy implements Policy {
        @Override
        public void collectItems(final RSSFeed feed, final List<RSSItem> items, final List<RSSItem> collectedItems) {
            for (final RSSItem item : items) {
                if (item.isSticky() && !feed.hasSessionReadFlag(item)) {
                    collectedItems.add(item);
                }
            }
            for (final RSSItem item : items) {
                if (!item.isSticky() && feed.isUnread(item)) {
                    collectedItems.add(item);
                }
            }
            // The default item is appended last and is not checked against any read flag. It is
            // therefore handed out whenever nothing else qualifies, on every such call.
            RSSItem item = feed.getDefaultItem();
            if (item != null) {
                collectedItems.add(item);
            }
        }
    }

    /**
     * Sticky items are collected regardless of either read flag.
     */
    static final class StickyPolicy implements Policy {
        @Override
        public void collectItems(final RSSFeed feed, final List<RSSItem> items, final List<RSSItem> collectedItems) {
            for (final RSSItem item : items) {
                if (item.isSticky()) {
                    collectedItems.add(item);
                }
            }
        }
    }

    static final class UnreadPolicy implements Policy {
        @Override
        public void collectItems(final RSSFeed feed, final List<RSSItem> items, final List<RSSItem> collectedItems) {
            for (final RSSItem item : items) {
                if (feed.isUnread(item)) {
                    collectedItems.add(item);
                }
            }
        }
    }

    /**
     * Applies several {@link com.scoreloop.client.android.core.addon.RSSFeed.Policy Policy} objects in turn,
     * each one to the items collected by the previous one.
     */
    public static final class ChainedPolicy implements Policy {
        
        /**
         * The varargs array is stored as given and applied in its order.
         */
        private Policy[] policies;

        /**
         * Constructs a cascade of {@link com.scoreloop.client.android.core.addon.RSSFeed.Policy Policy} objects
         * from a variable number of parameters.
         * @param policies the policies to apply, in order
         */
        @PublishedFor__2_0_0
        public ChainedPolicy(final Policy... policies) {
            this.policies = policies;
        }

        @Override
        public void collectItems(final RSSFeed feed, final List<RSSItem> items, final List<RSSItem> collectedItems) {
            // The working copy keeps the caller's list from being cleared. Each policy's output
            // becomes the next policy's input. For example, with ON_START_POLICY and items [A
            // sticky read, B sticky unread, C unread], UNREAD gives [B, C] and STICKY then gives
            // [B]. An empty array leaves results empty, so nothing is collected.
            final List<RSSItem> copyOfItems = new ArrayList<RSSItem>(items);
            final List<RSSItem> results = new ArrayList<RSSItem>();
            for (int i = 0; i < policies.length; ++i) {
                results.clear();
                final Policy policy = policies[i];
                policy.collectItems(feed, copyOfItems, results);
                copyOfItems.clear();
                copyOfItems.addAll(results);
            }
            collectedItems.addAll(results);
        }
    }

    /**
     * This policy collects first the {@link com.scoreloop.client.android.core.addon.RSSItem#isSticky() sticky}
     * items that have not been read during this session, then the other
     * {@link com.scoreloop.client.android.core.addon.RSSFeed#isUnread(RSSItem) unread} items and finally the
     * {@link com.scoreloop.client.android.core.addon.RSSFeed#getDefaultItem() default item}, if one is set.
     */
    @PublishedFor__2_0_0
    public static final Policy STANDARD_POLICY = new StandardPolicy();
    
    /**
     * This policy is preconfigured to look for {@link com.scoreloop.client.android.core.addon.RSSItem RSSItems} from the RSS News feeds that
     * have their {@link com.scoreloop.client.android.core.addon.RSSItem#isSticky() isSticky()} property set to <code>true</code>.
     */
    @PublishedFor__2_0_0
    public static final Policy STICKY_POLICY = new StickyPolicy();
    
    /**
     * This policy collects the {@link com.scoreloop.client.android.core.addon.RSSItem RSSItems} that have
     * neither a session read flag nor a persistent read flag.
     */
    @PublishedFor__2_0_0
    public static final Policy UNREAD_POLICY = new UnreadPolicy();

    /**
     * This policy applies {@link com.scoreloop.client.android.core.addon.RSSFeed#UNREAD_POLICY UNREAD_POLICY}
     * and then {@link com.scoreloop.client.android.core.addon.RSSFeed#STICKY_POLICY STICKY_POLICY} to its result,
     * so it collects the unread sticky items.
     */
    @PublishedFor__2_0_0
    public static final Policy ON_START_POLICY = new ChainedPolicy(UNREAD_POLICY, STICKY_POLICY);

    /**
     * Only enclosures with one of these types set an item's image URL; the match is exact and
     * case-sensitive.
     */
    private static final Set<String> imageMimeTypes = new HashSet<String>();
    
    /**
     * Created on first fetch and reused afterwards. Its single thread means fetches run one after
     * another.
     */
    private ExecutorService executor;
    
    private RSSItem defaultItem;
    private State state = State.IDLE;
    private final RSSFeedObserver observer;
    /**
     * FeedFetchTask posts its results and failures through this handler, so continuations and
     * observer calls do not run on the worker thread.
     */
    final MainThreadHandler handler;
    final Session session;

    /**
     * Cached feed items. A null value means the next load fetches the feed. ItemsDeliveryTask sets
     * the field and reloadOnNextRequest clears it.
     */
    List<RSSItem> items;
    /**
     * Written by FeedFetchTask and read by cancelRequestNextItem, both under the feed's lock.
     */
    HttpUriRequest request;
    /**
     * Reset by loadItems and set by cancelRequestNextItem. The worker and the delivery tasks check
     * it to report a cancellation instead of a result.
     */
    boolean cancelled;
    
    private RSSItem lastItem;
    /**
     * Membership depends on RSSItem equality, which compares identifiers only, so a newly parsed
     * copy of an item still counts as read.
     */
    private final Set<RSSItem> sessionReadItems = new HashSet<RSSItem>();
    
    static {
        Collections.addAll(imageMimeTypes, "image/png", "image/x-png", "image/jpeg");
    }
    
    /**
     * Constructs an RSS News feed reader object for a given {@link com.scoreloop.client.android.core.model.Session Session}
     * using a supplied {@link com.scoreloop.client.android.core.addon.RSSFeedObserver RSSFeedObserver} object.
     * <p>
     * If the optional {@link com.scoreloop.client.android.core.model.Session Session} object is passed as <code>null</code>
     * the feed will use the {@link com.scoreloop.client.android.core.model.Session#getCurrentSession() currentSession}
     * as a container.
     * <p>
     * The game and user of the session determine which feed is read.
     * 
     * @param session optional {@link com.scoreloop.client.android.core.model.Session Session}
     * @param observer an {@link com.scoreloop.client.android.core.addon.RSSFeedObserver RSSFeedObserver} to receive notification
     * about the state of the {@link com.scoreloop.client.android.core.addon.RSSFeed RSSFeed}
     */
    @PublishedFor__2_0_0
    public RSSFeed(final Session session, final RSSFeedObserver observer) {
        if (session == null) {
            this.session = Session.getCurrentSession();
        }
        else {
            this.session = session;
        }
        this.observer = observer;
        this.handler = new MainThreadHandler();
    }

    /**
     * Constructs an RSS News feed object that will use the {@link com.scoreloop.client.android.core.model.Session#getCurrentSession() currentSession}
     * container for fetching RSS News data and notifies its client application through the supplied
     * {@link com.scoreloop.client.android.core.addon.RSSFeedObserver RSSFeedObserver} argument.
     * 
     * @param observer an {@link com.scoreloop.client.android.core.addon.RSSFeedObserver RSSFeedObserver} to receive notification
     * about the state of the {@link com.scoreloop.client.android.core.addon.RSSFeed RSSFeed}
     */
    @PublishedFor__2_0_0
    public RSSFeed(final RSSFeedObserver observer) {
        this(null, observer);
    }

    /**
     * Aborts a previously scheduled HTTP request. If there are still pending HTTP connections the complete
     * request (if not too late) will be aborted and the item request will fail with a
     * {@link com.scoreloop.client.android.core.addon.RSSFeed.RequestNextItemCanceledException RequestNextItemCanceledException}
     * exception. If {@link com.scoreloop.client.android.core.addon.RSSFeed RSSFeed} is in an idle state this call will
     * be ignored.
     */
    @PublishedFor__2_0_0
    public void cancelRequestNextItem() {
        // When no request is in flight yet, setting the flag alone is enough: FeedFetchTask and
        // ItemsDeliveryTask check it and report a cancellation.
        if (this.getState() == State.PENDING) {
            synchronized (this) {
                this.cancelled = true;
                if ((request != null) && !request.isAborted()) {
                    request.abort();
                }
            }
        }
    }
    
    /**
     * Returns a user-defined {@link com.scoreloop.client.android.core.addon.RSSItem RSSItem}
     */
    @PublishedFor__2_0_0
    public RSSItem getDefaultItem() {
        return defaultItem;
    }
    
    /**
     * Builds the path from the game identifier and adds a user segment only when a user with a
     * non-null identifier exists. For game g1 and user u7 the path ends in
     * /games/g1/users/u7/feed, and without a user it ends in /games/g1/feed. parseItems also
     * compares against this value to detect sticky items.
     */
    final String buildFeedUrl() {
        final StringBuilder builder = new StringBuilder();
        final String ret;

        builder.append("http://feeds.example");
        builder.append("/games/");
        builder.append(session.getGame().getIdentifier());
        final User user = session.getUser();
        if (user != null) {
            final String userId = user.getIdentifier();
            if (userId != null) {
                builder.append("/users/");
                builder.append(userId);
            }
        }
        builder.append("/feed");
        ret = builder.toString();
        return ret;
    }

    /**
     * Returns the last {@link com.scoreloop.client.android.core.addon.RSSItem RSSItem} requested by
     * {@link com.scoreloop.client.android.core.addon.RSSFeed#requestNextItem(Policy) requestNextItem()}
     */
    @PublishedFor__2_0_0
    public RSSItem getLastItem() {
        return lastItem;
    }
    
    /**
     * The current state of the {@link com.scoreloop.client.android.core.addon.RSSFeed RSSFeed}
     */
    @PublishedFor__2_0_0
    public State getState() {
        return state;
    }
    
    /**
     * Only the first child's value is returned, so text split over several child nodes, for
     * example text followed by a CDATA section, yields only the first part.
     */
    private static String getNodeText(final Node node) {
        // an empty element leaves its field unset
        return node.getFirstChild() != null ? node.getFirstChild().getNodeValue() : null;
    }
    
    /**
     * Queries the current state of the specified {@link com.scoreloop.client.android.core.addon.RSSItem RSSItem}
     * whether it has been read since the previous reload.
     * 
     * @param item the {@link com.scoreloop.client.android.core.addon.RSSItem RSSItem} to query
     */
    @PublishedFor__2_0_0
    public boolean hasSessionReadFlag(final RSSItem item) {
        return sessionReadItems.contains(item);
    }
    
    /**
     * Queries whether the specified {@link com.scoreloop.client.android.core.addon.RSSItem RSSItem}
     * has neither a session read flag nor a persistent read flag.
     * 
     * @param item the {@link com.scoreloop.client.android.core.addon.RSSItem RSSItem} to query
     */
    @PublishedFor__2_0_0
    public boolean isUnread(final RSSItem item) {
        // An item counts as unread only if neither the in-memory session set nor the stored flag
        // marks it.
        return !hasSessionReadFlag(item) && !item.hasPersistentReadFlag();
    }
    
    /**
     * Called on the worker thread from the response handler. Every item element in the document is
     * read, whatever its depth. Child element names match case-insensitively, and unknown children
     * are skipped.
     */
    List<RSSItem> parseItems(final InputStream inStream) throws IOException {
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setIgnoringComments(true);
            try {
                // These settings turn off loading of external entities referenced in the feed.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // not every parser supports these features
            }
            final DocumentBuilder builder = factory.newDocumentBuilder();
            final Document document = builder.parse(inStream);
            final List<RSSItem> items = new ArrayList<RSSItem>();
            final NodeList itemNodes = document.getElementsByTagName("item");
            final int length = itemNodes.getLength();
            for (int i = 0; i < length; ++i) {
                final Node itemNode = itemNodes.item(i);
                // Each item gets the session's context so that it can reach the stored read flags.
                final RSSItem item = new RSSItem(session.getContext());
                for (Node child = itemNode.getFirstChild(); child != null; child = child.getNextSibling()) {
                    final short nodeType = child.getNodeType();
                    if (nodeType == Node.ELEMENT_NODE) {
                        final String nodeName = child.getNodeName();
                        // An empty guid element passes null here, and setIdentifier throws. The
                        // outer catch turns that into an IOException for the whole feed.
                        if (nodeName.equalsIgnoreCase("guid")) {
                            item.setIdentifier(getNodeText(child));
                        }
                        else if (nodeName.equalsIgnoreCase("title")) {
                            item.setTitle(getNodeText(child));
                        }
                        else if (nodeName.equalsIgnoreCase("description")) {
                            item.setDescription(getNodeText(child));
                        }
                        else if (nodeName.equalsIgnoreCase("link")) {
                            item.setLinkUrl(getNodeText(child));
                        }
                        else if (nodeName.equalsIgnoreCase("source")) {
                            // The element's text is compared with Sticky, case-insensitively. The
                            // item is marked only when the url attribute equals this feed's own
                            // URL. A later matching source element overrides an earlier one.
                            final String url = getNodeText(child);
                            final NamedNodeMap attributes = child.getAttributes();
                            if (attributes != null) {
                                final Node couldBeUrlNode = attributes.getNamedItem("url");
                                if ((couldBeUrlNode != null) && buildFeedUrl().equalsIgnoreCase(couldBeUrlNode.getNodeValue())) {
                                    item.setSticky("Sticky".equalsIgnoreCase(url));
                                }
                            }
                        }
                        else if (nodeName.equalsIgnoreCase("enclosure")) {
                            // An enclosure needs both url and type. When several enclosures match,
                            // the last one sets the image URL.
                            final NamedNodeMap attributes = child.getAttributes();
                            if (attributes != null) {
                                final Node imageUrlNode = attributes.getNamedItem("url");
                                final Node typeNode = attributes.getNamedItem("type");
                                if ((imageUrlNode != null) && (typeNode != null)) {
                                    final String type = typeNode.getNodeValue();
                                    if ((type != null) && imageMimeTypes.contains(type)) {
                                        item.setImageUrl(imageUrlNode.getNodeValue());
                                    }
                                }
                            }
                        }
                        else if (nodeName.equalsIgnoreCase("pubDate")) {
                            final Date date = parseDate(getNodeText(child));
                            if (date != null) {
                                item.setPubDate(date);
                            }
                        }
                    }
                }
                // Items without a title or identifier are dropped without an error.
                if (item.isValid()) {
                    items.add(item);
                }
            }
            return items;            
        } catch (Exception e) {
            // Every failure, including parse errors and a failing identifier, is rethrown as an
            // IOException that carries only the original message.
            throw new IOException(e.getMessage());
        }
    }
 
    /**
     * A null string returns null without parsing. A parse failure also returns null, so the caller
     * leaves the date unset.
     */
    private static Date parseDate(final String dateString) {
        Date date = null;
        try {
            if (dateString != null) date = Formats.PUB_DATE_FORMAT.parse(dateString);
        } catch (ParseException e) {
            // an unparseable or empty date leaves the item's date unset
        }
        return date;
    }
    
    /**
     * Clears the cached news items so that the next request fetches the feed again.
     * This call also clears the session read flags.
     */
    @PublishedFor__2_0_0
    public void reloadOnNextRequest() {
        // Persistent read flags are left untouched; they are pruned only when ItemsDeliveryTask
        // stores a freshly fetched list.
        items = null;
        sessionReadItems.clear();
    }

    /**
     * Fetch the next news item as determined by one of the predefined policies or a user-defined one. The associated callback
     *  method is specified for asynchronous notification. The intermediate callback, {@link com.scoreloop.client.android.core.addon.RSSFeedObserver#feedDidRequestNextItem(RSSFeed) feedDidRequestNextItem()}, notifies the client application about the newly made request.
     * The final callback methods, either
     * {@link com.scoreloop.client.android.core.addon.RSSFeedObserver#feedDidReceiveNextItem(RSSFeed, RSSItem) feedDidReceiveNextItem()}
     * or
     * {@link com.scoreloop.client.android.core.addon.RSSFeedObserver#feedDidFailToReceiveNextItem(RSSFeed, Exception) feedDidFailToReceiveNextItem()},
     * are called with the corresponding values of the request.
     * 
     * @param policy that is used to consider RSS news feed items
     * 
     */

    @PublishedFor__2_0_0
    public void requestNextItem(final Policy policy) {
        // Unlike requestAllItems, this method does not accept a null policy.
        if (policy == null) {
            throw new IllegalArgumentException("policy argument must not be null");
        }
        // A call made while a request is pending is dropped without notice; there is no return
        // value to signal it.
        if (this.getState() == State.IDLE) {
            state = State.PENDING;
            if (this.observer != null) {
                this.observer.feedDidRequestNextItem(this);
            }
            final RSSFeed feed = this;
            loadItems(new Continuation() {
                @SuppressWarnings("synthetic-access")
                @Override
                public void withValue(final Object value, Exception e) {
                    @SuppressWarnings("unchecked")
                    final List<RSSItem> items = (List<RSSItem>) value;
                    // A null list means the load failed. That covers a fetch or parse error, a
                    // cancellation and refused terms acceptance; e carries the reason where there
                    // is one.
                    if (items != null) {
                        final List<RSSItem> itemsToConsider = new ArrayList<RSSItem>();
                        policy.collectItems(feed, items, itemsToConsider);
                        RSSItem nextItem = null;
                        if (!itemsToConsider.isEmpty()) {
                            // Only the first collected item is delivered. It is marked read in the
                            // session and in storage, so the next call moves on. With
                            // STANDARD_POLICY and items [S sticky, N1, N2], successive calls give
                            // S, N1, N2 and then the default item or null.
                            nextItem = itemsToConsider.get(0);
                            if (nextItem != null) {
                                sessionReadItems.add(nextItem);
                                nextItem.setHasPersistentReadFlag(true);
                            }
                        }
                        // When nothing qualifies, lastItem becomes null and the observer receives
                        // a null item rather than a failure.
                        lastItem = nextItem;
                        // State returns to IDLE before the observer runs, so the observer can
                        // start the next request from inside its callback.
                        state = State.IDLE;
                        if (observer != null) {
                            observer.feedDidReceiveNextItem(feed, nextItem);
                        }
                    }
                    else {
                        state = State.IDLE;
                        if (observer != null) {
                            observer.feedDidFailToReceiveNextItem(feed, e);
                        }
                    }
                }
            });
        }
    }

    /**
     * Fetches all news items as determined by one of the predefined or a user-defined policy. An optional flag aligns the states of
     * all received items with the read state.
     * @param markAsRead set the read state of all acquired items if <code>true</code>
     * @param policy an optional {@link com.scoreloop.client.android.core.addon.RSSFeed.Policy Policy} determined which items are returned in the <i>items</i> argument.
     */
    @PublishedFor__2_0_0
    public boolean requestAllItems(final Continuation<List<RSSItem>> continuation, final boolean markAsRead, final Policy policy) {
        // Returns false when a request is already pending. This method calls no observer methods;
        // results and errors go only to the given continuation. A null policy means all items.
        boolean ret;
        if (this.getState() != State.IDLE) {
            ret = false;
        }
        else {

            state = State.PENDING;
            final RSSFeed feed = this;
            loadItems(new Continuation<List<RSSItem>>() {
                @SuppressWarnings("synthetic-access")
                @Override
                public void withValue(final List<RSSItem> items, Exception e) {
                    List<RSSItem> itemsToConsider;
                    if ((policy != null) && (items != null)) {
                        itemsToConsider = new ArrayList<RSSItem>();
                        policy.collectItems(feed, items, itemsToConsider);
                    }
                    else {
                        // Without a policy, the list passed on is the feed's cached list itself,
                        // not a copy.
                        itemsToConsider = items;
                    }
                    // When markAsRead is true, every returned item is marked read in the session
                    // and in storage.
                    if (markAsRead && (itemsToConsider != null)) {
                        for (final RSSItem item : itemsToConsider) {
                            if (item != null) {
                                sessionReadItems.add(item);
                                item.setHasPersistentReadFlag(true);
                            }
                        }
                    }
                    // State returns to IDLE before the continuation runs, so the continuation can
                    // start the next request.
                    state = State.IDLE;
                    continuation.withValue(itemsToConsider, e);
                }
            });
            ret = true;
        }
        return ret;
    }

    /**
     * Defines an additional {@link com.scoreloop.client.android.core.addon.RSSItem RSSItem}
     * outside of the regular RSS news feed items that will be delivered by the
     * {@link com.scoreloop.client.android.core.addon.RSSFeed.StandardPolicy StandardPolicy}.
     * 
     * @param item the {@link com.scoreloop.client.android.core.addon.RSSItem RSSItem} to handle as a default item
     */
    @PublishedFor__2_0_0
    public void setDefaultItem(final RSSItem item) {
        if (item != null) {
            // Every default item gets this same fixed identifier, so any two default items compare
            // equal and share one stored read flag. A null argument simply clears the default
            // item.
            item.setIdentifier("29007410-1D00-4291-AD44-EBAB78720949");
            if (!item.isValid()) {
                throw new IllegalArgumentException("the item needs to have at least a title set");
            }
        }
        defaultItem = item;
    }

    /**
     * Clears the cancellation state left by any earlier request before the next load starts.
     */
    private void loadItems(final Continuation<List<RSSItem>> continuation) {
        synchronized (this) {
            this.cancelled = false;
            request = null;
        }
        final RSSFeed feed = this;
        final TermsOfServiceManager termsOfServiceManager = (TermsOfServiceManager) session.getManager(1);
        termsOfServiceManager.checkAcceptance(new Continuation<Boolean>() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void withValue(final Boolean discard, Exception e) {
                // A null or true result continues the load; any other result hands e to the
                // continuation with no items.
                if ((discard == null) || discard.booleanValue()) {
                    // Cached items are returned at once without a fetch and without checking the
                    // cancelled flag.
                    if (items != null) {
                        continuation.withValue(items, null);
                    }
                    else {
                        if (null == executor) {
                            executor = Executors.newSingleThreadExecutor();
                        }
                        executor.execute(new FeedFetchTask(feed, continuation));
                    }
                }
                else {
                    continuation.withValue(null, e);
                }
            }
        });
    }

}
