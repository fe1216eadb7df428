package com.normedor.widget;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ChatWebActivityTest {
    @Test public void launcherLoadsChatWithThreeButtons() {
        ChatWebActivity activity = Robolectric.buildActivity(ChatWebActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertEquals("https://chatservice.example/chat", Shadows.shadowOf(activity.web).getLastLoadedUrl());
        LinearLayout bar = (LinearLayout) ((LinearLayout) activity.web.getParent()).getChildAt(0);
        assertEquals("Nada & pengaturan", ((Button) bar.getChildAt(0)).getText().toString());
        assertEquals(3, bar.getChildCount());
    }
}
