/*
 * Bridges calls from a Unity game to native Android views and OpenFeint leaderboards, and reports
 * results back to Unity. Unity calls invokeJava with a method name and an argument list.
 * invokeJava lazily creates one shared facade and dispatches by exact name to blob submission,
 * friend score download, a game feed overlay or a looping loading animation. Results return
 * through unityCallback as a JSON array whose first element names the event. View state lives in
 * static fields, and view changes are queued onto the activity's UI thread. Creating the facade
 * installs a notification delegate that wraps the one it replaces.
 */
package com.velmetec.legendsofloot;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.openfeint.api.Notification;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.resource.User;
import com.openfeint.gamefeed.GameFeedView;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomUnityJavaFacade {

	//Loading Image
	private static ImageView loadingImage = null;
	private static int LoadingIntentRequestCode = 543234;
	
	/**
	 * Runs once, from the first invokeJava call. The delegate is built before setDelegate so its
	 * constructor captures the delegate being replaced rather than itself. Resetting the static
	 * views to null drops any views an earlier instance built.
	 */
	public CustomUnityJavaFacade()
	{
		gameFeedView = null;
		loadingImage = null;
		customDelegate = new CustomNotificationDelegate();
		Notification.setDelegate(customDelegate);
	}
	
	private static CustomUnityJavaFacade javaFacade;
	/**
	 * Built by the first ShowGameFeed and reused after that; until then it is null, which
	 * RefreshGameFeed and HideGameFeed check.
	 */
	public static GameFeedView gameFeedView = null;
	
	private static CustomNotificationDelegate customDelegate;

	/**
	 * Passes a null list, so only names whose handlers read no arguments work through this form;
	 * GetFriendsScores or SubmitBlob would throw on it.
	 */
	public static String invokeJava(String methodToCall)
	{
		Log.d("CustomUnityJavaFacade", "Got single method call");
		return invokeJava(methodToCall, null);
	}

	/**
	 * Returns "Success" once a handler has been started, which says nothing about later
	 * asynchronous results such as an upload; unknown names return "Method not found". Arguments
	 * must be Strings where a handler casts them, or a ClassCastException reaches the caller.
	 */
	public static String invokeJava(String methodToCall, ArrayList arguments)
	{
		if(javaFacade == null)
		{
			javaFacade = new CustomUnityJavaFacade();
		}
		
		Log.d("CustomUnityJavaFacade", "Got method: " + methodToCall);
		if(methodToCall.equals("GetFriendsScores")) {
			javaFacade.GetFriendsScores((String) arguments.get(0));
			return "Success";
		}
		else if(methodToCall.equals("SubmitBlob")) {
			Log.d("CustomUnityJavaFacade", "First argument is: " + arguments.get(0).getClass().getName());
			Log.d("CustomUnityJavaFacade", "Second argument is: " + arguments.get(1).getClass().getName());
			Log.d("CustomUnityJavaFacade", "Second argument is: " + arguments.get(1));
			try {
				// The text is encoded as UTF-8, the same charset SendScoresToUnity decodes blobs
				// with, so it round-trips. If encoding fails, nothing is submitted but "Success"
				// is still returned.
				javaFacade.SubmitBlob((String) arguments.get(0), ((String) arguments.get(1)).getBytes("UTF8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return "Success";
		}
		else if(methodToCall.equals("ShowGameFeed")) {
			javaFacade.ShowGameFeed(UnityPlayer.currentActivity);
			return "Success";
		}
		else if(methodToCall.equals("HideGameFeed")) {
			javaFacade.HideGameFeed();
			return "Success";
		}
		else if(methodToCall.equals("RefreshGameFeed")) {
			javaFacade.RefreshGameFeed();
			return "Success";
		}
		else if(methodToCall.equals("ShowLoadingAnimation")) {
			Log.d("CustomUnityJavaFacade", "Got method ShowLoadingAnimation. Attempting to call it.");
			javaFacade.ShowLoadingAnim();
			return "Success";
		}
		else if(methodToCall.equals("HideLoadingAnimation")) {
			javaFacade.HideLoadingAnim();
			return "Success";
		}
		else if(methodToCall.equals("RegisterGreyStripe")) {
			GSDownloadTracker.trackDownloadWithAndroidId(UnityPlayer.currentActivity, "100004125");
			return "Success";
		}
		
		return "Method not found";
	}	
	
	/* CALLBACKS to Unity */
	public static void unityCallback(String methodToCall, ArrayList arguments)
	{
		// Inserts the name at index 0 of the caller's list, changing it in place. Example:
		// "TriggerGameFeedShown" with an empty list becomes the message ["TriggerGameFeedShown"].
		arguments.add(0, methodToCall);
		UnityPlayer.UnitySendMessage("NativeUnityManager", "HandleMessage", new JSONArray(arguments).toString());
	}
	
	/* METHODS THAT WILL BE CALLED FROM UNITY */
	private void GetFriendsScores(String leaderboardId) {
		Log.d("CustomUnityJavaFacade", "Getting Friends Score!");
		//Downloading both blob scores and non-blob scores
		ScoresDownloader scoreDownloader = new ScoresDownloader();
        // A new downloader per request keeps each request's blob counters apart. Scores reach
        // Unity later as TriggerFriendsScoresCallback, and nothing is sent if the score query
        // fails.
        scoreDownloader.GetScores(leaderboardId);
	}

	private void SubmitBlob(String leaderboardId, byte[] blob) {
		Log.d("CustomUnityJavaFacade", "Submitting blob!");
		Score score = new Score(2); //Fixed score value; the blob carries the data
		score.blob = blob;
		
        Leaderboard leaderboardObject = new Leaderboard(leaderboardId);
    	// Submission is asynchronous and both outcomes are only logged, so Unity gets no result
    	// for it.
    	score.submitTo(leaderboardObject, new Score.SubmitToCB() {
          @Override
          public void onSuccess(boolean newHighScore) {
            Log.d("CustomUnityJavaFacade", "Leaderboard submit score with blob: success!");
          }
          @Override
          public void onFailure(String exceptionMessage) {
            Log.d("OpenFeintFacade", "Leaderboard submit score with blob: fail.");
          }
        });
	}
	
	private void ShowGameFeed(final Activity currentActivity)
	{
		
		// The first call builds the feed and attaches it over the activity; later calls only show
		// the existing view. A show queued before the first one has run finds the view built then.
		if(gameFeedView == null)
		{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
	            public void run() {
	            	if(gameFeedView != null)
	            	{
	            		gameFeedView.show();
	            		return;
	            	}
	            	// A full-screen container goes on top of the activity's content, with the feed
	            	// pinned to its bottom edge at its own size.
	            	RelativeLayout gfLayout = new RelativeLayout(UnityPlayer.currentActivity);
	            	RelativeLayout.LayoutParams layoutParams =
	                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);                                        
	            	
	            	gameFeedView = new GameFeedView(currentActivity);
	            	gfLayout.addView(gameFeedView);
	            	
	            	RelativeLayout.LayoutParams gfParams = 
	            	new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	            	gfParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	            	gameFeedView.setLayoutParams(gfParams);
	            	currentActivity.addContentView(gfLayout, layoutParams);
	            
	            }
	        });        
		}
		else
		{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
	            public void run() {
	            		gameFeedView.show();
	            }
	        }); 
		}
    	// Sent from the calling thread right after the work is queued, so Unity can hear of the
    	// show before the feed is built or visible.
    	unityCallback("TriggerGameFeedShown", new ArrayList());
    	Log.d("CustomUnityJavaFacade", "Trying to SHOW game feed");  
    }

	private void HideGameFeed()
	{
		// Checked on the UI thread, after any show queued before this hide has built the view.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
	        public void run() {
	            if(gameFeedView != null)
	            	gameFeedView.hide();
	        }
	    });
		unityCallback("TriggerGameFeedHid", new ArrayList());
		Log.d("CustomUnityJavaFacade", "Trying to HIDE game feed");
	}
	
	private void RefreshGameFeed()
	{
		if(gameFeedView != null)
		{
			// Runs on the calling thread, not through runOnUiThread, and does nothing until a feed
			// has been shown once.
			gameFeedView.resetView();
		}
		Log.d("CustomUnityJavaFacade", "Trying to REFRESH game feed"); 
	}
	
	/**
	 * Uses the loading_image layout as its content.
	 */
	public class LoadingViewActivity extends Activity
	{
	    @Override
	    public void onCreate(Bundle savedInstanceState) 
	    {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.loading_image);
	    }
	}

	   
	/**
	 * The first call builds the image and its full-screen centring container on the calling thread
	 * and sets loadingImage at once. A second call made before the UI thread has attached it
	 * therefore takes the reuse branch, and its queued work runs after the attach. The cast needs
	 * R.drawable.loading_anim to be an animation drawable.
	 */
	private void ShowLoadingAnim()
	{
		if(loadingImage == null)
		{
			Log.d("CustomUnityJavaFacade", "Trying to get loading image layout");
			final RelativeLayout imgLayout = new RelativeLayout(UnityPlayer.currentActivity);
	    	final RelativeLayout.LayoutParams layoutParams =
	        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);                                        
	    	
	    	loadingImage = new ImageView(UnityPlayer.currentActivity);
	    	loadingImage.setImageResource(R.drawable.loading_anim);
	    	RelativeLayout.LayoutParams imageParams = 
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    	imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
	    	loadingImage.setLayoutParams(imageParams);
	    	imgLayout.addView(loadingImage);	    	

    		Log.d("CustomUnityJavaFacade", "Adding loading layout to activity");
	    	
	    	if(loadingImage == null)
	    	{
	    		Log.d("CustomUnityJavaFacade", "Loading image is null......");
	    	}
	    	else
	    	{
	    		Log.d("CustomUnityJavaFacade", "Actually adding and showing anim");
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
		            public void run() {
		            	UnityPlayer.currentActivity.addContentView(imgLayout, layoutParams);
		            	loadingImage.setVisibility(ImageView.VISIBLE);
		            	final AnimationDrawable loadingAnimation =
		            		    (AnimationDrawable) loadingImage.getDrawable();
		            	loadingAnimation.start();
		            }
		        }); 				
	    	}
		}
		else
		{
			Log.d("CustomUnityJavaFacade", "Actually Calling set visible on loadingImage");
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
	            public void run() {
	            	loadingImage.setVisibility(ImageView.VISIBLE);
	            	// Keeps the image above views attached since it was first added.
	            	loadingImage.bringToFront();
					final AnimationDrawable loadingAnimation =
						    (AnimationDrawable) loadingImage.getDrawable();
					loadingAnimation.start();
	            }
	        }); 							
		}
	}
	
	private void HideLoadingAnim()
	{
		Log.d("CustomUnityJavaFacade", "Hiding loading anim");
		// Does nothing if the animation was never shown; a later show makes the image visible and
		// starts the drawable again.
		if(loadingImage != null)
		{
			Log.d("CustomUnityJavaFacade", "Actually hiding loading anim");
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
	            public void run() {
	            	loadingImage.setVisibility(ImageView.GONE); 
	            }
	        });						
		}
		
	}
	
	/* SCORE DOWNLOADING CLASS */
	private class ScoresDownloader {
		/**
		 * Number of scores with a blob, fixed in DownloadBlobs before any download starts.
		 */
		private int _blobsToDownload = 0;
		/**
		 * Counts finished blob callbacks, failures included, so one failed download cannot keep
		 * the scores from being sent.
		 */
		private volatile int _blobsDownloaded = 0;
		private List<Score> _scores;
		
		private Leaderboard.GetScoresCB _scoresCallback = new Leaderboard.GetScoresCB() {
            @Override
            public void onSuccess(List<Score> scores) {
              Log.d("CustomUnityJavaFacade", "GetScores: got a score");
              _scores = scores;
              DownloadBlobs();
            }
            @Override
            public void onFailure(String exceptionMessage) {
              Log.d("CustomUnityJavaFacade", "GetScores: failed! " + exceptionMessage);
            }
        };
        private Score.DownloadBlobCB _blobCallback = new Score.DownloadBlobCB() {
            @Override
            public void onSuccess () {
              Log.d("CustomUnityJavaFacade", "Got the blob");
              _blobsDownloaded++;
              CheckScoresReady();
            }
            @Override
            public void onFailure(String exceptionMessage) {
              Log.d("CustomUnityJavaFacade", "Blob failed! " + exceptionMessage);
              _blobsDownloaded++;
              CheckScoresReady();
            }
        };
        
        private void DownloadBlobs()
        {
        	// Every blob is counted before any download starts, so the total is final when
        	// callbacks arrive; a callback seeing a partial total could send early. Example: three
        	// scores, two with blobs, total 2. The first callback sees 1 >= 2 and waits, and the
        	// second sees 2 >= 2 and sends.
        	for(Score score : _scores)
            {
              if(score.hasBlob())
                _blobsToDownload++;
            }
            /* Can optimize this some more by running this loop above in the first for loop, or in its own */
            if(_blobsToDownload <= 0)
            {
                Log.d("CustomUnityJavaFacade", "No blobs to download. Submitting");
                
                // Also reached for an empty list, which sends Unity only
                // ["TriggerFriendsScoresCallback"].
                SendScoresToUnity();
            }
            else {
                Log.d("CustomUnityJavaFacade", "There are blobs to download!");

                for(Score score : _scores)
                {
                  if(score.hasBlob()) {
                    score.downloadBlob(_blobCallback);
                  }
                }
                
            }            
        }
        
        private void CheckScoresReady()
        {
          if(_blobsDownloaded >= _blobsToDownload)
          {
              SendScoresToUnity();
          }          
        }
		
		public void GetScores(String leaderboardId) {
            Leaderboard leaderboard = new Leaderboard(leaderboardId);
            leaderboard.getFriendScores(_scoresCallback);
		}
        
        /**
         * Each score becomes {"blob": text, "user": {"name", "id", "profilePictureUrl"}}, and the
         * numeric score is not sent. "blob" appears only for a non-empty blob, and org.json drops
         * a key whose value is null.
         */
        private void SendScoresToUnity()
        {
        	ArrayList jsonScoreList = new ArrayList();
            Log.d("CustomUnityJavaFacade", "Going through score list");
            for(Score score : _scores)
            {
            	try {
                	JSONObject newScoreJSON = new JSONObject();
	                if(score.blob != null && score.blob.length > 0) {
	                	Log.d("CustomUnityJavaFacade", "Generating string from blob");
	                	String highscoreStringBlob = new String(score.blob, "UTF8");
	                	newScoreJSON.put("blob", highscoreStringBlob);
	                }
	                
	                User user = score.user;
	                JSONObject userJSON = new JSONObject();
	                userJSON.put("name", user.name);
	                userJSON.put("id", user.userID());
	                userJSON.put("profilePictureUrl", user.profilePictureUrl);
	                
	                newScoreJSON.put("user", userJSON);	                
	                
	                jsonScoreList.add(newScoreJSON);
            	} catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch(JSONException e) {
                    e.printStackTrace();
            	} catch(Exception e) {
            		e.printStackTrace();
            	}
            }
            Log.d("CustomUnityJavaFacade", "Calling unity callback");
    		unityCallback("TriggerFriendsScoresCallback", jsonScoreList);            
        }
	}
	
	/* NOTIFICATION OVERRIDE CLASS */
	
	private class CustomNotificationDelegate extends Notification.Delegate
    {
       /**
        * The delegate installed before this one, which receives every call this class does not
        * suppress.
        */
       private Notification.Delegate prevDelegate;
       
       public CustomNotificationDelegate()
       {
           prevDelegate = Notification.getDelegate();
       }
       
       public void setPreviousDelegate(Notification.Delegate preDel)
       {
           prevDelegate = preDel;         
       }

       //High score notifications are suppressed
       public boolean canShowNotification(Notification notification)
       {
           if(notification.getCategory() == Notification.Category.HighScore)
        	   return false;
           return prevDelegate.canShowNotification(notification);
       }

       public void displayNotification(Notification notification)
       {
           prevDelegate.displayNotification(notification);
       }

       public void notificationWillShow(Notification notification)
       {
           prevDelegate.notificationWillShow(notification);
       }
    }

}
