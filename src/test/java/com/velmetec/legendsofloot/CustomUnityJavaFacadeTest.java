/*
 * Robolectric tests that act as Unity towards CustomUnityJavaFacade, calling it through invokeJava
 * and unityCallback. Each test builds a fresh activity, makes it UnityPlayer.currentActivity and
 * redirects System.out into a buffer. The messages sent back to Unity are then recovered by
 * parsing the printed lines that carry the UnitySendMessage prefix as JSON arrays. Views the
 * facade adds are found by walking the activity's content view. Notifications and download
 * tracking are checked through the log lines Robolectric's ShadowLog keeps.
 */
package com.velmetec.legendsofloot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.openfeint.api.Notification;
import com.openfeint.gamefeed.GameFeedView;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CustomUnityJavaFacadeTest {
    /**
     * UnityPlayer.UnitySendMessage prints this prefix, naming the game object and method, before
     * the message text; everything after it on the line is the JSON payload.
     */
    private static final String TO_UNITY = "UnitySendMessage NativeUnityManager.HandleMessage: ";

    /**
     * Kept so restoreOut can put it back. System.setOut is process-wide, so without that step
     * later tests would keep writing into an old buffer.
     */
    private final PrintStream standardOut = System.out;
    /**
     * Filled through an autoflushing PrintStream, so each println is readable at once without an
     * explicit flush.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Activity activity;

    @Before
    public void playUnity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        new CustomUnityJavaFacade(); // forgets the feed and loading views of an earlier test's activity
        // Capture starts only after the activity is built, so nothing printed during setup is read
        // as a message.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void restoreOut() {
        System.setOut(standardOut);
    }

    /**
     * Lines without the prefix are skipped. For example "UnitySendMessage
     * NativeUnityManager.HandleMessage: [\"X\",\"a\",7]" gives the array ["X","a",7]. Empty output
     * splits into one empty line, which gives an empty list.
     */
    private List<JSONArray> messagesToUnity() throws Exception {
        List<JSONArray> messages = new ArrayList<>();
        for (String line : printed.toString("UTF-8").split("\n")) {
            if (line.startsWith(TO_UNITY)) {
                messages.add(new JSONArray(line.substring(TO_UNITY.length())));
            }
        }
        return messages;
    }

    /**
     * Copies into a resizable ArrayList, the list type invokeJava is handed here, rather than
     * passing the fixed-size list from Arrays.asList.
     */
    private static ArrayList<String> args(String... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    /**
     * Searches depth-first in child order. A view that matches the type is collected but not
     * descended into.
     */
    private static <T extends View> List<T> viewsOf(Class<T> type, ViewGroup group) {
        List<T> found = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            } else if (child instanceof ViewGroup) {
                found.addAll(viewsOf(type, (ViewGroup) child));
            }
        }
        return found;
    }

    /**
     * ShadowLog keeps entries until it is cleared, which is why tests that index into this list
     * call ShadowLog.clear first.
     */
    private List<String> logged(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void unknownMethodAnswersMethodNotFound() throws Exception {
        assertEquals("Method not found", CustomUnityJavaFacade.invokeJava("Dance"));
        assertTrue(messagesToUnity().isEmpty());
    }

    @Test
    public void unityCallbackSendsMethodNameAndListAsOneJsonArray() throws Exception {
        // A raw list with mixed element types: the 7 must come out as a JSON number, not as a
        // string.
        ArrayList list = new ArrayList<>(Arrays.asList("a", 7));
        CustomUnityJavaFacade.unityCallback("X", list);
        assertEquals("[\"X\",\"a\",7]", messagesToUnity().get(0).toString());
    }

    @Test
    public void friendsScoresCarryEverySubmittedBlobAndThePlayer() throws Exception {
        // The non-ASCII text checks that a blob keeps its characters through submitting and later
        // downloading.
        assertEquals("Success", CustomUnityJavaFacade.invokeJava("SubmitBlob", args("two-texts", "first é")));
        CustomUnityJavaFacade.invokeJava("SubmitBlob", args("two-texts", "second"));
        assertEquals("Success", CustomUnityJavaFacade.invokeJava("GetFriendsScores", args("two-texts")));

        JSONArray message = messagesToUnity().get(0);
        assertEquals("TriggerFriendsScoresCallback", message.get(0));
        // One element for the method name plus one object per submitted score, so two submissions
        // give length 3.
        assertEquals(3, message.length());
        assertEquals("first é", message.getJSONObject(1).getString("blob"));
        assertEquals("second", message.getJSONObject(2).getString("blob"));
        JSONObject user = message.getJSONObject(1).getJSONObject("user");
        assertEquals("Local player", user.getString("name"));
        assertEquals("1", user.getString("id"));
        assertTrue(user.has("profilePictureUrl"));
    }

    @Test
    public void boardWithoutScoresAnswersTheBareCallback() throws Exception {
        // A board that was never submitted to yields no scores, so only the method name is sent.
        CustomUnityJavaFacade.invokeJava("GetFriendsScores", args("no-scores"));
        assertEquals("[\"TriggerFriendsScoresCallback\"]", messagesToUnity().get(0).toString());
    }

    @Test
    public void highScoreNotificationIsSuppressedAndOthersReachTheEarlierDelegate() {
        // Submitting posts a HighScore notification. The delegate then in place refuses it, so
        // Notification.show logs it as not shown.
        ShadowLog.clear();
        CustomUnityJavaFacade.invokeJava("SubmitBlob", args("notified", "text"));
        assertEquals(Arrays.asList("Not shown HighScore: Score 2 submitted"), logged("Notification"));

        // An achievement is let through and displayed by the earlier delegate's logging. It is
        // entry 1 because entry 0 is the suppressed high score.
        new Notification("Unlocked", Notification.Category.Achievement).show();
        assertEquals("Displayed Achievement: Unlocked", logged("Notification").get(1));
    }

    @Test
    public void gameFeedIsAddedOnceAtTheBottomThenHiddenAndShownAgain() throws Exception {
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals("Success", CustomUnityJavaFacade.invokeJava("ShowGameFeed"));
        List<GameFeedView> feeds = viewsOf(GameFeedView.class, content);
        assertEquals(1, feeds.size());
        GameFeedView feed = feeds.get(0);
        int[] rules = ((RelativeLayout.LayoutParams) feed.getLayoutParams()).getRules();
        // The feed is expected inside a RelativeLayout, pinned to the parent's bottom edge.
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);

        CustomUnityJavaFacade.invokeJava("HideGameFeed");
        assertEquals(View.GONE, feed.getVisibility());
        CustomUnityJavaFacade.invokeJava("ShowGameFeed");
        assertEquals(View.VISIBLE, feed.getVisibility());
        // Showing again reuses the existing feed instead of adding a second one.
        assertEquals(1, viewsOf(GameFeedView.class, content).size());
        // Each call sends exactly one message, in the order the calls were made.
        assertEquals("[[\"TriggerGameFeedShown\"], [\"TriggerGameFeedHid\"], [\"TriggerGameFeedShown\"]]",
                messagesToUnity().toString());
    }

    @Test
    public void beforeAnyFeedRefreshSendsNothingAndHideStillAnswers() throws Exception {
        // With no feed created yet, refresh still answers Success but sends nothing, while hide
        // still reports TriggerGameFeedHid.
        assertEquals("Success", CustomUnityJavaFacade.invokeJava("RefreshGameFeed"));
        assertTrue(messagesToUnity().isEmpty());
        CustomUnityJavaFacade.invokeJava("HideGameFeed");
        assertEquals("[[\"TriggerGameFeedHid\"]]", messagesToUnity().toString());
    }

    @Test
    public void loadingAnimationIsCentredRunningThenHiddenAndShownAgain() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals("Success", CustomUnityJavaFacade.invokeJava("ShowLoadingAnimation"));
        List<ImageView> images = viewsOf(ImageView.class, content);
        assertEquals(1, images.size());
        ImageView image = images.get(0);
        int[] rules = ((RelativeLayout.LayoutParams) image.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.CENTER_IN_PARENT]);
        AnimationDrawable animation = (AnimationDrawable) image.getDrawable();
        assertTrue(animation.isRunning());

        assertEquals("Success", CustomUnityJavaFacade.invokeJava("HideLoadingAnimation"));
        assertEquals(View.GONE, image.getVisibility());

        // Stopped by hand so the next assertion shows that ShowLoadingAnimation restarts the
        // animation, not only that it makes the view visible.
        animation.stop();
        CustomUnityJavaFacade.invokeJava("ShowLoadingAnimation");
        assertEquals(View.VISIBLE, image.getVisibility());
        assertTrue(animation.isRunning());
        // The same ImageView instance is shown again; no new view is added.
        assertSame(image, viewsOf(ImageView.class, content).get(0));
        assertEquals(1, viewsOf(ImageView.class, content).size());
    }

    @Test
    public void loadingViewActivityShowsTheLoadingAnimation() {
        Intent intent = new Intent(activity, LoadingViewActivity.class);
        LoadingViewActivity loading = Robolectric.buildActivity(LoadingViewActivity.class, intent).setup().get();
        ViewGroup content = loading.findViewById(android.R.id.content);
        ImageView image = (ImageView) content.getChildAt(0);
        // The image must come from the loading_anim resource, which has two frames.
        assertEquals(R.drawable.loading_anim, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(2, ((AnimationDrawable) image.getDrawable()).getNumberOfFrames());
    }

    @Test
    public void registerGreyStripeTracksTheDownloadForThisDevice() {
        // Fixing ANDROID_ID makes the tracker's logged line predictable; the app id in the
        // expected text comes from the facade.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        ShadowLog.clear();
        assertEquals("Success", CustomUnityJavaFacade.invokeJava("RegisterGreyStripe"));
        assertEquals(Arrays.asList("Tracked download of app 100004125 for device device-42"), logged("GSDownloadTracker"));
    }
}
