/*
 * Shows the loading_image layout as the whole content of its own activity.
 */
package com.velmetec.legendsofloot;

import android.app.Activity;
import android.os.Bundle;

public class LoadingViewActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_image);
    }
}
