package com.openfeint.gamefeed;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for OpenFeint's game feed view (a game's social server). It shows a plain placeholder:
 * one solid strip with the words "Game feed"; its content is not fetched.
 */
public class GameFeedView extends TextView {
    public GameFeedView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0x1a, 0x3c, 0x6e));
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setPadding(24, 16, 24, 16);
        setText("Game feed");
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /** Reloads the feed's content: here, sets the placeholder afresh. */
    public void resetView() {
        setText("Game feed");
        Log.d("GameFeedView", "Game feed reset");
    }
}
