/*
 * Stand-in for Scoreloop core's Session: the game's connection to Scoreloop, holding the context,
 * the game, the player and the session's managers. Session.open is how the game makes its current
 * session.
 */
package com.scoreloop.client.android.core.model;

import android.content.Context;

import com.scoreloop.client.android.core.controller.TermsOfServiceManager;

public class Session {
    private static Session currentSession;

    private final Context context;
    private final Game game;
    private final User user;
    private final TermsOfServiceManager termsOfServiceManager;

    private Session(Context context, Game game, User user) {
        this.context = context;
        this.game = game;
        this.user = user;
        this.termsOfServiceManager = new TermsOfServiceManager(context);
    }

    /** Makes and returns the current session of the game; userId may be null for no known player. */
    public static Session open(Context context, String gameId, String userId) {
        currentSession = new Session(context, new Game(gameId), userId == null ? null : new User(userId));
        return currentSession;
    }

    public static Session getCurrentSession() {
        return currentSession;
    }

    public Context getContext() {
        return context;
    }

    public Game getGame() {
        return game;
    }

    public User getUser() {
        return user;
    }

    /** The session's manager of a kind: 1 is the terms-of-service manager. */
    public Object getManager(int kind) {
        return kind == 1 ? termsOfServiceManager : null;
    }
}
