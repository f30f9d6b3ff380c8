/*
 * Hosts the Cocos2d-x game: it loads the native "game" library, creates the GL surface view and
 * passes lifecycle callbacks on to CrashHelper, BaseIntegration, FacebookIntegration and the
 * downloader client. onCreate also sets up crash capture outside debug builds and stores the
 * launch intent's run parameters. When push is enabled, it either starts GCM registration or hands
 * an already known registration id to CommonUtilites and analytics. Back presses go to native code
 * first, and an exit dialog appears only when native code does not handle them.
 */
package com.zalvera.baliboo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.zalvera.breakpadintergation.CrashHandler;
import com.zalvera.integrations.BalibooAppMetr;
import com.zalvera.integrations.BaseIntegration;
import com.zalvera.integrations.CommonUtilites;
import com.zalvera.integrations.CrashHelper;
import com.zalvera.integrations.FacebookIntegration;
import com.zalvera.integrations.IntegrationConfig;
import com.zalvera.integrations.ResourceUtils;
import com.zalvera.integrations.download.DownloaderClientImpl;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;

public class GameActivity extends Cocos2dxActivity {
    private static final String TAG_APP = "BALIBOO";
    private static final String TAG_GCM = "GCMService";

    static {
        System.loadLibrary("game");
    }

    private native void initMemory();

    /**
     * Holds the view from onCreate until onDestroy clears it, which is why the lifecycle methods
     * and the posted runnable check it for null.
     */
    private Cocos2dxGLSurfaceView mGLView;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        // Crash capture is set up only when IS_DEBUG is false, and the UserProfile.xz file in the
        // app's files directory is registered with the handler under the name user_profile_file.
        if(!IntegrationConfig.IS_DEBUG) {
            CrashHandler.init(this);
            CrashHandler.includeFile("user_profile_file", getFilesDir().getAbsolutePath() + "/UserProfile.xz");
        }
        try {
            initMemory();
        } catch (Exception e) {
        }

        super.onCreate(savedInstanceState);

        // onNewIntent overwrites this same field when the running activity receives a new intent.
        CommonUtilites.runParameters = getIntent().getStringExtra("run_params");

        final String packageName = getApplication().getPackageName();
        super.setPackageName(packageName);

        mGLView = new Cocos2dxGLSurfaceView(getApplication());
        setContentView(mGLView);

        // Posted so it runs after the view has been laid out, because width and height read
        // straight after setContentView would still be zero; the sizes go into the superclass
        // fields screenHeight and screenWidth.
        mGLView.post(new Runnable()
        {
            @Override
            public void run() {
                if (mGLView != null) {
                    screenHeight = mGLView.getHeight();
                    screenWidth = mGLView.getWidth();
                }
            }
        });

        BaseIntegration.activityOnCreate(this);

        /**
         * Initialize push service
         */
        if (IntegrationConfig.mPushEnabled) {
            GCMRegistrar.checkDevice(this);
            GCMRegistrar.checkManifest(this);
            final String regId = GCMRegistrar.getRegistrationId(this);
            // An empty id means the device has no registration yet, so an asynchronous
            // registration is requested; otherwise the stored id is reused on this launch.
            if (regId.equals("")) {
                GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
            } else {
                try {
                    // Any exception in this block, including one from building the JSON, is only
                    // logged as a warning, and the registered-on-server flag is then left
                    // unchanged.
                    CommonUtilites.registerPushId(regId);

                    JSONObject pushData = new JSONObject();
                    pushData.put("$pushId", regId);
                    BalibooAppMetr.attachProperties(pushData);

                    // The id reaches CommonUtilites and analytics on every launch either way; this
                    // flag only records that the branch has completed once.
                    if (GCMRegistrar.isRegisteredOnServer(this)) {
                        Log.v(TAG_GCM, "Already registered: " + regId);
                    } else {
                        GCMRegistrar.setRegisteredOnServer(this, true);
                    }
                } catch (Exception e) {
                    Log.w(TAG_GCM, "Registered but can't notify server");
                }
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to both integrations whatever its requestCode, Facebook first.
        FacebookIntegration.authorizeCallback(requestCode, resultCode, data);
        BaseIntegration.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FacebookIntegration.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        CrashHelper.onStart(this);
        BaseIntegration.activityOnStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        CrashHelper.onRestart(this);
    }

    @Override
    protected void onStop() {
        // Integrations stop before super.onStop, the reverse of onStart, where the superclass runs
        // first.
        CrashHelper.onStop(this);
        DownloaderClientImpl.onActivityStop();
        BaseIntegration.activityOnStop(this);
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Pausing runs GL view, then integrations, then the superclass; onResume runs these in the
        // opposite order.
        if(mGLView != null)
            mGLView.onPause();
        BaseIntegration.activityOnPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseIntegration.activityOnResume(this);
        if (mGLView != null)
            mGLView.onResume();
        DownloaderClientImpl.onActivityResume();
    }


    @Override
    public void onDestroy() {
        Log.w(TAG_APP, "Activity destroyed");
        BaseIntegration.activityOnDestroy(this);
        // Cleared before super.onDestroy so the null checks skip the released view.
        mGLView = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Native code gets the first chance, and a true result means it handled the press, so no
        // dialog is shown.
        if (!CommonUtilites.nativeOnBackPressed()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(BaseIntegration.getActivity());

            String promtExit;
            String promtExitYes;
            String promtExitNo;
            // If any one lookup throws, all three texts fall back to the English defaults.
            try {
                promtExit = getString(ResourceUtils.string("promt_exit"));
                promtExitYes = getString(ResourceUtils.string("promt_exit_yes"));
                promtExitNo = getString(ResourceUtils.string("promt_exit_no"));
            }
            catch (Exception e) {
                Log.w(TAG_APP, "Oops, resource not found, set to default", e);
                promtExit = "Do you really want to exit?";
                promtExitYes = "Yes";
                promtExitNo = "No";
            }

            try {
                // Yes opens the home screen rather than finishing the activity, so the game stays
                // alive in the background.
                alertDialog.setPositiveButton(promtExitYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                    }
                });

                alertDialog.setNegativeButton(promtExitNo, null);
                alertDialog.setMessage(promtExit);
                alertDialog.setTitle(TAG_APP);
                alertDialog.show();
            }
            catch (Exception e) {
                // If building or showing the dialog throws, the home screen opens at once, just as
                // if Yes had been pressed.
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
            }

        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only the run parameters are taken from the new intent; getIntent still returns the
        // intent the activity was started with.
        CommonUtilites.runParameters = intent.getStringExtra("run_params");
    }
}
