/*
 * Checks what a user sees when Start is launched through its launcher entry, using StartHost to
 * create, drive and inspect it. Right after onCreate, the base layout holds only the splash image,
 * and the window is portrait and fullscreen. Once the splash time has passed, the same base layout
 * holds the list, the header and the banner ad, stacked from the top of the screen down. The test
 * then works out the number of grid columns from the screen width and the button bitmap, and
 * checks the row count, the first row's labels and the row's centring.
 */
package com.tornerel.buglealarmcalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
    private static final String[] FIRST_NAMES = {"Adjutants Call", "Assembly", "Attention", "Boots & Saddles", "Call To Quarters", "Carry On"};

    @Test
    public void launchShowsSplashThenHeaderGridAndBanner() throws Exception
    {
        ActivityController<Start> controller = StartHost.create();
        Start start = controller.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, start.getRequestedOrientation());
        assertNotEquals(0, start.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ViewGroup base = StartHost.base(start);
        assertEquals(1, base.getChildCount());
        assertEquals(R.drawable.splash, StartHost.resourceOf(base.getChildAt(0)));

        // The controller from create() has only run onCreate; this drives the rest of the launch
        // before the splash is waited out.
        controller.start().postCreate(null).resume().visible();
        StartHost.passSplash();
        // No background is set, so the list, the header and the ad are all there is.
        assertEquals(3, base.getChildCount());
        ListView list = StartHost.list(start);
        View header = base.getChildAt(1);
        AdView ad = (AdView)base.getChildAt(2);
        assertEquals(R.drawable.header, StartHost.resourceOf(header));
        // The list starts right where the header ends, so the header's height is the list's top.
        assertEquals(header.getLayoutParams().height, (int)list.getY());
        DisplayMetrics metrics = new DisplayMetrics();
        start.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The ad's bottom meets the screen's bottom, and the next check makes the list fill
        // exactly the height between header and ad.
        assertEquals(metrics.heightPixels, (int)ad.getY() + ad.getLayoutParams().height);
        assertEquals((int)ad.getY(), (int)list.getY() + list.getLayoutParams().height);
        assertSame(AdSize.BANNER, ad.getAdSize());
        assertEquals(StartHost.staticField("AD_UID", String.class), ad.getAdUnitId());

        Bitmap button = BitmapFactory.decodeResource(start.getResources(), R.drawable.button1);
        float gap = 7*metrics.density;
        // Each column takes 0.8 of a button bitmap's width plus one gap, with one more gap left
        // over; e.g. width 480, density 1.5 (gap 10.5) and a 100 px button give 469.5/90.5 = 5.18,
        // so 5 columns.
        int columns = (int)((metrics.widthPixels - gap)/(button.getWidth()*0.8f + gap));
        // 25 tones in rows of `columns`, rounded up, plus one more item; with 5 columns that is 5
        // + 1 = 6.
        assertEquals((int)Math.ceil(25.0/columns) + 1, list.getAdapter().getCount());
        ViewGroup firstRow = (ViewGroup)list.getChildAt(0);
        // Each button is followed by its label, so button q is child 2q and its name is child
        // 2q+1.
        assertEquals(2*columns, firstRow.getChildCount());
        for(int q = 0;q<columns;q++)
            assertEquals(FIRST_NAMES[q], ((TextView)firstRow.getChildAt(2*q+1)).getText().toString());
        // Centred: as much room left of the first button as right of the last.
        View last = firstRow.getChildAt(2*columns-2);
        // Allows 1 px for the rounding of the leftover space split between the two sides.
        assertEquals(metrics.widthPixels - last.getX() - last.getLayoutParams().width, firstRow.getChildAt(0).getX(), 1);
    }
}
