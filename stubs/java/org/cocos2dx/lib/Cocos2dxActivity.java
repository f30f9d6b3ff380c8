/*
 * Stand-in for cocos2d-x's Cocos2dxActivity, the engine's activity base that GameActivity extends:
 * a plain activity that keeps the package name and the screen size it is given.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
    protected static int screenWidth;
    protected static int screenHeight;
    private static String packageName;

    protected void setPackageName(String packageName) {
        Cocos2dxActivity.packageName = packageName;
    }
}
