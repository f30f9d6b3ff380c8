/*
 * Bridges the Facebook Android SDK to native code through static entry points. Each non-native
 * public method does nothing, or returns null, unless IntegrationConfig.mFacebookIntegrated is
 * set. Session, Graph request and dialog work is posted to the activity's UI thread, and results
 * go back through the native callbacks declared at the end. Lifecycle calls are forwarded to a
 * UiLifecycleHelper that onCreate builds, so onCreate must run before the other lifecycle
 * forwarders. Every session state change, whether from the helper or from a login, passes through
 * mStatusCallback into onSessionStateChange, which reports either a login with its token or a
 * failed login.
 */
package com.zalvera.integrations;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookIntegration
{
	private static String TAG = "FacebookIntegration";
	
	/**
	 * Created and started by the first facebookInit call; later calls find it set and start
	 * nothing.
	 */
	private static FacebookThread fbThread = null;
	/**
	 * Assigned only in onCreate. The forwarders dereference it without a null check, so calling
	 * them first with integration on throws NullPointerException.
	 */
	private static UiLifecycleHelper mFacebookHelper;
	private static boolean bFbExtendAccessTokenCompleted = true;
	
	public FacebookIntegration()
	{
	}
	
	/**
	 * Passes the activity result to the helper so the SDK can complete an open request that
	 * facebookLogin started.
	 */
	static public void authorizeCallback(int requestCode, int resultCode, Intent data)
	{
		if (IntegrationConfig.mFacebookIntegrated)
		{
			mFacebookHelper.onActivityResult(requestCode, resultCode, data);
		}		
	}
	
	static public void onResume()
	{
		if (IntegrationConfig.mFacebookIntegrated)
		{
			mFacebookHelper.onResume();
		}
	}
	
	static public void onPause()
	{
		if (IntegrationConfig.mFacebookIntegrated)
		{
			mFacebookHelper.onPause();
		}		
	}
	
	static public void onSaveInstanceState(Bundle outState)
	{
		if (IntegrationConfig.mFacebookIntegrated)
		{
			mFacebookHelper.onSaveInstanceState(outState);
		}
	}
	
	/**
	 * Binds the helper to mStatusCallback, so session changes the helper tracks also reach
	 * onSessionStateChange.
	 */
	static public void onCreate(Activity activity, Bundle savedInstanceState)
	{
		if (IntegrationConfig.mFacebookIntegrated)
		{
		    mFacebookHelper = new UiLifecycleHelper(activity, mStatusCallback);
		    mFacebookHelper.onCreate(savedInstanceState);
		}
		
	}
	
	static public void facebookInit(String fbAppId)
	{
		if (IntegrationConfig.mFacebookIntegrated)
		{
			// The null check means repeated init calls keep a single worker thread.
			if(fbThread == null) 
			{
				fbThread = new FacebookThread();
				fbThread.start();
			}
		}
	}

	/**
	 * The outcome of the login arrives later through mStatusCallback. Only the finish signal is
	 * sent here.
	 */
	static public void facebookLogin()
	{
		if (IntegrationConfig.mFacebookIntegrated)
		{
			final Activity activity = BaseIntegration.getActivity();
			activity.runOnUiThread(new Runnable() {
	            public void run() {
	            	Session session = Session.getActiveSession();
	    			// With no active session, a new one is created on the application context, so
	    			// it does not hold the activity.
	    			if (session == null) {
	    				    session = new Session(activity.getApplicationContext()); 
	    				}
	            		
	    			// A session that is neither opened nor closed, such as one just created, is
	    			// opened with publish permissions. Any other session goes through
	    			// openActiveSession with the login UI allowed.
	    			if (!session.isOpened() && !session.isClosed()) {
	    			        Session.OpenRequest request = new Session.OpenRequest(activity);
	    			        ArrayList<String> permissionList = new ArrayList<String>();
	    			        permissionList.add("publish_actions");
	    			        permissionList.add("publish_stream");
	    			        request.setPermissions(permissionList);
	    			        request.setCallback(mStatusCallback);
	    			        session.openForPublish(request);
	    			    } else {
	    			        Session.openActiveSession(activity, true, mStatusCallback);
	    			    }
	          		
	    			// Reported right away, without waiting for the user's actions in the Facebook dialog.
	    			FacebookIntegration.onFacebookDidLoginFinish();	
				}
	            });
		}
	}
	
	/**
	 * Fetches the /me profile asynchronously. On success it sends the tag "me" and the raw user
	 * JSON to native code.
	 */
	static public void facebookRequestLoggedInUserInfo()
	{
		if (IntegrationConfig.mFacebookIntegrated)
		{
			final Activity activity = BaseIntegration.getActivity();
			activity.runOnUiThread(new Runnable() {
	            public void run() {
	            	final Session session = Session.getActiveSession();
	            	Request meRequest = Request.newMeRequest(session, new Request.GraphUserCallback() {
	    				@Override
	    				public void onCompleted(GraphUser user, Response response) {
	    					FacebookRequestError error = response.getError();
	                        // check for errors
	                        if (error != null) {
	                        	Log.e("ERROR HERE! FACEBOOK GET MY INFO DOING SOMETHING WRONG", error.toString());
	    					} else if (session == Session.getActiveSession()) {
	    				                // handle response 
	    						JSONObject	userObject = user.getInnerJSONObject();
	            				
	            				// Reached only when there is no error and the session captured
	            				// when the request was built is still the active one, so a
	            				// response for a replaced session is dropped.
	            				facebookRequestLoggedInUserInfoResponse("me", userObject.toString(), false);
	            				Log.i("ME", userObject.toString());
	    		                }
	    					// Runs after both the error branch and the success branch, so native
	    					// code gets the finish signal either way.
	    					FacebookIntegration.onFacebookDidLoginFinish();	
	    				}
	    			});
	    	meRequest.executeAsync();
				}
	            });
		}
	}
	
	/**
	 * The request is built on the calling thread but executed on the UI thread, after its
	 * parameters are set.
	 */
	static public void facebookRequestLoggedInUserFriends()
	{
		if (IntegrationConfig.mFacebookIntegrated)
		{
			final Session session = Session.getActiveSession();
			final Request friendsRequest = Request.newGraphPathRequest(session, "me/friends", new Request.Callback() {
							    public void onCompleted(Response response) {
			    				FacebookRequestError error = response.getError();
			                    // check for errors
			                    if (error != null) {
			                        Log.e(TAG, error.toString());
								} else if (session == Session.getActiveSession() && response != null) {
			                        // handle response 
									GraphObject go  = response.getGraphObject();
									
									// An empty "data" array reports nothing at all. If there are
									// friends but none has the app installed, "[]" is sent.
									JSONArray jsonArray = (JSONArray)go.getProperty("data");
									if ( jsonArray.length() > 0 ) {
										// keep only friends who have the app installed
										JSONArray friendsInfo = new JSONArray();
										for(int i =0; i < jsonArray.length(); i++) {
											JSONObject currentUser = jsonArray.optJSONObject(i);
											if(currentUser != null) {
												// optBoolean gives false when the key is missing.
												// For example, with three entries where only the
												// second has installed=true, friendsInfo holds just
												// that one object.
												if(currentUser.optBoolean("installed")) {
													friendsInfo.put(currentUser);
												}
											}
										}
										
										facebookRequestLoggedInUserFriendsResponse(friendsInfo.toString(), false);
									}
								}
							    }
							});
		
			final Activity activity = BaseIntegration.getActivity();
			activity.runOnUiThread(new Runnable() {
	            public void run() {
	            	Bundle extraParamsBundle = new Bundle();
	            	// Limits the fields returned to the two that the callback's filter and native
	            	// code read.
	            	extraParamsBundle.putString("fields", "installed,first_name");
	            	friendsRequest.setParameters(extraParamsBundle);
	            	friendsRequest.executeAsync();
		
				}
	            });		
		}
	}
	
	/**
	 * The caption argument is sent as the feed description, while the feed caption is a single
	 * space and the message is empty.
	 */
	static public void facebookPostOnWallCustomMessage(
			final String name,
			final String caption,
			final String pictureLink,
			final String link,
			final String appName,
			final String appId,
			final String source)
	{		
		if (IntegrationConfig.mFacebookIntegrated)
		{
			final Activity activity = BaseIntegration.getActivity();
			activity.runOnUiThread(new Runnable() {
	            public void run() {

		    		Bundle params = new Bundle();
		    		params.putString("caption", " ");
		    		params.putString("name", name );
		    		params.putString("description", caption );
		    		params.putString("link", link);
		    		params.putString("picture", pictureLink );
		    		params.putString("message", "");
		    		
		    			// The source travels with the dialog so a successful post can be reported
		    			// along with it.
		    			showDialogWithoutNotificationBar("feed", params, source);
				}
	            });
		}

	}
	
	/**
	 * These three fields hold the most recently shown dialog and its action and params. They are
	 * written only on the UI thread.
	 */
	private static WebDialog dialog = null;
	private static String dialogAction = null;	
	private static Bundle dialogParams = null;
	
	/**
	 * Builds a WebDialog on the active session. A dialog that errors, is cancelled, or returns no
	 * post_id reports nothing.
	 */
	private static void showDialogWithoutNotificationBar(final String action, final Bundle params, final String source) {
		final Activity activity = BaseIntegration.getActivity();
		activity.runOnUiThread(new Runnable() {
            public void run() {

    			dialog = (new WebDialog.Builder(activity,
    					Session.getActiveSession(), action,
    					params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {

    				@Override
    				public void onComplete(Bundle values,
    						FacebookException error) {
    					if (error == null) {
    						// When the story is posted, report the source.
    						String postId = values.getString("post_id");
    						if (postId != null) {
    							onPostSuccessfullySent(source);
    						}
    					}

    				}

    			}).build();
    			
    			// The fullscreen flag is set before show, so the dialog window covers the status
    			// bar.
    			Window dialog_window = dialog.getWindow();
    			dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    					WindowManager.LayoutParams.FLAG_FULLSCREEN);
    			dialogAction = action;
    			dialogParams = params;
    			dialog.show();
            }
		});
		
	}

	/**
	 * Downloads and decodes on the calling thread, which must not be the main thread because
	 * Android rejects network I/O there.
	 */
	public static int[] facebookLoadImageFromURL(final String url)
	{
		if (IntegrationConfig.mFacebookIntegrated)
		{
			int[] pixelArr = null;

			InputStream in = null;
			Bitmap bitmap = null;
			// The do/while(false) lets each catch break out past the rest of the block.
			do {
				try {
					in = new URL(url).openConnection().getInputStream();
					bitmap = BitmapFactory.decodeStream(in);
				}
				catch (IOException e) {
					Log.e(TAG, "Could not load Bitmap from: " + url, e);
					break;
				}
				catch (Exception e) {
					Log.e(TAG, "load image failure: " + url, e);
					break;
				} finally {
					// If openConnection failed, in is still null; the NullPointerException from
					// close is caught and ignored.
					try { in.close(); } catch (Exception e) {}
				}
			} while (false);

			// first two entries hold width and height, the pixels follow
			if (bitmap != null && bitmap.getWidth() > 1 && bitmap.getHeight() > 1) {
				// Both sides must exceed 1 pixel. For example, a 3x2 bitmap yields a length-8
				// array [3, 2, p0..p5], with the pixels in row order.
				int bw = bitmap.getWidth();
				int bh = bitmap.getHeight();
				pixelArr = new int[bw * bh + 2];
				pixelArr[0] = bw;
				pixelArr[1] = bh;
				try {
					// Offset 2 skips the two header slots, and stride bw packs each row right
					// after the previous one.
					bitmap.getPixels(pixelArr, 2, bw, 0, 0, bw, bh);
				}
				catch (Exception e) {
					Log.e(TAG, "WTF?", e);
					// A failure returns null rather than a partly filled array.
					pixelArr = null;
				}
			}
			
			return pixelArr;
		}
		else return null;
	}
	
	/**
	 * Runs only when the active session is open. It POSTs one parameter, type=objectRef, and
	 * reports a status code together with the caller's id.
	 */
	static public void sendOpenGraphAction(
			final String action,
			final String type,
			final String objectRef,
			final int id)
	{		
	
		if (IntegrationConfig.mFacebookIntegrated)
		{
			final Session session = Session.getActiveSession();
		
			if (session != null && session.isOpened()) {
				
				final Activity activity = BaseIntegration.getActivity();
				activity.runOnUiThread(new Runnable() {
		            public void run() {
					
						Request.Callback cb = new Request.Callback() {
			
							@Override
							public void onCompleted(Response response) {
								// Worked outcomes: an HTTP 400 error gives 2 and reports a logout,
								// a 500 error gives 2, any other error stays 1, no error with an
								// "id" in the response gives 0, and no error without an "id" gives
								// 1.
								int status = 1;
								try {
									FacebookRequestError error = response.getError();
									if (error != null) {
										int requestStatusCode = error.getRequestStatusCode();
										if (requestStatusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
											status = 2; // non-valid session
											facebookDidLogout();
										}
			
										if (requestStatusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
											status = 2; 
										}
										Log.e(TAG, error.getErrorMessage());
			
									} else {
										
										status = 1; // failed, but retry can help
										
										GraphObject object = response.getGraphObject();										
										if (object != null) {
			
											JSONObject graphResponse = object
													.getInnerJSONObject();
			
											if (graphResponse != null && graphResponse.has("id")) {
												Log.e(TAG, graphResponse.toString());
												status = 0; // success
											}
										}
									}
								} catch (Throwable t) {
									// Catch unexpected errors.
									Log.e(TAG, "Failed to complete facebook post.", t);
								}
								// Called after every path, including a caught Throwable, which
								// keeps whatever status was set before the throw.
								onOpenGraphActionSent(status, id);
							}
						};
			
						Bundle params = new Bundle();
						params.putString(type, objectRef);
			
						// The Graph path is "me/" followed by a fixed namespace prefix and the
						// action name.
						Request op = new Request(session, "me/baliboo:" + action,
								params, HttpMethod.POST, cb);
						// An empty graph object is attached as the request body.
						GraphObject og = GraphObject.Factory.create();
						op.setGraphObject(og);
			
						// The task runs the request off the UI thread and delivers cb afterward.
						RequestAsyncTask task = new RequestAsyncTask(op);
						task.execute();
					}
		    	});
			}
		}
	}
	
	/**
	 * Shared by the helper, the publish open request and openActiveSession, so every session
	 * transition is handled in one place.
	 */
	private static Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                onSessionStateChange(session, state, exception);
            }
        };

        
    /**
     * An opened state reports the current access token, and a closed state always reports a
     * cancel. Intermediate states such as opening report nothing.
     */
    private static void onSessionStateChange(Session session, SessionState state, Exception exception) {
    	if (IntegrationConfig.mFacebookIntegrated)
    	{
	    	if(state.isOpened())
	    	{
	    		facebookDidLogin(session.getAccessToken());
	    	}
	    	else if(state.isClosed())
	    	{
	    		facebookDidNotLogin(true);
	    	}
    	}
    }
    
    private static void requestPublishPermissions(Session session) {
    }

    /**
     * Queries the user's likes for one fixed page. A non-empty "data" array means the page is
     * liked; an empty one reports nothing.
     */
    static public void facebookRequestPageWasLiked()
	{
		if (IntegrationConfig.mFacebookIntegrated)
		{
			final Session session = Session.getActiveSession();
			final Request pageLikeRequest = Request.newGraphPathRequest(session, "me/likes/188536867897887", new Request.Callback() {
							    public void onCompleted(Response response) {
			    				FacebookRequestError error = response.getError();
			                    // check for errors
			                    if (error != null) {
			                        Log.e(TAG, error.toString());
								} else if (session == Session.getActiveSession() && response != null) {
			                        // handle response 
									GraphObject go  = response.getGraphObject();
									
									JSONArray jsonArray = (JSONArray)go.getProperty("data");
									if ( jsonArray.length() > 0 ) {
										onFacebookPageDidLiked();
									}
								}
							    }
							});
		
			final Activity activity = BaseIntegration.getActivity();
			activity.runOnUiThread(new Runnable() {
	            public void run() {
	            	pageLikeRequest.executeAsync();
		
				}
	            });		
		}
	}
    
	/**
	 * These native methods are implemented in a native library, which must be loaded before any of
	 * them is called, or Java throws UnsatisfiedLinkError.
	 */
	static public native void facebookDidLogin(String access_token);
	static public native void facebookDidNotLogin(boolean bCancelled);
	static public native void onFacebookDidLoginFinish();
	static public native void facebookDidLogout();

	/**
	 * Every call made in this class passes false for isSubsequent.
	 */
	static public native void facebookRequestLoggedInUserInfoResponse(String userID, String jsonFacebookObject, boolean isSubsequent);
	static public native void facebookRequestLoggedInUserFriendsResponse(String friendsArray, boolean isSubsequent);
	static public native void onFacebookPageDidLiked();
	static public native void onPostSuccessfullySent(String source);
	static public native void onOpenGraphActionSent(int errorCode, int id);
}
