/*
 * Tests RSSFeed against feed text published for game id "g9" as blocks of "key: value" lines
 * separated by blank lines. Before each test the game starts, NEWS is published, a session opens
 * and a feed is built whose observer appends each reply to answers. The fetch completes only after
 * the terms dialog is accepted, either on the first request or up front through termsAccepted. The
 * helpers next and all issue a request and then poll the main looper until the reply arrives.
 */
package com.scoreloop.client.android.core.addon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.DialogInterface;

import com.scoreloop.client.android.core.controller.TermsOfServiceManager;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.server.FeedServer;
import com.zalvera.baliboo.Game;
import com.zalvera.baliboo.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The news feed against the feed server stand-in on feeds.example. */
@RunWith(RobolectricTestRunner.class)
public class RSSFeedTest {
    /**
     * Three items: n1 with a pubDate and a PNG enclosure, s1 made sticky by its "{feed} Sticky"
     * source, and n2 with only a title.
     */
    private static final String NEWS = "guid: n1\ntitle: First news\npubDate: Mon, 03 Jun 2024 09:00:00 +0000\n"
            + "enclosure: http://feeds.example/n1.png image/png\n\n"
            + "guid: s1\ntitle: Pinned\nsource: {feed} Sticky\n\n"
            + "guid: n2\ntitle: Second news\n";

    /**
     * Filled by the observer with items, errors or "none"; helpers clear it before a request so
     * index 0 is that request's reply.
     */
    private final List<Object> answers = new ArrayList<>();
    private GameActivity game;
    private RSSFeed feed;

    @Before
    public void openSession() {
        game = Game.start();
        FeedServer.publish("g9", NEWS);
        Session.open(game, "g9", "u1");
        feed = newFeed();
    }

    @After
    public void stop() {
        Game.stop();
    }

    private RSSFeed newFeed() {
        return new RSSFeed(new RSSFeedObserver() {
            public void feedDidFailToReceiveNextItem(RSSFeed rssFeed, Exception error) {
                answers.add(error);
            }

            public void feedDidReceiveNextItem(RSSFeed rssFeed, RSSItem item) {
                // A null item, meaning the policy chose nothing, is recorded as "none", which next
                // then returns.
                answers.add(item == null ? "none" : item);
            }

            public void feedDidRequestNextItem(RSSFeed rssFeed) {
            }
        });
    }

