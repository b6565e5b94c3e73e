/*
 * Builds a full-screen portrait screen entirely in code: a black root layout, an optional
 * background, a splash image held for a fixed delay, then a header image, a bottom ad banner and a
 * scrolling grid of sound buttons. Tapping a button plays its raw tone through one shared
 * MediaPlayer, and tapping the same button or the root stops it. Long-pressing reloads the tone
 * and offers to copy it to external storage, register it with MediaStore and make it the default
 * ringtone, notification or alarm sound. The arrays buttonResources, buttonTexts, toneNames and
 * toneResources share one index per button, and buttonIDs maps each button's view id back to that
 * index. Back shows an exit screen instead of closing.
 */
package com.tornerel.buglealarmcalls;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.tree.rh.ctlib.CT;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public final class Start extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener
{

    /**
     * Banner height in dp; multiplied by density for pixels and subtracted from the header height
     * so header, list and banner exactly fill the screen.
     */
    private static final int AD_BANNER_HEIGHT_DPI = 50;

    /**
     * Ad unit id handed to the banner view in addAdBanner.
     */
    private static final String AD_UID= "ca-app-pub-0000000000000000/0000000000";

    /**
     * When true, the column count is computed from the full screen width and getView shifts each
     * row so its buttons sit centered.
     */
    private static final boolean BUTTON_AUTO_CENTER_ROWS = true;

    /**
     * Factor applied to the width and height of every decoded button bitmap; e.g. a 300x200 px
     * image is drawn at 240x160.
     */
    private static final float BUTTON_IMAGE_SCALE_PERCENTAGE = 0.8f;

    private static final int BUTTON_TEXT_COLOR = Color.WHITE;

    private static final int BUTTON_TEXT_SIZE_DPI = 14;

    private static final int BUTTON_TEXTBAR_BACKGROUND_COLOR = Color.TRANSPARENT;

    private static final int BUTTON_HORIZONTAL_GAP_DPI = 7;

    private static final int BUTTON_VERTICAL_GAP_DPI = 7;

    /**
     * Label height as a fraction of the scaled button height; with h = 160 px the text bar under
     * each button is 64 px tall.
     */
    private static final float BUTTON_TEXT_PERCENTAGE_RATIO_HEIGHT = 0.4f;

    /**
     * Share of the screen height given to the list; the header gets the rest minus the banner.
     * With sheight 1920 and density 3: banner 150 px, header 0.4*1920-150 = 618 px, list 1152 px
     * from y 618 to 1770, banner from 1770 to 1920.
     */
    private static final float BUTTON_VIEWPORT_PERCENTAGE_RATIO_HEIGHT = 0.6f;

    /**
     * Only read when BUTTON_AUTO_CENTER_ROWS is false, to limit the width used for counting
     * columns.
     */
    private static final float BUTTON_VIEWPORT_PERCENTAGE_RATIO_WIDTH = 1;

    /**
     * A value of -1 makes addBackground return without adding a background view.
     */
    private static final int BUTTON_BG_RESOURCE = -1;

    private static final int BUTTON_HEADER_RESOURCE = R.drawable.header;

    private static final int EXIT_BUTTON_RESOURCE = R.drawable.x;

    private static final int LAST_BUTTON_RESOURCE = R.drawable.lastbutton;

    /**
     * Opened by the final list item, after which the activity finishes.
     */
    private static final String LAST_BUTTON_REDIRECT_LINK = "http://www.apps.example/exit.php";

    private static final int EXIT_BUTTON_SIZE_DPI = 25;

    /**
     * Opened when the full-screen image of the exit screen is tapped.
     */
    private static final String EXIT_REDIRECT_LINK = "http://www.apps.example/exit.php";

    private static final int HEADER_TEXT_COLOR = Color.WHITE;

    private static final int HEADER_TEXT_SIZE_DPI = 25;

    private static final float HEADER_TEXT_Y_DPI = 250;

    private static final String HEADER_TEXT = "Header Text";

    /**
     * One image per button; its length sets the number of buttons, the size of buttonIDs and the
     * loop bounds in addButtons, so buttonTexts and toneResources must have an entry at every
     * index used here.
     */
    private static final int[] buttonResources = new int[]
            {
                    R.drawable.button1, R.drawable.button2, R.drawable.button3, R.drawable.button4, R.drawable.button5, R.drawable.button6,
                    R.drawable.button1, R.drawable.button2, R.drawable.button3, R.drawable.button4, R.drawable.button5, R.drawable.button6,
                    R.drawable.button1, R.drawable.button2, R.drawable.button3, R.drawable.button4, R.drawable.button5, R.drawable.button6,
                    R.drawable.button1, R.drawable.button2, R.drawable.button3, R.drawable.button4, R.drawable.button5, R.drawable.button6,
                    R.drawable.button1,
            };

    /**
     * Label under each button, taken by the same index as buttonResources.
     */
    private static final String[] buttonTexts = new String[]
            {
                    "Adjutants Call",
                    "Assembly",
                    "Attention",
                    "Boots & Saddles",
                    "Call To Quarters",
                    "Carry On",
                    "Cavalry Charge",
                    "Church Call",
                    "Drill Call",
                    "Evening Colors",
                    "First Call",
                    "Fix Bayonets",
                    "Guard Mounting",
                    "Mail Call",
                    "Mess Call",
                    "Morning Colors",
                    "Officers Call",
                    "Recall",
                    "Retreat",
                    "Reveille",
                    "Sergeants 1st Call",
                    "Sick Call",
                    "Taps",
                    "Tattoo",
                    "To The Color"
            };

    /**
     * Titles for saved tones; processSelection finds a title by locating the raw resource in
     * toneResources and reading the same index here.
     */
    private static final String[] toneNames = new String[]
            {
                    "Adjutants Call",
                    "Assembly",
                    "Attention",
                    "Boots & Saddles",
                    "Call To Quarters",
                    "Carry On",
                    "Cavalry Charge",
                    "Church Call",
                    "Drill Call",
                    "Evening Colors",
                    "First Call",
                    "Fix Bayonets",
                    "Guard Mounting",
                    "Mail Call",
                    "Mess Call",
                    "Morning Colors",
                    "Officers Call",
                    "Recall",
                    "Retreat",
                    "Reveille",
                    "Sergeants 1st Call",
                    "Sick Call",
                    "Taps",
                    "Tattoo",
                    "To The Color"
            };

    /**
     * Raw audio for each button by index; startPlayBack and openOptionSelector look up the tone
     * with the button's position.
     */
    private static final int[] toneResources = new int[]
            {
                    R.raw.tone1,
                    R.raw.tone2,
                    R.raw.tone3,
                    R.raw.tone4,
                    R.raw.tone5,
                    R.raw.tone6,
                    R.raw.tone7,
                    R.raw.tone8,
                    R.raw.tone9,
                    R.raw.tone10,
                    R.raw.tone11,
                    R.raw.tone12,
                    R.raw.tone13,
                    R.raw.tone14,
                    R.raw.tone15,
                    R.raw.tone16,
                    R.raw.tone17,
                    R.raw.tone18,
                    R.raw.tone19,
                    R.raw.tone20,
                    R.raw.tone21,
                    R.raw.tone22,
                    R.raw.tone23,
                    R.raw.tone24,
                    R.raw.tone25
            };



    /**
     * Root layout created by addBase; its id is also checked in onClick so a tap on empty space
     * stops playback.
     */
    private RelativeLayout base;
    private ImageView bg;
    private ImageView header;
    private ListView scroller;
    private AdView ad;
    /**
     * Splash image and the delay before the timer swaps it for the main views.
     */
    private static int SPLASH_RESOURCE = R.drawable.splash;
    private static int SPLASH_SCREEN_DURATION_MILLIS = 1000;
    /**
     * Splash size as a fraction of the screen; at 1 it fills the screen with zero offset.
     */
    private static float IMAGE_DIMENSION_RATIO = 1;

    /**
     * The chosen index becomes the type in processSelection: 0 ringtone, 1 notification, 2 alarm.
     */
    private static final String[] dialogchoices = new String[]{"Ringtone", "Notification", "Alarm"};
    /**
     * Filled by addButtons with fresh ids; buttonIDs[q] is the view id of button q, which lets the
     * click handlers recover the index.
     */
    private static final int[] buttonIDs = new int[buttonResources.length];

    /**
     * The single player shared by all buttons; set to null by releasePlayer.
     */
    private MediaPlayer player;
    /**
     * Raw resource currently loaded in the player, -1 after stopPlayBack; startPlayBack compares
     * against it to decide whether a new player is needed.
     */
    private int currentRes = -1;
    /**
     * View id of the button whose tone is loaded; onClick stops playback when this same button is
     * tapped again.
     */
    private int currentButton = -1;
    /**
     * Duration reported by the player when the tone was loaded.
     */
    private int currentDuration = -1;

    /**
     * Display density from addBase, used to turn every dp constant into pixels; zero until addBase
     * has run.
     */
    private float density;

    /**
     * Screen size in pixels, recorded in addBase and used for every later layout.
     */
    private int swidth;
    private int sheight;

    /**
     * Starting value for generated view ids, picked at random in 0..49999 and then counted upward.
     */
    private static int VIEW_ID = new Random().nextInt(50000);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // configureWindow runs before any content is set because requestWindowFeature has to be
        // called before setContentView, which addBase calls inside createSplashScreen.
        super.onCreate(savedInstanceState);
        configureWindow();
        // Permission requests are asynchronous, so the splash and the button screen are built
        // while the dialogs are open.
        checkPermissions();
        createSplashScreen();
    }

    private void configureWindow()
    {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Asks for storage access as a pair when both are denied, otherwise for the single missing
     * one, showing the rationale dialog first when the system says it should be shown. The final
     * branch is also reached when both are already granted and then requests write again, whose
     * result comes back as granted. All these requests use code 1, which
     * onRequestPermissionsResult checks.
     */
    private void checkPermissions()
    {
        boolean READ_PERM_NOT_GRANTED = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED;
        boolean WRITE_PERM_NOT_GRANTED = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED;

        if(READ_PERM_NOT_GRANTED && WRITE_PERM_NOT_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))
                explainPermission(this, "Requesting Permission", "Read and Write on device storage.", new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1, false);
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        else if(READ_PERM_NOT_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))
                explainPermission(this, "Requesting Permission", "Read from device storage.", new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 1, false);
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
        else
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                explainPermission(this, "Requesting Permission", "Write on device storage.", new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1, false);
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }


        // From API 23, changing system sounds needs the separate write-settings grant; it cannot
        // be requested at runtime, so explainPermission is told to open the system settings screen
        // (code 2, onlyWrite true).
        if(Build.VERSION.SDK_INT>=23 && !android.provider.Settings.System.canWrite(this))
        {
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_DENIED)
                explainPermission(this, "Requesting Permission", "Write to device storage.", new String[] {Manifest.permission.WRITE_SETTINGS}, 2, true);
        }
    }

    /**
     * Shows a two-button dialog. Allow either opens the write-settings screen for this package
     * (onlyWrite) or requests the given runtime permissions with the given code. Cancel shows a
     * toast and finishes the activity.
     */
    private void explainPermission(final Activity activity, String title, String message, final String[] permissions, final int code, final boolean onlyWrite)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title).setMessage(message)
                .setPositiveButton("Allow", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface d, int num)
                    {
                        d.dismiss();
                        if(onlyWrite)
                        {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                        else
                            ActivityCompat.requestPermissions(activity, permissions, code);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface d, int num)
                    {
                        d.dismiss();
                        Toast.makeText(getApplicationContext(), "You did not allow a permission to the app.", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
        dialog.create().show();
    }

    /**
     * Builds the root and splash, then after SPLASH_SCREEN_DURATION_MILLIS swaps in the main
     * views.
     */
    private void createSplashScreen()
    {
        addBase();
        addBackground();
        addSplashScreen();

        Timer t = new Timer();
        // The Timer runs its task on a background thread, so all view changes are posted back with
        // runOnUiThread.
        t.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
               runOnUiThread(new Runnable()
               {
                   @Override
                   public void run()
                   {
                       // Order matters: removeSplash removes the last child, which must still be
                       // the splash; addButtons reads the header and banner heights and inserts
                       // the list two positions below the end, so both must already be added.
                       removeSplash();
                       addHeaderText();
                       addAdBanner();
                       addButtons();
                   }
               });
            }
        }, SPLASH_SCREEN_DURATION_MILLIS);
    }

    /**
     * Centers a splash of the given ratio; e.g. at 0.5 on a 1080x1920 screen it is 540x960 at
     * (270, 480).
     */
    private void addSplashScreen()
    {
        int splashWidth = (int)(swidth*IMAGE_DIMENSION_RATIO);
        int splashHeight = (int)(sheight*IMAGE_DIMENSION_RATIO);

        ImageView splash = new ImageView(this);
        splash.setId(generateViewID());
        splash.setLayoutParams(new RelativeLayout.LayoutParams(splashWidth, splashHeight));
        splash.setX((swidth- splashWidth)/2);
        splash.setY((sheight- splashHeight)/2);
        splash.setImageResource(SPLASH_RESOURCE);
        splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
        base.addView(splash);
    }

    /**
     * Relies on the splash being the last child added to base.
     */
    private void removeSplash()
    {
        base.removeViewAt(base.getChildCount()-1);
    }

    private void addBackground()
    {
        // -1 stands for no background.
        if(BUTTON_BG_RESOURCE == -1)
            return;
        bg = new ImageView(this);
        bg.setId(generateViewID());
        bg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        bg.setX(0);
        bg.setY(0);
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bg.setImageResource(BUTTON_BG_RESOURCE);
        base.addView(bg);
    }

    /**
     * Creates the root layout, makes it the content view and records screen width, height and
     * density, which every later sizing step depends on.
     */
    private void addBase()
    {
        base = new RelativeLayout(this);
        base.setId(generateViewID());
        base.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        base.setX(0);
        base.setY(0);
        base.setBackgroundColor(Color.BLACK);
        base.setFitsSystemWindows(true);
        // The root itself is a click target so onClick can stop playback on a tap outside the
        // buttons.
        base.setOnClickListener(this);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        swidth = metrics.widthPixels;
        sheight = metrics.heightPixels;
        density = metrics.density;
        setContentView(base);
    }

    private void addHeaderText()
    {
        header = new ImageView(Start.this);
        header.setId(generateViewID());
        // Height is the part of the screen above the list minus the banner height, e.g. 0.4*1920 -
        // 150 = 618 px.
        header.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)((1-BUTTON_VIEWPORT_PERCENTAGE_RATIO_HEIGHT)*sheight - AD_BANNER_HEIGHT_DPI*density)));
        header.setX(0);
        header.setY(0);
        header.setScaleType(ImageView.ScaleType.CENTER_CROP);
        header.setImageResource(BUTTON_HEADER_RESOURCE);
        base.addView(header);
    }

    private void addAdBanner()
    {
        ad = new AdView(this);
        ad.setId(generateViewID());
        ad.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(AD_BANNER_HEIGHT_DPI*density)));
        ad.setX(0);
        // Places the banner flush with the bottom edge: y = sheight - banner height in pixels.
        ad.setY(sheight-AD_BANNER_HEIGHT_DPI*density);
        ad.setAdSize(AdSize.BANNER);
        ad.setAdUnitId(AD_UID);
        AdRequest adRequest = new AdRequest.Builder().build();
        ad.loadAd(adRequest);
        base.addView(ad);
    }

    /**
     * Measures the first button image to size the grid, groups the buttons into rows, and installs
     * a ListView whose adapter draws one row per item. Every button is assumed to have the first
     * image's size.
     */
    private void addButtons()
    {
        Bitmap oldbitmap = BitmapFactory.decodeResource(getResources(), buttonResources[0]);
        float gapw = BUTTON_HORIZONTAL_GAP_DPI*density;
        float w = oldbitmap.getWidth()*BUTTON_IMAGE_SCALE_PERCENTAGE;
        float h = oldbitmap.getHeight()*BUTTON_IMAGE_SCALE_PERCENTAGE;

        // Columns that fit with one gap before each button and one at the left edge; e.g. swidth
        // 1080, density 3 (gap 21 px), bitmap 300 px wide so w = 240: floor((1080-21)/261) = 4
        // columns.
        int noOfColumns = (BUTTON_AUTO_CENTER_ROWS ? ((int)Math.floor((swidth-gapw)/(w+gapw))) : ((int)Math.floor((swidth*BUTTON_VIEWPORT_PERCENTAGE_RATIO_WIDTH-gapw)/(w+gapw))));
        // The bitmap was only needed for its size.
        oldbitmap.recycle();

        // Capacity is the row count, e.g. ceil(25/4) = 7.
        ArrayList<Object[]> datasource = new ArrayList<>((int)Math.ceil(buttonResources.length/(noOfColumns*1.0f)));

        // Ids are assigned here, before rows are built, because each row stores the id its button
        // view will get.
        for(int q = 0;q<buttonResources.length;q++)
            buttonIDs[q] = generateViewID();

        // Each row holds resource, text and view id for every button in it
        for(int q = 0;q<buttonResources.length;q += noOfColumns)
        {
            // The last row takes whatever remains; with 25 buttons and 4 columns, the row starting
            // at 24 has 1 button.
            int currentRowColumns = ((q+ noOfColumns>=buttonResources.length) ? (buttonResources.length-q) : noOfColumns);
            // Three slots per button: image resource, label, view id.
            Object[] rowButtons = new Object[currentRowColumns*3];

            for(int r = q, s = 0;r<q+currentRowColumns;r++)
            {
                rowButtons[s] = buttonResources[r];
                rowButtons[s+1] = buttonTexts[r];
                rowButtons[s+2] = buttonIDs[r];
                s+=3;
            }
            // With 4 columns this yields 7 rows, plus the null item added next, 8 items in all.
            datasource.add(rowButtons);
        }
        // The final null row stands for the last button
        datasource.add(null);

        scroller = new ListView(Start.this);
        scroller.setDivider(null);
        // Fills the space between header and banner; with the default ratios this is 0.6 of the
        // screen height.
        scroller.setLayoutParams(new RelativeLayout.LayoutParams(swidth, sheight-header.getLayoutParams().height-ad.getLayoutParams().height));
        scroller.setId(generateViewID());
        scroller.setX(0);
        // Starts directly under the header.
        scroller.setY(header.getLayoutParams().height);
        scroller.setAdapter(new CustomAdapter(datasource, Start.this, Start.this, w, h, h*BUTTON_TEXT_PERCENTAGE_RATIO_HEIGHT, noOfColumns));
        // Inserting at childCount-2 puts the list before the header and banner in drawing order.
        base.addView(scroller, base.getChildCount()-2); //keep the header and the ad banner above the list
    }

    /**
     * Replaces the whole content view with an exit screen: a full-screen image that opens
     * EXIT_REDIRECT_LINK and finishes, and a small close image in the bottom-left corner that just
     * finishes.
     */
    private void addExitScreen()
    {
        RelativeLayout layout = new RelativeLayout(Start.this);
        layout.setId(generateViewID());
        layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        layout.setX(0);
        layout.setY(0);
        layout.setBackgroundColor(Color.argb(255,60,60,60));
        layout.setFitsSystemWindows(true);
        layout.setOnClickListener(Start.this);

        ImageView pop = new ImageView(Start.this);
        pop.setId(generateViewID());
        pop.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        pop.setX(0);
        pop.setY(0);
        pop.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(EXIT_REDIRECT_LINK)));
                Start.this.finish();
            }
        });
        pop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        pop.setImageResource(R.drawable.exitpop);

        // Added after the full-screen image, so it is drawn on top and receives touches at its
        // corner first.
        ImageView x = new ImageView(Start.this);
        x.setId(generateViewID());
        x.setLayoutParams(new RelativeLayout.LayoutParams((int)(EXIT_BUTTON_SIZE_DPI*density), (int)(EXIT_BUTTON_SIZE_DPI*density)));
        x.setX(0);
        // Sits at the bottom edge: y = sheight minus its own size in pixels.
        x.setY(sheight-EXIT_BUTTON_SIZE_DPI*density);
        x.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Start.this.finish();
            }
        });
        x.setScaleType(ImageView.ScaleType.CENTER_CROP);
        x.setImageResource(R.drawable.x);

        layout.addView(pop);
        layout.addView(x);

        setContentView(layout);
    }

    /**
     * Loads the tone into the player first so that processSelection can read its duration and
     * currentRes; the dialog preselects item 0, but nothing is saved until an item is tapped.
     */
    private void openOptionSelector(int pos, int id)
    {
        reinitializePlayer(toneResources[pos], id);
        new AlertDialog.Builder(this)
                .setSingleChoiceItems(dialogchoices, 0, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface d, int num)
                    {
                        d.dismiss();
                        // Passes the resource loaded just above, not the button position.
                        processSelection(currentRes, num);
                    }
                })
                .setCancelable(true)
                .setTitle("Set as...")
                .show();
    }

    /**
     * Copies the raw tone to a file named "<title>_<type>.mp3" in a folder on external storage
     * (e.g. "Taps_2.mp3" for Taps as alarm), replaces any MediaStore row for that path with a new
     * one, then makes the new entry the default sound for the chosen type.
     */
    private void processSelection(int res, int type)
    {
        File savedOnSDCard = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MSATemplate/");
        if(!savedOnSDCard.exists())
            savedOnSDCard.mkdirs();

        String toneName = null;

        // Linear search that stops at the first resource equal to res.
        for(int q = 0;q<toneNames.length;q++)
        {
            if(toneResources[q] == res)
            {
                toneName = toneNames[q];
                break;
            }
        }
        File output = new File(savedOnSDCard.getAbsolutePath(), toneName + "_" + type + ".mp3");

        ContentResolver contentResolver = this.getContentResolver();
        Uri rawResourcePath = Uri.parse("android.resource://" + this.getPackageName() + "/" + res);

        try
        {
            //Saving to change audio title
            if(output.exists())
                output.delete();
            output.createNewFile();
            // Copies in chunks of up to 128000 bytes until read returns -1.
            byte[] buffer = new byte[128000];
            FileInputStream in = contentResolver.openAssetFileDescriptor(rawResourcePath, "r").createInputStream();
            FileOutputStream out = new FileOutputStream(output);
            int read;
            while((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
            out.close();
            // Closing the stream also closes the asset descriptor it came from.
            in.close();
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
            Toast.makeText(this, "Could not save the tone.", Toast.LENGTH_LONG).show();
            // On a failed copy no MediaStore row is written and no default sound is changed.
            return;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            Toast.makeText(this, "Could not save the tone.", Toast.LENGTH_LONG).show();
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, output.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, toneName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3"); //Default all as mp3
        values.put(MediaStore.MediaColumns.SIZE, output.length());
        // Requires the player loaded in openOptionSelector to still be present.
        values.put(MediaStore.Audio.Media.DURATION, player.getDuration());
        values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));
        // For types 0 to 2 exactly one of the three flags is true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, (type==0)); //At most one needs to be true
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, (type==1));
        values.put(MediaStore.Audio.Media.IS_ALARM, (type==2));
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        Uri audioUri = MediaStore.Audio.Media.getContentUriForPath(output.getAbsolutePath());
        // Removing any existing row for the same file path before inserting keeps repeated saves
        // of one tone from piling up entries.
        contentResolver.delete(audioUri, MediaStore.MediaColumns.DATA + "=?", new String[]{output.getAbsolutePath()});
        Uri newUri = contentResolver.insert(audioUri, values);

        // Each type sets the default through RingtoneManager and also writes the matching
        // Settings.System key with the same URI.
        if(type==0) //Ringtone
        {
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri);
            android.provider.Settings.System.putString(contentResolver, android.provider.Settings.System.RINGTONE, newUri.toString());
            new CT.Builder(this, "Ringtone set!").image(R.drawable.t).borderWidth(6).backCol(Color.BLACK).textCol(Color.WHITE).borderCol(Color.WHITE).radius(80, 0, 0, 80).show();
        }
        else if(type==1)  //Notification
        {
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, newUri);
            android.provider.Settings.System.putString(contentResolver, android.provider.Settings.System.NOTIFICATION_SOUND, newUri.toString());
            new CT.Builder(this, "Notification sound set!").image(R.drawable.t).borderWidth(6).backCol(Color.BLACK).textCol(Color.WHITE).borderCol(Color.WHITE).radius(80, 0, 0, 80).show();
        }
        else if(type==2) //Alarm
        {
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM, newUri);
            android.provider.Settings.System.putString(contentResolver, android.provider.Settings.System.ALARM_ALERT, newUri.toString());
            new CT.Builder(this, "Alarm sound set!").image(R.drawable.t).borderWidth(6).backCol(Color.BLACK).textCol(Color.WHITE).borderCol(Color.WHITE).radius(80, 0, 0, 80).show();
        }
    }

    /**
     * Returns the current counter and then increments it, so successive calls give consecutive
     * ids.
     */
    private int generateViewID()
    {
        return VIEW_ID++;
    }

    /**
     * Plays the tone of button pos. When another tone is playing, it is stopped, the player is
     * released and a new one is built for this tone. When no player exists or stopPlayBack has
     * reset currentRes to -1, a player is built too. Only when the same tone is loaded but not
     * playing, e.g. after it finished, is the existing player started again. Tapping the button
     * that is playing never gets here, because onClick stops it first.
     */
    private void startPlayBack(int pos, int id)
    {
        int res = toneResources[pos];
        // True while a tone is playing. In that case the old player is stopped first. Any old player
        // is released before a new one is created.
        boolean wasPlaying = (player != null && player.isPlaying());
        if(res!=currentRes || wasPlaying)
        {
            if(wasPlaying)
            {
                stopPlayBack();
            }
            releasePlayer();
            reinitializePlayer(res, id);
        }
        player.start();
    }

    /**
     * MediaPlayer.create returns a player that is already prepared, so start can follow directly;
     * callers release any previous player before calling this.
     */
    private void reinitializePlayer(int res, int id)
    {
        player = MediaPlayer.create(this, res);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        currentRes = res;
        currentButton = id;
        currentDuration = player.getDuration();
    }

    /**
     * Clearing currentRes and currentButton forces the next tap on any button to build a fresh
     * player.
     */
    private void stopPlayBack()
    {
        if(player != null)
        {
            currentButton = -1;
            currentRes = -1;
            player.stop();
        }
    }

    private void releasePlayer()
    {
        if(player!=null)
        {
            player.release();
            player = null;
        }
    }

    /**
     * Only code 1 (storage) is checked; any element of the result that is not granted shows a
     * toast and finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int code, @NonNull String[] perm, @NonNull int[] res)
    {
        super.onRequestPermissionsResult(code, perm, res);
        if(code == 1)
        {
            for(int q = 0;q<res.length;q++)
            {
                Log.d("wtf", res[q] + "  " + PackageManager.PERMISSION_GRANTED);
                if(res[q] != PackageManager.PERMISSION_GRANTED)
                {
                    Toast.makeText(this, "You did not grant necessary permissions for app to run.", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
            }
        }
    }

    /**
     * A tap on the root or on the button whose tone is loaded stops and releases the player; a tap
     * on any other button is mapped through buttonIDs to its index and played. Views with no
     * matching id, such as the exit screen's layout, do nothing.
     */
    @Override
    public void onClick(View view)
    {
        if(base.getId() == view.getId() || (currentButton == view.getId()))
        {
            stopPlayBack();
            releasePlayer();
            return;
        }
        for(int q = 0;q<buttonIDs.length;q++)
            if(view.getId()==buttonIDs[q])
            {
                startPlayBack(q, view.getId());
                return;
            }
    }

    /**
     * Stops and releases playback before opening the save dialog for the pressed button; returns
     * true in every case so the long press never also fires a click.
     */
    @Override
    public boolean onLongClick(View view)
    {
        stopPlayBack();
        releasePlayer();
        for(int q = 0;q<buttonIDs.length;q++)
            if(view.getId()==buttonIDs[q])
            {
                openOptionSelector(q, view.getId());
                return true;
            }
        return true;
    }

    /**
     * Back never closes the activity directly; it swaps in the exit screen, whose buttons finish
     * it.
     */
    @Override
    public void onBackPressed()
    {
        addExitScreen();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Frees the player when the activity is destroyed.
        releasePlayer();
    }

    /**
     * Turns each row array into a view: a RelativeLayout with an ImageView and a TextView per
     * button, always added in that order so images sit at even child indexes and labels at odd
     * ones. The final null item becomes a single centered ImageView. Recycled views have their old
     * bitmaps recycled before new ones are set.
     */
    public final class CustomAdapter extends BaseAdapter
    {
        private ArrayList<Object[]> data;
        /**
         * Gaps are converted with the activity's density when the adapter is constructed.
         */
        private float hgap = BUTTON_HORIZONTAL_GAP_DPI*density;
        private float vgap = BUTTON_VERTICAL_GAP_DPI*density;
        private float fixedw;
        private float fixedh;
        private float textheight;
        private int columncount;
        private Start listener;
        private Bitmap lastbuttonbitmap;
        private Context cxt;

        public CustomAdapter(ArrayList<Object[]> data, Context context, Start listener, float w, float h, float t, int columns)
        {
            super();
            this.data = data;
            fixedw = w;
            fixedh = h;
            textheight = t;
            this.listener = listener;
            columncount = columns;
            cxt = context;
            // The last-button bitmap is decoded and scaled once here and shared by every view that
            // shows it.
            Bitmap old = BitmapFactory.decodeResource(getResources(), LAST_BUTTON_RESOURCE);
            lastbuttonbitmap = Bitmap.createScaledBitmap(old, (int)(old.getWidth()*BUTTON_IMAGE_SCALE_PERCENTAGE), (int)(old.getHeight()*BUTTON_IMAGE_SCALE_PERCENTAGE), false);
            old.recycle();
        }

        public int getCount()
        {
            return data.size();
        }

        public Object getItem(int pos)
        {
            return data.get(pos);
        }

        public long getItemId(int pos)
        {
            // Items have no stable ids; every position reports 0.
            return 0;
        }

        /**
         * For the last position, builds a new ImageView unless the recycled view is already an
         * ImageView; for other positions, builds a new row when there is no recycled view, it is
         * the last-button ImageView, or its child count differs from the row array length, and
         * otherwise rebinds the recycled row in place.
         */
        public View getView(int pos, View old, ViewGroup parent)
        {
            View view;
            // The last position is the null row added by addButtons.
            if(pos == data.size()-1)
            {
                if(old == null || old instanceof RelativeLayout)
                {
                    if(old!=null)
                    {
                        RelativeLayout rl = (RelativeLayout)old;
                        // Each even child of a recycled row is a button image whose bitmap was
                        // created for that row, so it is recycled before the views are dropped.
                        for(int q = 0;q<rl.getChildCount();q+=2)
                            ((BitmapDrawable)((ImageView)rl.getChildAt(q)).getDrawable()).getBitmap().recycle();
                        rl.removeAllViews();
                    }
                    ImageView button = new ImageView(cxt);
                    button.setId(generateViewID());
                    // Layout size is the bitmap size minus two gaps each way; e.g. a 400 px wide
                    // bitmap with 21 px gaps gives 358 px.
                    button.setLayoutParams(new AbsListView.LayoutParams((int)(lastbuttonbitmap.getWidth()-2*hgap), (int)(lastbuttonbitmap.getHeight()-2*vgap)));
                    // Centers the full bitmap width on the screen.
                    button.setX((swidth-lastbuttonbitmap.getWidth())/2);
                    button.setY(vgap);
                    button.setAdjustViewBounds(true);
                    button.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    button.setImageBitmap(lastbuttonbitmap);
                    button.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(LAST_BUTTON_REDIRECT_LINK)));
                            Start.this.finish();
                        }
                    });
                    view = button;
                }
                else
                {
                    // A recycled ImageView can only be an earlier last button, so it is reused
                    // with the shared bitmap.
                    view = old;
                    ((ImageView)old).setImageBitmap(lastbuttonbitmap);
                }
            }
            else
            {
                Object[] singlerow = data.get(pos);
                if(old == null || old instanceof ImageView ||
                        ((old instanceof RelativeLayout) && (((RelativeLayout)old).getChildCount() != singlerow.length)))
                {
                    if(old instanceof RelativeLayout)
                    {
                        RelativeLayout rl = (RelativeLayout)old;
                        for(int q = 0;q<rl.getChildCount();q+=2)
                            ((BitmapDrawable)((ImageView)rl.getChildAt(q)).getDrawable()).getBitmap().recycle();
                        rl.removeAllViews();
                    }
                    RelativeLayout rl = new RelativeLayout(cxt);
                    rl.setId(generateViewID());
                    // Row height is the image height plus label height plus a gap above and below,
                    // e.g. 160 + 64 + 42 = 266 px.
                    rl.setLayoutParams(new AbsListView.LayoutParams(swidth, (int)(fixedh+textheight+(2*vgap))));
                    float nowx = 0;
                    // Lays buttons left to right, advancing nowx by each bitmap width plus one
                    // gap.
                    for(int q = 0;q<singlerow.length;q+=3)
                    {
                        Bitmap old1 = BitmapFactory.decodeResource(getResources(), (Integer)singlerow[q]);
                        Bitmap bitmap = Bitmap.createScaledBitmap(old1, (int)(old1.getWidth()*BUTTON_IMAGE_SCALE_PERCENTAGE), (int)(old1.getHeight()*BUTTON_IMAGE_SCALE_PERCENTAGE), false);
                        old1.recycle();
                        ImageView button = new ImageView(cxt);
                        // Uses the id stored for this button in buttonIDs so the activity's click
                        // handlers can find its index.
                        button.setId((Integer)singlerow[q+2]);
                        button.setLayoutParams(new RelativeLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
                        button.setX(nowx);
                        button.setY(vgap);
                        // Both click and long-click go to the activity.
                        button.setOnLongClickListener(listener);
                        button.setAdjustViewBounds(true);
                        button.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        button.setImageBitmap(bitmap);
                        button.setOnClickListener(listener);


                        TextView buttontext = new TextView(cxt);
                        buttontext.setId(generateViewID());
                        buttontext.setLayoutParams(new RelativeLayout.LayoutParams(bitmap.getWidth(), (int)textheight));
                        buttontext.setX(nowx);
                        // The label starts right under the image.
                        buttontext.setY(vgap+bitmap.getHeight());
                        buttontext.setText((String)singlerow[q+1]);
                        buttontext.setBackgroundColor(BUTTON_TEXTBAR_BACKGROUND_COLOR);
                        buttontext.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BUTTON_TEXT_SIZE_DPI);
                        buttontext.setTextColor(BUTTON_TEXT_COLOR);
                        buttontext.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        buttontext.setGravity(Gravity.CENTER);

                        rl.addView(button);
                        rl.addView(buttontext);

                        nowx += bitmap.getWidth()+hgap;
                    }
                    // Centering shifts every child by half of the leftover width; e.g. 4 images
                    // 240 px wide with 21 px gaps: last image at x 783 ends at 1023, so on a 1080
                    // px screen each child moves right by (1080-1023)/2 = 28.5 px.
                    if(BUTTON_AUTO_CENTER_ROWS)
                    {
                        // childCount-2 is the last image, since each button adds its image and
                        // then its label.
                        View lastbutton = rl.getChildAt(rl.getChildCount()-2);
                        float totallength = lastbutton.getX()+lastbutton.getLayoutParams().width;
                        float shift = (swidth-totallength)/2;
                        for(int s = 0;s<rl.getChildCount();s++)
                        {
                            View child = rl.getChildAt(s);
                            child.setX(child.getX()+shift);
                        }
                    }
                    view = rl;
                }
                else
                {
                    // Rebinding keeps positions and sizes and only replaces each image's bitmap,
                    // recycling the old one, and each label's text.
                    RelativeLayout rl = (RelativeLayout)old;
                    view = rl;
                    for(int q = 0;q<rl.getChildCount();q+=2)
                    {
                        ImageView img = (ImageView)rl.getChildAt(q);
                        TextView txt = (TextView)rl.getChildAt(q+1);
                        ((BitmapDrawable)img.getDrawable()).getBitmap().recycle();
                        Bitmap old1 = BitmapFactory.decodeResource(getResources(), (Integer)singlerow[q]);
                        Bitmap bitmap = Bitmap.createScaledBitmap(old1, (int)(old1.getWidth()*BUTTON_IMAGE_SCALE_PERCENTAGE), (int)(old1.getHeight()*BUTTON_IMAGE_SCALE_PERCENTAGE), false);
                        old1.recycle();
                        img.setImageBitmap(bitmap);
                        txt.setText((String)singlerow[q+1]);
                    }
                }
            }
            return view;
        }
    }
}
