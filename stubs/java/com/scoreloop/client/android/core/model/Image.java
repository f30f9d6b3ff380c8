/*
 * Stand-in for Scoreloop core's Image: an image that can be turned into PNG data of a given size,
 * by cropping or by fitting it in.
 */
package com.scoreloop.client.android.core.model;

public interface Image {
    enum ResizeMode {
        CROP, FIT
    }

    byte[] toPngByteArray(int width, int height, ResizeMode resizeMode);
}
