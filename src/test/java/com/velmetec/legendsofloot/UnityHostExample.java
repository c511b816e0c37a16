package com.velmetec.legendsofloot;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity's part: a plain player activity, then the calls from the file named by the system
 * property "calls" (one a line: the method name, then its string arguments, separated by '|').
 * Each call is printed with its answer; what the activity shows is printed at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] parts = line.split("\\|");
            String answer = parts.length == 1
                    ? CustomUnityJavaFacade.invokeJava(parts[0])
                    : CustomUnityJavaFacade.invokeJava(parts[0], new ArrayList<>(Arrays.asList(parts).subList(1, parts.length)));
            System.out.println(line + " -> " + answer);
        }
        ViewGroup content = UnityPlayer.currentActivity.findViewById(android.R.id.content);
        System.out.println("Over the activity:");
        printViews(content, "  ");
    }

    private static void printViews(ViewGroup group, String indent) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            String state = view.getVisibility() == View.VISIBLE ? "visible" : "gone";
            if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof AnimationDrawable) {
                state += ((AnimationDrawable) ((ImageView) view).getDrawable()).isRunning() ? ", animation running" : ", animation stopped";
            }
            System.out.println(indent + view.getClass().getSimpleName() + " (" + state + ")");
            if (view instanceof ViewGroup) {
                printViews((ViewGroup) view, indent + "  ");
            }
        }
    }
}
