/*
 * Stand-in for Scoreloop core's Continuation: the callback that receives the answer of an
 * asynchronous call, a value or the error that kept it from coming.
 */
package com.scoreloop.client.android.core.model;

public interface Continuation<T> {
    void withValue(T value, Exception error);
}