    /** The fetch runs on the feed's own thread; its answer is posted to the main thread. */
    private static void await(BooleanSupplier done) {
        // The wait allows 5 seconds; idling first delivers replies that are already posted, and
        // each later pass sleeps 5 ms and drains the main looper again.
        long end = System.currentTimeMillis() + 5000;
        Game.idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            Game.idle();
        }
        // Asserting after the loop makes a timeout fail the test with "no answer" rather than
        // returning silently.
        assertTrue("no answer", done.getAsBoolean());
    }

    private static void acceptTerms() {
        // Presses the positive button of the newest dialog, the terms prompt; the idle runs what
        // the click posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Game.idle();
    }

    private String next(RSSFeed.Policy policy) {
        answers.clear();
        feed.requestNextItem(policy);
        await(() -> !answers.isEmpty());
        Object answer = answers.get(0);
        // Gives an item's title, or "none", or the string form of an exception.
        return answer instanceof RSSItem ? ((RSSItem) answer).getTitle() : String.valueOf(answer);
    }

    private List<RSSItem> all(boolean markAsRead) {
        List<List<RSSItem>> result = new ArrayList<>();
        // requestAllItems returns whether it took the request; its callback receives the item
        // list, and the test keeps the first list it gets.
        assertTrue(feed.requestAllItems((items, e) -> result.add(items), markAsRead, null));
        await(() -> !result.isEmpty());
        return result.get(0);
    }

    private RSSItem item(String title) {
        RSSItem item = new RSSItem(game);
        item.setTitle(title);
        return item;
    }

    @Test
    public void feedGivesNextItemsAndAllItemsAndKeepsReadFlags() {
        feed.setDefaultItem(item("Welcome"));
        feed.requestNextItem(RSSFeed.STANDARD_POLICY);
        Game.idle();
        // Until the terms are accepted, the first request stays PENDING and nothing is answered.
        assertEquals(RSSFeed.State.PENDING, feed.getState());
        acceptTerms();
        await(() -> !answers.isEmpty());
        RSSItem first = (RSSItem) answers.get(0);
        // The sticky item comes first under STANDARD_POLICY, although it is second in the feed.
        assertEquals("Pinned", first.getTitle());
        assertTrue(first.isSticky());
        assertEquals(first, feed.getLastItem());

        answers.clear();
        feed.requestNextItem(RSSFeed.STANDARD_POLICY);
        // No await here: once the feed is loaded, the reply arrives within the requestNextItem
        // call itself.
        RSSItem news = (RSSItem) answers.get(0);
        assertEquals("First news", news.getTitle());
        assertEquals("http://feeds.example/n1.png", news.getImageUrlString());
        // The pubDate line is parsed into epoch milliseconds.
        assertEquals(1717405200000L, news.getPubDate().getTime());
        assertEquals("Second news", next(RSSFeed.STANDARD_POLICY));
        // With both news items read and the sticky one given, STANDARD_POLICY falls back to the
        // default item.
        assertEquals("Welcome", next(RSSFeed.STANDARD_POLICY));

        FeedServer.publish("g9", NEWS + "\nguid: n3\ntitle: Third news\n");
        feed.reloadOnNextRequest();
        // After the reload all four items come back in feed order, with the newly added n3 last,
        // and all of them are marked read.
        List<RSSItem> items = all(true);
        assertEquals(4, items.size());
        assertEquals("Third news", items.get(3).getTitle());
        assertEquals(RSSFeed.State.IDLE, feed.getState());

        feed = newFeed();
        // A new feed object still finds nothing unread, so read flags outlive the RSSFeed that set
        // them.
        assertEquals("none", next(RSSFeed.UNREAD_POLICY));
    }

    private void termsAccepted() {
        ((TermsOfServiceManager) Session.getCurrentSession().getManager(1)).checkAcceptance((accepted, e) -> {
        });
        acceptTerms();
    }

    @Test
    public void policiesChooseTheirItems() {
        termsAccepted();
        try {
            // A default item must have a title.
            feed.setDefaultItem(new RSSItem(game));
            fail("default item without a title");
        } catch (IllegalArgumentException expected) {
        }
        feed.setDefaultItem(item("Welcome"));
        assertEquals("Pinned", next(RSSFeed.ON_START_POLICY));
        // ON_START_POLICY gives the sticky item once; the second time it gives nothing, not the
        // default item.
        assertEquals("none", next(RSSFeed.ON_START_POLICY));
        assertEquals("Pinned", next(RSSFeed.STICKY_POLICY));
        // This policy adds only the last of the items it is offered to collected.
        RSSFeed.Policy lastOne = (rssFeed, items, collected) -> collected.add(items.get(items.size() - 1));
        // UNREAD_POLICY first narrows the items to unread n1 and n2, then lastOne picks n2.
        assertEquals("Second news", next(new RSSFeed.ChainedPolicy(RSSFeed.UNREAD_POLICY, lastOne)));
        assertEquals("First news", next(RSSFeed.UNREAD_POLICY));
        assertEquals("Welcome", next(RSSFeed.STANDARD_POLICY));
        feed.reloadOnNextRequest();
        // After a reload the sticky item is given again although it was read, while the read news
        // items stay read.
        assertEquals("Pinned", next(RSSFeed.STANDARD_POLICY));
        assertEquals("Welcome", next(RSSFeed.STANDARD_POLICY));
    }

    @Test
    public void feedReadsStickySourcesImagesAndDropsIncompleteItems() {
        termsAccepted();
        // Expected: a is sticky with its jpeg kept; b has another feed's source, so it is not
        // sticky, and its gif is dropped; c's source says "Pinned", so it is not sticky, and its
        // x-png is kept; the block without a guid and the one without a title are dropped; f stays
        // with an empty description and pubDate.
        FeedServer.publish("g9", "guid: a\ntitle: A\nsource: {feed} Sticky\nenclosure: http://feeds.example/a.jpg image/jpeg\n\n"
                + "guid: b\ntitle: B\nsource: http://feeds.example/games/g1/feed Sticky\n"
                + "enclosure: http://feeds.example/b.gif image/gif\n\n"
                + "guid: c\ntitle: C\nsource: {feed} Pinned\nenclosure: http://feeds.example/c.png image/x-png\n\n"
                + "title: No guid\n\nguid: e\ndescription: no title\n\nguid: f\ntitle: F\ndescription:\npubDate:\n");
        List<RSSItem> items = all(false);
        assertEquals(4, items.size());
        assertEquals("F", items.get(3).getTitle());
        assertTrue(items.get(0).isSticky());
        assertFalse(items.get(1).isSticky());
        assertFalse(items.get(2).isSticky());
        assertEquals("http://feeds.example/a.jpg", items.get(0).getImageUrlString());
        // A gif enclosure gives no image URL, while jpeg and x-png enclosures do.
        assertNull(items.get(1).getImageUrlString());
        assertEquals("http://feeds.example/c.png", items.get(2).getImageUrlString());
    }

    @Test
    public void readFlagsAreKeptOnlyForItemsStillInTheFeed() {
        termsAccepted();
        // This marks n1, s1 and n2 read.
        all(true);
        FeedServer.publish("g9", "guid: n1\ntitle: First news\n");
        feed.reloadOnNextRequest();
        // Loading a feed that holds only n1 drops the read flags of s1 and n2; n1 keeps its flag.
        all(false);
        FeedServer.publish("g9", NEWS);
        feed.reloadOnNextRequest();
        assertEquals("Pinned", next(RSSFeed.UNREAD_POLICY));
        assertEquals("Second news", next(RSSFeed.UNREAD_POLICY));
        // After NEWS comes back, s1 and n2 are unread again but n1 is not, so the third request
        // finds nothing.
        assertEquals("none", next(RSSFeed.UNREAD_POLICY));
    }

    @Test
    public void pendingRequestRefusesAllItemsAndCancelFails() {
        termsAccepted();
        feed.requestNextItem(RSSFeed.STANDARD_POLICY);
        // The terms were accepted beforehand, but the posted reply has not run yet, because
        // nothing idled the main looper.
        assertEquals(RSSFeed.State.PENDING, feed.getState());
        // While a request is pending, requestAllItems refuses and never calls its callback.
        assertFalse(feed.requestAllItems((items, e) -> fail("answered"), false, null));
        feed.cancelRequestNextItem();
        await(() -> !answers.isEmpty());
        // Cancelling reports a RequestNextItemCanceledException through the failure callback and
        // returns the feed to IDLE.
        assertTrue(answers.get(0) instanceof RSSFeed.RequestNextItemCanceledException);
        assertEquals(RSSFeed.State.IDLE, feed.getState());
    }
}
