/*
 * Stand-in for cocos2d-x's Cocos2dxGLSurfaceView, the view the engine draws the game in: a plain
 * view with the pause and resume that GameActivity calls; no GL.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {
    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
