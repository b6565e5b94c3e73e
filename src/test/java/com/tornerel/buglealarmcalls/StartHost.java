package com.tornerel.buglealarmcalls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/**
 * Starts Start the way the app starts: through the manifest's launcher entry.
 */
final class StartHost
{
    private StartHost()
    {
    }

    /**
     * Creates Start from the launcher intent: the splash is up, and nothing has idled the main
     * looper yet, as setup() does, which could run the splash timer's work on a slow machine.
     */
    static ActivityController<Start> create()
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(Start.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(Start.class, launcher).create();
    }

    static ActivityController<Start> launch()
    {
        return create().start().postCreate(null).resume().visible();
    }

    /**
     * The splash timer is a real java.util.Timer that posts to the UI thread: waits it out in real
     * time, then runs what it posted.
     */
    static void passSplash() throws Exception
    {
        Thread.sleep(staticField("SPLASH_SCREEN_DURATION_MILLIS", Integer.class) + 500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Start launchIntoGrid() throws Exception
    {
        Start start = launch().get();
        passSplash();
        return start;
    }

    static ViewGroup base(Activity activity)
    {
        return (ViewGroup)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static ListView list(Activity activity)
    {
        return (ListView)base(activity).getChildAt(0);
    }

    static int resourceOf(View image)
    {
        return shadowOf(((ImageView)image).getDrawable()).getCreatedFromResId();
    }

    static <T> T staticField(String name, Class<T> type) throws Exception
    {
        return type.cast(field(name).get(null));
    }

    static <T> T field(Start start, String name, Class<T> type) throws Exception
    {
        return type.cast(field(name).get(start));
    }

    private static Field field(String name) throws Exception
    {
        Field field = Start.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
