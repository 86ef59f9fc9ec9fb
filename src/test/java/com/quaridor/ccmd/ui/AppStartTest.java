package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashHandsOnToTheMainActivity() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).create().start().postCreate(null).visible();
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(splash.get()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(CcmdActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<CcmdActivity> main = Robolectric.buildActivity(CcmdActivity.class, next).create().start().postCreate(null).visible();
        ShadowLooper.idleMainLooper();
        assertNotNull(main.get().findViewById(android.R.id.content));
    }
}
