/*
 * Checks how Start handles its permissions and how it is left. At launch it asks for both storage
 * permissions with request code 1, unless a rationale is due, in which case a dialog asks first; a
 * denial or a cancel toasts and finishes the activity. When the write-settings app op is refused,
 * its dialog opens the system page for this package. The grid's last item and the exit screen's
 * image each start a view intent for a link read from a static field of Start and then finish,
 * while the exit screen's X finishes without starting anything. press and assertOpened are shared
 * by several tests.
 */
package com.tornerel.buglealarmcalls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionAndExitTest
{
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void storagePermissionsAreRequestedAndADenialCloses()
    {
        Start start = StartHost.launch().get();
        ShadowActivity.PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);

        // With every permission granted the activity stays open.
        start.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertFalse(start.isFinishing());
        // One denial among the two results is enough to toast and finish.
        start.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("You did not grant necessary permissions for app to run.", ShadowToast.getTextOfLatestToast());
        assertTrue(start.isFinishing());
    }

    @Test
    public void storageRationaleAsksAgainOnAllowAndClosesOnCancel()
    {
        // Once a rationale is due for the read permission, Start shows its dialog instead of
        // requesting, so no request is recorded at launch.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        Start start = StartHost.launch().get();
        assertNull(shadowOf(start).getLastRequestedPermission());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Requesting Permission", shadowOf(dialog).getTitle().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(STORAGE, shadowOf(start).getLastRequestedPermission().requestedPermissions);
        assertFalse(start.isFinishing());

        // A second launch shows a new dialog; getLatestAlertDialog returns the newest one, which
        // belongs to this launch.
        Start cancelled = StartHost.launch().get();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("You did not allow a permission to the app.", ShadowToast.getTextOfLatestToast());
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void writeSettingsRationaleOpensTheSystemPage()
    {
        Context context = RuntimeEnvironment.getApplication();
        AppOpsManager appOps = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
        // Setting the write-settings op to MODE_ERRORED for this app's uid and package is what
        // makes Start show the write-settings dialog.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
        Start start = StartHost.launch().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Requesting Permission", shadowOf(dialog).getTitle().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
        assertEquals(Uri.parse("package:com.tornerel.buglealarmcalls"), intent.getData());
    }

    @Test
    public void lastButtonOpensTheLinkAndCloses() throws Exception
    {
        Start start = StartHost.launchIntoGrid();
        ListView list = StartHost.list(start);
        // setSelection brings the last item into view, and idling lets the list lay it out as its
        // last child before the click.
        list.setSelection(list.getAdapter().getCount()-1);
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(list.getChildCount()-1).performClick();
        assertOpened(start, StartHost.staticField("LAST_BUTTON_REDIRECT_LINK", String.class));
    }

    @Test
    public void backShowsTheExitScreenWhoseImageOpensTheLinkAndWhoseXCloses() throws Exception
    {
        Start start = StartHost.launchIntoGrid();
        // Back does not finish: it replaces the content with an exit screen whose base holds the
        // image first and the X second.
        start.onBackPressed();
        assertFalse(start.isFinishing());
        ViewGroup exit = StartHost.base(start);
        View image = exit.getChildAt(0);
        View x = exit.getChildAt(1);
        assertEquals(R.drawable.exitpop, StartHost.resourceOf(image));
        assertEquals(R.drawable.x, StartHost.resourceOf(x));
        // The X sits at the bottom left corner of the screen.
        assertEquals(0, (int)x.getX());
        assertEquals(start.getResources().getDisplayMetrics().heightPixels, (int)x.getY() + x.getLayoutParams().height);
        image.performClick();
        assertOpened(start, StartHost.staticField("EXIT_REDIRECT_LINK", String.class));

        Start closed = StartHost.launchIntoGrid();
        closed.onBackPressed();
        // Clears the intents started so far, so that the null at the end proves the X started
        // nothing.
        shadowOf(closed).clearNextStartedActivities();
        StartHost.base(closed).getChildAt(1).performClick();
        assertTrue(closed.isFinishing());
        assertNull(shadowOf(closed).getNextStartedActivity());
    }

    /**
     * Clicks a dialog button and then idles the main looper, so the work the click posted to the
     * main thread runs before the caller checks anything.
     */
    private static void press(AlertDialog dialog, int button)
    {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Passes only when the next started activity is a view of the given link and the activity is
     * finishing.
     */
    private static void assertOpened(Start start, String link)
    {
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(link), intent.getData());
        assertTrue(start.isFinishing());
    }
}
