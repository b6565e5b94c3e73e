/*
 * Checks Start's tone playback through its private player field, which is read by reflection.
 * Before each test, every raw resource is registered with ShadowMediaPlayer as a 500 ms clip, so
 * MediaPlayer.create can prepare it. A tap plays its button's tone and releases any earlier
 * player; tapping the same button again, or the base layout, stops playback and clears the field;
 * destroying the activity releases the player. Rows reused after scrolling must still play their
 * own tone. A long press offers three choices, and each writes a copy of the tone to external
 * storage, replaces its MediaStore row, stores it in a system setting and toasts.
 */
package com.tornerel.buglealarmcalls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToneTest
{
    /**
     * Length given to every registered tone; idling for it lets playback complete, and it is the
     * DURATION expected in the MediaStore row.
     */
    private static final int TONE_MILLIS = 500;

    /**
     * Robolectric's MediaPlayer.create plays android.resource://<package>/<id> and only knows the
     * media it is told of.
     */
    @Before
    public void registerTones() throws Exception
    {
        // Every public field of R.raw is a raw resource id, so reflection registers each tone
        // without listing them by hand.
        for(Field tone : R.raw.class.getFields())
            ShadowMediaPlayer.addMediaInfo(tone(tone.getInt(null)), new ShadowMediaPlayer.MediaInfo(TONE_MILLIS, 0));
    }

    @Test
    public void tapPlaysSwitchesAndStopsTonesAndLeavingReleasesThem() throws Exception
    {
        ActivityController<Start> controller = StartHost.launch();
        Start start = controller.get();
        StartHost.passSplash();
        ViewGroup row = (ViewGroup)StartHost.list(start).getChildAt(0);

        // Labels sit between buttons, so child 0 is the first button and child 2 the second.
        row.getChildAt(0).performClick();
        MediaPlayer first = player(start);
        assertTrue(first.isPlaying());
        assertEquals(tone(R.raw.tone1), shadowOf(first).getDataSource());

        row.getChildAt(2).performClick();
        MediaPlayer second = player(start);
        // END is the state a released player is in.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(second.isPlaying());
        assertEquals(tone(R.raw.tone2), shadowOf(second).getDataSource());

        // Tapping the button of the tone that is playing stops it and leaves the player field
        // null.
        row.getChildAt(2).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        assertNull(player(start));

        row.getChildAt(0).performClick();
        MediaPlayer third = player(start);
        StartHost.base(start).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(third).getState());
        assertNull(player(start));

        // A tone that played to its end is released when another one starts.
        row.getChildAt(0).performClick();
        MediaPlayer finished = player(start);
        // Moves the looper clock on by the tone's length, so the shadow player reaches
        // PLAYBACK_COMPLETED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TONE_MILLIS));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(finished).getState());
        row.getChildAt(2).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(finished).getState());

        row.getChildAt(4).performClick();
        MediaPlayer held = player(start);
        // Driving the lifecycle through destroy must release the player still held.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(held).getState());
    }

    @Test
    public void scrolledRowsPlayTheirOwnTones() throws Exception
    {
        Start start = StartHost.launchIntoGrid();
        ListView list = StartHost.list(start);
        List<String> names = Arrays.asList(StartHost.staticField("toneNames", String[].class));
        // Scrolls row by row, so rows scrolled off are handed back to the adapter for new ones.
        for(int step = 0;step<10;step++)
        {
            // Scrolls by one row height per step, ten times, idling after each so the list lays
            // out the rows it rebinds.
            list.scrollListBy(list.getChildAt(0).getHeight());
            shadowOf(Looper.getMainLooper()).idle();
        }
        for(int child = 0;child<list.getChildCount();child++)
        {
            // Only ViewGroup children are rows of buttons and labels; any other child is skipped.
            if(!(list.getChildAt(child) instanceof ViewGroup))
                continue;
            ViewGroup row = (ViewGroup)list.getChildAt(child);
            row.getChildAt(0).performClick();
            // Raw resources are numbered from tone1, so the label's index in toneNames plus one
            // gives the tone; e.g. "Assembly" at index 1 gives tone2.
            int tone = names.indexOf(((TextView)row.getChildAt(1)).getText().toString()) + 1;
            assertEquals(tone(R.raw.class.getField("tone" + tone).getInt(null)), shadowOf(player(start)).getDataSource());
        }
    }

    @Test
    public void longPressSetsToneAsRingtoneNotificationOrAlarm() throws Exception
    {
        Start start = StartHost.launchIntoGrid();
        View button = ((ViewGroup)StartHost.list(start).getChildAt(0)).getChildAt(0);
        ShadowContentResolver resolver = shadowOf(start.getContentResolver());
        // The raw bytes of tone1 that each saved copy must match.
        byte[] tone = start.getResources().openRawResource(R.raw.tone1).readAllBytes();
        String[] choices = {"Ringtone", "Notification", "Alarm"};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        String[] toasts = {"Ringtone set!", "Notification sound set!", "Alarm sound set!"};

        // Starts a tone, so the first long press has a playing player to stop.
        button.performClick();
        for(int type = 0;type<choices.length;type++)
        {
            // The first press stops the tone that plays, the others the player the last one made.
            MediaPlayer held = player(start);
            assertTrue(button.performLongClick());
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(held).getState());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Set as...", shadowOf(dialog).getTitle().toString());
            assertEquals(choices[type], dialog.getListView().getAdapter().getItem(type));
            shadowOf(dialog).clickOnItem(type);

            // The saved file is named from the title, an underscore and the chosen index, e.g.
            // "Adjutants Call_1.mp3" for Notification.
            File file = new File(Environment.getExternalStorageDirectory(), "MSATemplate/Adjutants Call_" + type + ".mp3");
            assertArrayEquals(tone, Files.readAllBytes(file.toPath()));
            // Each choice records exactly one delete and one insert, in order, so index `type`
            // picks this round's statements; the delete targets the saved file's path on the same
            // table as the insert.
            ShadowContentResolver.DeleteStatement delete = resolver.getDeleteStatements().get(type);
            assertArrayEquals(new String[]{file.getAbsolutePath()}, delete.getSelectionArgs());
            ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(type);
            assertEquals(insert.getUri(), delete.getUri());
            ContentValues row = insert.getContentValues();
            assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Adjutants Call", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals(file.length(), (long)row.getAsLong(MediaStore.MediaColumns.SIZE));
            assertEquals(TONE_MILLIS, (int)row.getAsInteger(MediaStore.Audio.Media.DURATION));
            assertEquals("Bugle Alarm Calls", row.getAsString(MediaStore.Audio.Media.ARTIST));
            // Only the flag of the chosen kind is true in the inserted row.
            for(int flag = 0;flag<flags.length;flag++)
                assertEquals(flag == type, row.getAsBoolean(flags[flag]));
            String uri = Settings.System.getString(start.getContentResolver(), settings[type]);
            // The setting holds a URI of a row under the table the insert went to.
            assertTrue(uri, uri.startsWith(insert.getUri() + "/"));
            assertEquals(toasts[type], toastText());
        }
    }

    private static DataSource tone(int id)
    {
        // The same android.resource form that Robolectric's MediaPlayer.create plays, so
        // DataSource values compare equal.
        return DataSource.toDataSource("android.resource://com.tornerel.buglealarmcalls/" + id);
    }

    private static MediaPlayer player(Start start) throws Exception
    {
        return StartHost.field(start, "player", MediaPlayer.class);
    }

    private static String toastText()
    {
        // These toasts carry their text in a custom view, whose last child is the message
        // TextView, so the text is read from there.
        ViewGroup view = (ViewGroup)ShadowToast.getLatestToast().getView();
        return ((TextView)view.getChildAt(view.getChildCount()-1)).getText().toString();
    }
}
