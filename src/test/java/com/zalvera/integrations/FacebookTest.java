/*
 * Exercises FacebookIntegration end to end: each call goes through the Facebook SDK to GraphServer
 * over HTTP connections, and the test checks the engine callbacks it produces and the state left
 * on the server. start() makes the SDK's async tasks run inline, drops any leftover active
 * session, starts the game and initialises the integration. clearSession() stops the game and
 * clears the token, so the next test begins logged out. login() and answer() act as the user: they
 * submit a choice to the URL a web dialog loaded and hand the server's redirect back to the
 * dialog's WebViewClient. engine() returns only the Facebook callbacks added since its previous
 * call, so each assertion sees just the latest step.
 */
package com.zalvera.integrations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.HttpMethod;
import com.facebook.LoginActivity;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.graphstub.GraphServer;
import com.facebook.model.GraphObject;
import com.zalvera.baliboo.Game;
import com.zalvera.baliboo.GameActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The game's Facebook calls through the SDK to the Graph stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    /**
     * Base URL for Graph v2.2 requests on the server's domain, used to fetch pictures directly.
     */
    private static final String GRAPH = "https://graph." + GraphServer.DOMAIN + "/v2.2/";
    private GameActivity game;
    /**
     * Position in Game.engine() up to which engine() has already returned calls.
     */
    private int seen;

    @Before
    public void start() {
        // The SDK's requests run where they are started; their callbacks still go through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Session.setActiveSession(null); // one that another class's start left behind
        game = Game.start();
        FacebookIntegration.facebookInit("YOUR_FACEBOOK_APP_ID");
    }

    @After
    public void clearSession() {
        Game.stop();
        // This relies on an active session still existing at the end of every test.
        Session.getActiveSession().closeAndClearTokenInformation();
        Session.setActiveSession(null);
    }

    @Test
    public void loginReportsTheSessionAndSavesIt() throws IOException {
        // A cancelled login still reports onFacebookDidLoginFinish first, then
        // facebookDidNotLogin(true).
        login("cancel");
        assertEquals(Arrays.asList("onFacebookDidLoginFinish()", "facebookDidNotLogin(true)"), engine());

        login("confirm");
        String token = Session.getActiveSession().getAccessToken();
        assertEquals(Arrays.asList("onFacebookDidLoginFinish()", "facebookDidLogin(" + token + ")"), engine());

        // Saving the activity state must carry the session: restoring from the saved bundle yields
        // the same access token.
        Bundle saved = new Bundle();
        Game.controller.saveInstanceState(saved);
        assertEquals(token, Session.restoreSession(game, null, null, saved).getAccessToken());
    }

    @Test
    public void ownProfileReachesTheEngine() throws IOException {
        login("confirm");
        // Drains the login callbacks, so only the request's own callbacks appear next.
        engine();
        FacebookIntegration.facebookRequestLoggedInUserInfo();
        Game.idle();
        List<String> calls = engine();
        // The response comes before a second onFacebookDidLoginFinish. The pattern fixes the id
        // and name fields, allows any further fields before the closing brace, and ends with
        // false.
        assertTrue(calls.get(0), calls.get(0).matches("facebookRequestLoggedInUserInfoResponse\\(me, \\{\"id\":\"100001\",\"name\":\"Ada Lovelace\".*\\}, false\\)"));
        assertEquals("onFacebookDidLoginFinish()", calls.get(1));
    }

    @Test
    public void onlyFriendsWithTheGameArePassedOn() throws IOException {
        login("confirm");
        engine();
        FacebookIntegration.facebookRequestLoggedInUserFriends();
        Game.idle();
        // Of the user's friends on the server, only those marked installed are passed on, each
        // with id, installed and first_name.
        assertEquals(Arrays.asList("facebookRequestLoggedInUserFriendsResponse([{\"id\":\"100002\",\"installed\":true,\"first_name\":\"Grace\"},"
                + "{\"id\":\"100004\",\"installed\":true,\"first_name\":\"Edsger\"}], false)"), engine());

        // With no friends at all, no response callback is made.
        GraphServer.user(GraphServer.ME).friends.clear();
        FacebookIntegration.facebookRequestLoggedInUserFriends();
        Game.idle();
        assertEquals(Arrays.asList(), engine());
    }

    @Test
    public void wallPostReportsItsSourceOnlyWhenPosted() throws IOException {
        login("confirm");
        engine();
        FacebookIntegration.facebookPostOnWallCustomMessage("Level 5", "I beat level 5", "https://baliboo.example/5.png",
                "https://baliboo.example/", "Baliboo", "YOUR_FACEBOOK_APP_ID", "level_end");
        Game.idle();
        // The feed dialog is on screen after the idle. Confirming it posts the message and reports
        // the last argument, level_end.
        answer("confirm");
        assertEquals(Arrays.asList("onPostSuccessfullySent(level_end)"), engine());
        List<JSONObject> wall = GraphServer.user(GraphServer.ME).feed;
        assertEquals(1, wall.size());
        assertEquals("I beat level 5", wall.get(0).optString("description"));

        FacebookIntegration.facebookPostOnWallCustomMessage("Level 6", "I beat level 6", "https://baliboo.example/6.png",
                "https://baliboo.example/", "Baliboo", "YOUR_FACEBOOK_APP_ID", "level_end");
        Game.idle();
        // A cancelled post produces no callback and adds nothing to the feed.
        answer("cancel");
        assertEquals(Arrays.asList(), engine());
        assertEquals(1, wall.size());
    }

    @Test
    public void openGraphActionStatuses() throws Exception {
        // Before login, an Open Graph action produces no Facebook callback.
        FacebookIntegration.sendOpenGraphAction("complete", "level", "1", 10);
        Game.idle();
        assertEquals(Arrays.asList(), engine());

        login("confirm");
        engine();
        Bundle object = new Bundle();
        object.putString("object", "{\"title\":\"Level 5\"}");
        // Creates a level object on the server through the SDK and uses the id it returns.
        String level = (String) graph("me/objects/baliboo:level", object, HttpMethod.POST).getProperty("id");
        FacebookIntegration.sendOpenGraphAction("complete", "level", level, 11);
        Game.idle();
        assertEquals(1, GraphServer.actions.size());
        FacebookIntegration.sendOpenGraphAction("complete", "level", "https://www." + GraphServer.DOMAIN + "/baliboo/level/9", 12);
        Game.idle();
        graph("me/permissions/publish_actions", null, HttpMethod.DELETE);
        FacebookIntegration.sendOpenGraphAction("complete", "level", level, 13);
        Game.idle();
        graph("me/permissions", null, HttpMethod.DELETE);
        FacebookIntegration.sendOpenGraphAction("complete", "level", level, 14);
        Game.idle();
        // Each action's second argument echoes the number passed in. Action 11 gets 0 and action
        // 12, with a URL object, gets 2. After publish_actions is removed, action 13 gets 1 and is
        // followed by a logout. With all permissions removed, action 14 gets 2 and is followed by
        // facebookDidNotLogin(true). Only action 11 reaches the server's action list.
        assertEquals(Arrays.asList("onOpenGraphActionSent(0, 11)", "onOpenGraphActionSent(2, 12)", "onOpenGraphActionSent(1, 13)",
                "facebookDidLogout()", "onOpenGraphActionSent(2, 14)", "facebookDidNotLogin(true)"), engine());
        assertEquals(1, GraphServer.actions.size());
    }

    @Test
    public void likedPageIsReported() throws IOException {
        login("confirm");
        engine();
        FacebookIntegration.facebookRequestPageWasLiked();
        Game.idle();
        // A like of the page is reported once. After the likes are cleared, no callback is made.
        assertEquals(Arrays.asList("onFacebookPageDidLiked()"), engine());

        GraphServer.user(GraphServer.ME).likes.clear();
        FacebookIntegration.facebookRequestPageWasLiked();
        Game.idle();
        assertEquals(Arrays.asList(), engine());
    }

    @Test
    public void imageFromUrlAsArgbInts() {
        int c = 0xFFE9573F;
        int w = 0xFFFFFFFF;
        // The result is width, then height, then width × height ARGB values row by row. Here 3 × 2
        // gives six pixels: the first row is one colour and the second row is white.
        assertArrayEquals(new int[] {3, 2, c, c, c, w, w, w},
                FacebookIntegration.facebookLoadImageFromURL(GRAPH + "100002/picture?width=3&height=2"));
        // A 1 × 1 picture and the other user's picture both give null.
        assertNull(FacebookIntegration.facebookLoadImageFromURL(GRAPH + "100002/picture?width=1&height=1"));
        assertNull(FacebookIntegration.facebookLoadImageFromURL(GRAPH + "100004/picture?width=3&height=2"));
    }

    /** The engine's Facebook calls since the last look. */
    private List<String> engine() {
        List<String> calls = Game.engine();
        List<String> facebook = new ArrayList<>();
        for (String call : calls.subList(seen, calls.size())) {
            // Calls without these prefixes are skipped, but they still count as seen.
            if (call.matches("(facebook|onFacebook|onPost|onOpenGraph).*")) {
                facebook.add(call);
            }
        }
        seen = calls.size();
        return facebook;
    }

    /** facebookLogin, the user's answer in LoginActivity, and its result back to the game. */
    private void login(String answer) throws IOException {
        FacebookIntegration.facebookLogin();
        Game.idle();
        // The SDK starts LoginActivity for a result. The test builds that activity from the same
        // intent and marks the game as its caller.
        ShadowActivity.IntentForResult asked = shadowOf(game).getNextStartedActivityForResult();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, asked.intent);
        shadowOf(login.get()).setCallingPackage(game.getPackageName());
        login.setup();
        Game.idle();
        answer(answer);
        // The login activity's result is fed back to the game as the result of the original
        // request.
        shadowOf(game).receiveResult(asked.intent, shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());
        Game.idle();
    }

    /** The user's browser: submits the web dialog on screen and hands the redirect to the dialog. */
    private static void answer(String answer) throws IOException {
        WebView view = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The choice is appended as a further query parameter, so the loaded URL must already
        // carry a query string.
        URL form = new URL(shadowOf(view).getLastLoadedUrl() + "&choice=" + answer);
        HttpURLConnection page = (HttpURLConnection) form.openConnection();
        // Redirects are not followed, so the Location header can be handed to
        // shouldOverrideUrlLoading the way a browser would hand it over.
        page.setInstanceFollowRedirects(false);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, page.getHeaderField("Location"));
        Game.idle();
    }

    /**
     * Depth-first search for the first WebView under a view; returns null if there is none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static GraphObject graph(String path, Bundle params, HttpMethod method) {
        // Runs a Graph request synchronously on the active session for test setup, bypassing
        // FacebookIntegration.
        return new Request(Session.getActiveSession(), path, params, method).executeAndWait().getGraphObject();
    }
}
