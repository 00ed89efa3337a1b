/*
 * Runs a download manager screen: each download is a row inflated into a vertical layout and an
 * entry in a DownloadList, whose values under "status", "url", "view", "destination",
 * "downloaded", "length", "modified" and "name" are shared by the UI thread and every background
 * DownloadTask. URLs come from the add dialog or from the intent that opens the activity.
 * startDownload either starts a DownloadTask or marks the row as queued, depending on the download
 * mode and the active-download limit. The task streams the HTTP body into a file, resuming with
 * Range and If-Range headers, and onPostExecute starts waiting rows as slots free up. Pause,
 * cancel, delete and restart only rewrite the status, which the copy loop checks after each read;
 * the screen also loads interstitial and native ads.
 */
package ralveno.xvideodownloader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdRequest;
import com.melnykov.fab.FloatingActionButton;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import ralveno.xvideodownloader.Activity.MainActivity;
import ralveno.xvideodownloader.View.CuboidButton;

import unnamed.DownloadList;
import unnamed.Language;
import unnamed.StringTools;

/**
 * Holds both the row views and the download state; the inner DownloadTask reads and writes the
 * outer fields directly, so every download shares downloads, prefs and bufferSize.
 */
public class Main extends Activity {

    /**
     * Created and loaded in onCreate; its listener reloads it after each close, so the next
     * showInterstitial call has an ad ready again.
     */
    private com.google.android.gms.ads.InterstitialAd interstitialAd;

    //------DEFINITION OF VARIABLES--------------

    // download status codes: 2 running, 3 paused, 4 completed, 5 cancelled, 6 queued, 7 failed
    NotificationManager notificationManager;
    private LayoutInflater inflater;
    /**
     * Parent layout that each download row is appended to, in the order the downloads were added.
     */
    private LinearLayout downloadContainer;
    private FloatingActionButton addButton, folderButton, cleanButton, exitButton;
    /**
     * Set each time the clean dialog is built and read later by clearFinishedDownloads, so that
     * method may only run after the dialog has been shown.
     */
    private CheckBox cancelledCheckBox, completedCheckBox, erroneousCheckBox;
    private SharedPreferences prefs;
    private Button configButton;
    /**
     * Entries are read by index or view id through get, then by string key; status values are
     * stored as boxed Integers and compared with equals against int literals.
     */
    private DownloadList downloads;
    /**
     * Chooses the notification style in showNotification and the way DownloadTask is started in
     * startDownload.
     */
    public int sdkInt = Build.VERSION.SDK_INT;
    /**
     * bufferSize sets the read buffer of each task as it starts; contextViewId stays -1 until a
     * context menu has opened, and onContextItemSelected ignores every item until then;
     * maxDownloads is a cached copy of the preference, used by onResume only to detect changes.
     */
    private int bufferSize = 1024, contextViewId = -1, maxDownloads = 10;
    /**
     * Either "simultaneous" or "queue" as compared in startDownload; like the other cached
     * preferences it serves to detect edits made on the options screen.
     */
    private String downloadMode;
    /**
     * Cached so that onResume can tell whether the options screen changed them and react only to a
     * change.
     */
    private boolean confirmExit = true, notificationsEnabled = true;
    /**
     * Replaced with a new instance on every onResume, so showFbInterstitial always sees the latest
     * one.
     */
    private InterstitialAd fbInterstitial;
    /**
     * Created while the activity's fields are initialised on the main thread, so the runnables it
     * posts also run on the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Stays true until an interstitial from fbInterstitial is dismissed; while true, each onResume
     * schedules showAdRunnable.
     */
    private boolean interstitialPending = true;
    /**
     * Ads are requested first, then preferences are read and listeners attached; handleIntentUrl
     * runs last because it needs inflater, downloads and downloadContainer to exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        interstitialAd = createInterstitial();
        loadInterstitial();
        loadNativeAd();

        // Read preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Preferences are stored as strings, so they are parsed here; a non-numeric value would
        // throw and stop onCreate.
        maxDownloads = Integer.parseInt(prefs.getString("opt_maximumdownloads", "10"));
        bufferSize = Integer.parseInt(prefs.getString("opt_buffersize", "1024"));
        notificationsEnabled = prefs.getBoolean("opt_notifications", true);
        confirmExit = prefs.getBoolean("opt_confirmexit", true);
        downloadMode = prefs.getString("opt_downloadmode", "simultaneous");
        inflater = LayoutInflater.from(this);
        addButton = (FloatingActionButton) findViewById(R.id.btnAdd);
        folderButton = (FloatingActionButton) findViewById(R.id.btnFolder);
        cleanButton = (FloatingActionButton) findViewById(R.id.btnClean);
        configButton = (Button) findViewById(R.id.btnConfig);
        exitButton = (FloatingActionButton) findViewById(R.id.btnExit);

        // open add dialog
        addButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // showInterstitial does nothing when no ad is loaded, so the add dialog opens
                // whether or not an ad appears.
                showInterstitial();
                showAddDialog();
            }
        });

        // clean downloads history
        cleanButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showInterstitial();

                // dialog
                final Dialog dialog = new Dialog(Main.this);
                dialog.setTitle(Language.get("clean"));
                View view = inflater.inflate(R.layout.clean, null);
                // The checkboxes are kept in fields because the clear button's handler runs
                // clearFinishedDownloads, which reads their checked state.
                cancelledCheckBox = (CheckBox) view.findViewById(R.id.ckbCancelledDownloads);
                cancelledCheckBox.setText(Language.get("cancelleddownloads"));
                completedCheckBox = (CheckBox) view.findViewById(R.id.ckbCompletedDownloads);
                completedCheckBox.setText(Language.get("completeddownloads"));
                erroneousCheckBox = (CheckBox) view.findViewById(R.id.ckbErroneousDownloas);
                erroneousCheckBox.setText(Language.get("erroneousdownloads"));
                dialog.setContentView(view);
                CuboidButton clearButton = (CuboidButton) view.findViewById(R.id.cbClear);
                clearButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        // Runs before dismiss so the checkbox states are read while the dialog
                        // still holds them.
                        clearFinishedDownloads();
                        dialog.dismiss();
                    }
                });
                CuboidButton cancelButton = (CuboidButton) view.findViewById(R.id.cbCancel);
                cancelButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        // open folder
        folderButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Opens the Folder screen first and then tries the interstitial, so the ad, if
                // loaded, shows on top of that screen.
                Intent intent = new Intent(Main.this, Folder.class);
                startActivity(intent);
                showInterstitial();
            }
        });

        // open configuration preferences
        configButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Main.this, Options.class);
                startActivity(intent);
            }
        });

        // exit application
        exitButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (confirmExit) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(Main.this);
                    alert.setTitle(Language.get("exit"));
                    // Running and paused rows both count, so the warning appears even when every
                    // remaining download is paused.
                    if (hasActiveDownloads()) {
                        alert.setMessage(Language.get("alldownloadswillbecancelled") + ". " + Language.get("doyouwantcloseapp"));
                    }
                    else {
                        alert.setMessage(Language.get("doyouwantcloseapp"));
                    }
                    alert.setPositiveButton(Language.get("yes"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Removes the ongoing notification posted by showNotification before
                            // the activity finishes.
                            cancelNotifications();
                            finish();
                        }
                    });
                    alert.setNegativeButton(Language.get("no"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    alert.show();
                } else {
                    // cancel notifications
                    cancelNotifications();
                    // exit app finally
                    finish();
                }
            }
        });

        downloadContainer = (LinearLayout) findViewById(R.id.linearDownload);
        // A new, empty list for each activity instance; the rows and the entries are created
        // together by handleIntentUrl and addDownload.
        downloads = new DownloadList();
        // Reads the preference directly; it matches notificationsEnabled, which was set a few
        // lines earlier from the same key.
        if (prefs.getBoolean("opt_notifications", true)) {
            showNotification();
        }

        handleIntentUrl();

    }

    /**
     * Reads the data URI of the current intent; onNewIntent calls setIntent first, so a URL
     * delivered to an already open activity is picked up here too.
     */
    public void handleIntentUrl() {
        // Handle any url intent
        Uri uri = getIntent().getData();
        if (uri != null) {
            String url = uri.toString();
            if (StringTools.containsPattern(url, "://") && StringTools.containsPattern(url, "\\.") && !StringTools.containsPattern(url, "youtube") && !StringTools.containsPattern(url, "youtu\\.be") && !StringTools.containsPattern(url, "google")) {
                final View view = inflater.inflate(R.layout.download, null);
                // The returned number becomes the row's view id, and later code passes
                // view.getId() straight to downloads.get, so it works as the key of this entry.
                int viewId = downloads.add(url, view);
                view.setId(viewId);
                downloadContainer.addView(view);
                view.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // A plain tap opens the same context menu that registerForContextMenu
                        // enables for a long press.
                        openContextMenu(v);
                    }
                });
                view.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The highlight is set on ACTION_DOWN and reset by a posted runnable 600
                        // ms later; returning false lets the click and long-click handlers still
                        // receive the touch.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            resetRowBackgrounds();
                            v.setBackgroundColor(Color.parseColor("#1F6D89"));
                            v.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    v.setBackgroundColor(Color.parseColor("#000000"));
                                }
                            }, 600);

                        }
                        else if (event.getAction() == MotionEvent.ACTION_UP) {
                            v.setBackgroundColor(Color.parseColor("#000000"));
                        }
                        return false;
                    }
                });
                registerForContextMenu(view);
                startDownload(viewId);
            }
        }
    }

    /**
     * Builds a row exactly as handleIntentUrl does but checks no URL pattern; showAddDialog, the
     * shown caller, filters the URL before calling it.
     */
    public void addDownload(String url) {
        final View view = inflater.inflate(R.layout.download, null);
        int viewId = downloads.add(url, view);
        view.setId(viewId);
        downloadContainer.addView(view);
        view.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                openContextMenu(v);
            }
        });
        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    resetRowBackgrounds();
                    v.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        }
                    }, 600);

                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }
                // Returning false leaves the event for the click listener, which opens the context
                // menu.
                return false;
            }
        });
        registerForContextMenu(view);
        startDownload(viewId);
    }

    /**
     * Repaints the "view" of every entry by index, including rows whose children were removed by
     * cleaning.
     */
    public void resetRowBackgrounds() {
        if (downloads.size() > 0) {
            for (int i = 0; i < downloads.size(); i++) {
                View view = (View) downloads.get(i).get("view");
                view.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
        }
    }

    // Show the dialog "Add Download"
    public void showAddDialog() {
        // A new dialog and layout are created on each call, so the URL field always starts empty.
        final Dialog dialog = new Dialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.download_dialog, null);
        dialog.setContentView(view);
        final EditText urlField = (EditText) view.findViewById(R.id.etUrl);
        urlField.setText("");
        CuboidButton addButton = (CuboidButton) view.findViewById(R.id.cbAddDownload);
        addButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Whitespace is trimmed before the same pattern checks that handleIntentUrl
                // applies to intent URLs.
                String url = urlField.getText().toString().trim();
                if (StringTools.containsPattern(url, "://") && StringTools.containsPattern(url, "\\.") && !StringTools.containsPattern(url, "youtube") && !StringTools.containsPattern(url, "youtu\\.be") && !StringTools.containsPattern(url, "google")) {
                    addDownload(url);
                    dialog.dismiss();
                }
                else {
                    // On an invalid URL the toast shows and the dialog stays open so the text can
                    // be corrected.
                    Toast.makeText(getApplicationContext(), Language.get("urlincorrect"), Toast.LENGTH_SHORT).show();
                }
            }
        });
        CuboidButton cancelButton = (CuboidButton) view.findViewById(R.id.cbCancelDownload);
        cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // clean downloads
    public void clearFinishedDownloads() {
        // For each entry whose status is 4, 5 or 7 with the matching box checked, only the row's
        // child views are removed; the entry stays in downloads with its status, so it still
        // counts in size and loops.
        if (downloads.size() > 0) {
            for (int i = 0; i < downloads.size(); i++) {
                if (downloads.get(i).get("status").equals(4) && completedCheckBox.isChecked()) {
                    LinearLayout layout = (LinearLayout) downloads.get(i).get("view");
                    layout.removeAllViews();
                }
                if (downloads.get(i).get("status").equals(5) && cancelledCheckBox.isChecked()) {
                    LinearLayout layout = (LinearLayout) downloads.get(i).get("view");
                    layout.removeAllViews();
                }
                if (downloads.get(i).get("status").equals(7) && erroneousCheckBox.isChecked()) {
                    LinearLayout layout = (LinearLayout) downloads.get(i).get("view");
                    layout.removeAllViews();
                }
            }
        }
    }

    /**
     * Returns at the first entry whose status is 2 or 3; an empty list gives false.
     */
    public boolean hasActiveDownloads() {
        if (downloads.size() > 0) {
            for (int i = 0; i < downloads.size(); i++) {
                if (downloads.get(i).get("status").equals(2) || downloads.get(i).get("status").equals(3)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Paused rows count as active, so a paused download keeps its slot: with a limit of 2, one
     * running and one paused row give 2 and a new download is queued.
     */
    public int countActiveDownloads() {
        int counter = 0;
        if (downloads.size() > 0) {
            for (int i = 0; i < downloads.size(); i++) {
                if (downloads.get(i).get("status").equals(2) || downloads.get(i).get("status").equals(3)) {
                    counter += 1;
                }
            }
        }
        return counter;
    }

    /**
     * Walks the entries in order and starts each queued one until the limit is reached; break ends
     * the scan, so later queued rows wait for the next call. startDownload sets status 2 at once,
     * so the next countActiveDownloads already includes it: with a limit of 3, two active and
     * entries 4 and 5 queued, entry 4 starts and the scan stops at 5.
     */
    public void startQueuedDownloads() {
        if (downloads.size() > 0) {
            for (int i = 0; i < downloads.size(); i++) {
                if (downloads.get(i).get("status").equals(6)) {
                    if (prefs.getString("opt_downloadmode", "simultaneous").equals("simultaneous")) {
                        if (countActiveDownloads() >= Integer.parseInt(prefs.getString("opt_maximumdownloads", "10"))) {
                            break;
                        }
                        startDownload(i);
                    }
                    else {
                        if (countActiveDownloads() >= 1) {
                            break;
                        }
                        startDownload(i);
                    }
                }
            }
        }
    }

    // show status bar notification
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public void showNotification() {
        // Also assigns notificationManager, which cancelNotifications uses; if notifications were
        // off at startup the field stays null until this runs.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Tapping the notification reopens Main; only the builder branch below attaches this
        // intent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Main.class), 0);
        // Both branches post under id 283, so a later call replaces the earlier notification
        // rather than adding a second one.
        if (sdkInt < Build.VERSION_CODES.LOLLIPOP) {
            Notification notification = new Notification(R.drawable.ic_notification, "Download Manager", System.currentTimeMillis());
            // FLAG_ONGOING_EVENT keeps the notification from being swiped away, like setOngoing in
            // the builder branch.
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            notificationManager.notify(283, notification);
        }
        else {
            final Notification.Builder builder = new Notification.Builder(Main.this).setContentTitle("Download Manager").setContentText(Language.get("running")).setSmallIcon(R.drawable.ic_notification_white).setColor(0x4EBF46).setContentIntent(contentIntent).setOngoing(true).setAutoCancel(false);
            Notification notification = builder.build();
            notificationManager.notify(283, notification);
        }

    }

    // context menu for download options
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
        // The row's id is saved because onContextItemSelected receives only the menu item; the
        // items offered depend on the row's current status, and a status with no branch gets a
        // menu with only the header.
        super.onCreateContextMenu(menu, view, menuInfo);
        contextViewId = view.getId();
        menu.setHeaderTitle(downloads.get(contextViewId).get("name").toString());
        // item ids: 1 pause, 2 cancel, 3 delete, 4 resume, 5 open, 6 remove from list, 7 restart
        if (downloads.get(contextViewId).get("status").equals(2)) {
            // A running row can be paused, cancelled or deleted; the ids match the switch in
            // onContextItemSelected.
            menu.add(0, 1, 0, Language.get("pause"));
            menu.add(0, 2, 0, Language.get("cancel"));
            menu.add(0, 3, 0, Language.get("delete"));
        }
        if (downloads.get(contextViewId).get("status").equals(3)) {
            menu.add(0, 4, 0, Language.get("resume"));
            menu.add(0, 2, 0, Language.get("cancel"));
            menu.add(0, 3, 0, Language.get("delete"));
        }
        if (downloads.get(contextViewId).get("status").equals(4)) {
            menu.add(0, 5, 0, Language.get("open"));
            menu.add(0, 6, 0, Language.get("clean"));
        }
        // Cancelled and failed rows share a menu: restart downloads again from byte 0, and delete
        // removes the file.
        if (downloads.get(contextViewId).get("status").equals(5) || downloads.get(contextViewId).get("status").equals(7)) {
            menu.add(0, 7, 0, Language.get("restart"));
            menu.add(0, 3, 0, Language.get("delete"));
        }
        if (downloads.get(contextViewId).get("status").equals(6)) {
            menu.add(0, 2, 0, Language.get("cancel"));
            menu.add(0, 3, 0, Language.get("delete"));
        }
    }

    /**
     * Maps each item id to one action on the row saved in onCreateContextMenu; returning true
     * marks every item as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (contextViewId >= 0 && item.getItemId() == 1) {
            pauseDownload(contextViewId);
        }
        if (contextViewId >= 0 && item.getItemId() == 2) {
            cancelDownload(contextViewId);
        }
        if (contextViewId >= 0 && item.getItemId() == 3) {
            deleteDownload(contextViewId);
        }
        if (contextViewId >= 0 && item.getItemId() == 4) {
            resumeDownload(contextViewId);
        }
        if (contextViewId >= 0 && item.getItemId() == 5) {
            openDownload(contextViewId);
        }
        if (contextViewId >= 0 && item.getItemId() == 6) {
            removeDownloadRow(contextViewId);
        }
        if (contextViewId >= 0 && item.getItemId() == 7) {
            restartDownload(contextViewId);
        }
        return true;
    }

    /**
     * Only the status changes; the running task sees it after its next read, leaves the copy loop,
     * and onPostExecute shows the paused state. The byte count saved after each write is where
     * resumeDownload continues.
     */
    public void pauseDownload(int viewId) {
        downloads.get(viewId).put("status", 3);
    }

    /**
     * Sets status 5, which the copy loop of a running task checks, and shows the stored total
     * length; the partial file is kept. A cancelled row no longer counts as active, so queued rows
     * are started.
     */
    public void cancelDownload(int viewId) {
        downloads.get(viewId).put("status", 5);
        ProgressBarText progress = (ProgressBarText) ((View) downloads.get(viewId).get("view")).findViewById(R.id.pbtDownload);
        progress.setText(Language.get("cancelled"));
        TextView infoText = (TextView) ((View) downloads.get(viewId).get("view")).findViewById(R.id.txtInfo);
        infoText.setText(StringTools.formatSize(((Integer) downloads.get(viewId).get("length")).intValue()));
        startQueuedDownloads();
    }

    /**
     * Status 5 is set before the file is deleted so a running copy loop stops; the row is emptied
     * and the freed slot goes to queued downloads.
     */
    public void deleteDownload(int viewId) {
        downloads.get(viewId).put("status", 5);
        new File(downloads.get(viewId).get("destination").toString()).delete();
        ProgressBarText progress = (ProgressBarText) ((View) downloads.get(viewId).get("view")).findViewById(R.id.pbtDownload);
        progress.setText(Language.get("cancelled"));
        LinearLayout layout = (LinearLayout) downloads.get(viewId).get("view");
        layout.removeAllViews();
        startQueuedDownloads();
    }

    /**
     * Because the row's status is 3, startDownload starts it whatever the limit, and the task
     * sends a Range request from the saved byte count.
     */
    public void resumeDownload(int viewId) {
        startDownload(viewId);
    }

    public void openDownload(int viewId) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(downloads.get(viewId).get("destination").toString())).toString());
            File file = new File(downloads.get(viewId).get("destination").toString());
            String mimetype = mime.getMimeTypeFromExtension(ext.toLowerCase());
            if (mimetype == null)
                mimetype = "*/*";
            intent.setDataAndType(Uri.fromFile(file), mimetype);
            startActivity(intent);
        } catch (Exception e) { }
    }

    /**
     * Only the row's child views are removed; the entry keeps status 4.
     */
    public void removeDownloadRow(int viewId) {
        LinearLayout layout = (LinearLayout) downloads.get(viewId).get("view");
        layout.removeAllViews();
    }

    /**
     * Writes 0 as an Integer, which is why the task reads "downloaded" through toString; the file
     * is deleted so the task starts a new one. The status is still 5 or 7 here, so startDownload
     * applies the limit and may queue the row.
     */
    public void restartDownload(int viewId) {
        downloads.get(viewId).put("downloaded", 0);
        new File(downloads.get(viewId).get("destination").toString()).delete();
        startDownload(viewId);
    }

    /**
     * setIntent comes first so getIntent in handleIntentUrl returns the new intent rather than the
     * one that started the activity.
     */
    @Override
    public void onNewIntent(Intent intent){
        setIntent(intent);
        handleIntentUrl();
        super.onNewIntent(intent);
    }

    /**
     * A new ad is loaded on every resume; while interstitialPending is true it is shown 3000 ms
     * later, and after it has been dismissed pending show calls are removed instead.
     */
    @Override
    protected void onResume() {
        loadFbInterstitial();


        if (interstitialPending){
            handler.postDelayed(showAdRunnable, 3000);
        }else {
            handler.removeCallbacks(showAdRunnable);
        }

        // Each cached value is compared with the stored preference; nothing is reloaded unless at
        // least one differs.
        if (maxDownloads != Integer.parseInt(prefs.getString("opt_maximumdownloads", "10")) || bufferSize != Integer.parseInt(prefs.getString("opt_buffersize", "1024")) || notificationsEnabled != prefs.getBoolean("opt_notifications", true) || confirmExit != prefs.getBoolean("opt_confirmexit", true) || !prefs.getString("opt_downloadmode", "simultaneous").equals(downloadMode)) {
            // A new buffer size only affects tasks started later, since each task allocates its
            // buffer when it begins.
            bufferSize = Integer.parseInt(prefs.getString("opt_buffersize", "1024"));
            confirmExit = prefs.getBoolean("opt_confirmexit", true);
            // Only a change of this setting posts or removes the notification, so resuming with
            // the same value leaves it alone.
            if (notificationsEnabled != prefs.getBoolean("opt_notifications", true)) {
                if (prefs.getBoolean("opt_notifications", true)) {
                    showNotification();
                }
                else {
                    cancelNotifications();
                }
                notificationsEnabled = prefs.getBoolean("opt_notifications", true);
            }
            // A changed limit or mode can free slots: raising the limit from 2 to 4 with three
            // rows queued starts two of them. Lowering it stops no running download.
            if (maxDownloads != Integer.parseInt(prefs.getString("opt_maximumdownloads", "10")) || !prefs.getString("opt_downloadmode", "simultaneous").equals(downloadMode)) {
                downloadMode = prefs.getString("opt_downloadmode", "simultaneous");
                maxDownloads = Integer.parseInt(prefs.getString("opt_maximumdownloads", "10"));
                startQueuedDownloads();
            }
        }
        super.onResume();
    }

    /**
     * Starts the download if it fits the limit, otherwise marks it queued; a paused row is always
     * started because it already counts in countActiveDownloads.
     */
    public void startDownload(int viewId) {
        // Start now if a slot is free or the download is paused, otherwise queue it
        if (sdkInt < Build.VERSION_CODES.DONUT) {
            // Before Donut the mode and limit are ignored and at most one download runs at a time.
            if (countActiveDownloads() < 1 || downloads.get(viewId).get("status").equals(3)) {
                setDownloadStatus(viewId, 8);
                new DownloadTask().execute(viewId);
            }
            else{
                setDownloadStatus(viewId, 9);
            }
        }
        else if (sdkInt < Build.VERSION_CODES.HONEYCOMB) {
            // In "simultaneous" mode the row starts while fewer than the limit are active, in
            // "queue" mode only when none are; any other mode value queues the row unless it is
            // paused.
            if ((prefs.getString("opt_downloadmode", "simultaneous").equals("simultaneous") && countActiveDownloads() < Integer.parseInt(prefs.getString("opt_maximumdownloads", "10"))) || ((prefs.getString("opt_downloadmode", "simultaneous").equals("queue") && countActiveDownloads() < 1)) || downloads.get(viewId).get("status").equals(3)) {
                setDownloadStatus(viewId, 8);
                new DownloadTask().execute(viewId);
            }
            else{
                setDownloadStatus(viewId, 9);
            }
        }
        else {
            // Same rule as the previous branch, but from Honeycomb on plain execute runs
            // AsyncTasks one after another on a serial executor, so ThreadExecutor is used to give
            // each download its own thread.
            if ((prefs.getString("opt_downloadmode", "simultaneous").equals("simultaneous") && countActiveDownloads() < Integer.parseInt(prefs.getString("opt_maximumdownloads", "10"))) || ((prefs.getString("opt_downloadmode", "simultaneous").equals("queue") && countActiveDownloads() < 1)) || downloads.get(viewId).get("status").equals(3)) {
                setDownloadStatus(viewId, 8);
                new DownloadTask().executeOnExecutor(new ThreadExecutor(), viewId);
            }
            else{
                setDownloadStatus(viewId, 9);
            }
        }
    }

    // 8 marks the download as running, any other value puts it in the queue
    public void setDownloadStatus(int viewId, int status) {
        // Status 2 is stored at once, before the task runs, so countActiveDownloads already sees
        // it and the task's copy loop, which requires status 2, can begin. Every other value
        // stores 6, shows the queue text and disables the pause button.
        if (status == 8){
            downloads.get(viewId).put("status", 2);
            TextView info = (TextView) ((View) downloads.get(viewId).get("view")).findViewById(R.id.txtInfo);
            info.setText(Language.get("preparing") + "...");
            ((ProgressBarText) ((View) downloads.get(viewId).get("view")).findViewById(R.id.pbtDownload)).setText("");
            ((ImageButton) ((View) downloads.get(viewId).get("view")).findViewById(R.id.btnPause)).setImageResource(R.drawable.ic_pause);
            ((ImageButton) ((View) downloads.get(viewId).get("view")).findViewById(R.id.btnPause)).setEnabled(true);
        }
        else{
            downloads.get(viewId).put("status", 6);
            TextView info = (TextView) ((View) downloads.get(viewId).get("view")).findViewById(R.id.txtInfo);
            info.setText(Language.get("waitinginqueue"));
            ((ProgressBarText) ((View) downloads.get(viewId).get("view")).findViewById(R.id.pbtDownload)).setText("");
            ((ImageButton) ((View) downloads.get(viewId).get("view")).findViewById(R.id.btnPause)).setImageResource(R.drawable.ic_play);
            ((ImageButton) ((View) downloads.get(viewId).get("view")).findViewById(R.id.btnPause)).setEnabled(false);
        }
    }

    /**
     * Starts one new thread for each task with no pooling or cap; the number of concurrent
     * downloads is bounded only by the checks in startDownload.
     */
    class ThreadExecutor implements Executor {
        public void execute(Runnable r) {
            new Thread(r).start();
        }
    }

    /**
     * Takes the download id as its only parameter and publishes whole percentages; the fields
     * below are filled by doInBackground and read by onProgressUpdate and onPostExecute.
     */
    class DownloadTask extends AsyncTask<Integer, Integer, Void> {

        ProgressBarText progress;
        TextView infoText;
        ImageButton pauseButton;
        /**
         * A long, so offsets and byte counts past the int range are kept; the copy loop stores it
         * under "downloaded" after each write.
         */
        long downloadedBytes;
        /**
         * totalLength is the full file size used for percentages; percent holds the last value
         * published and decides completion.
         */
        int downloadId, totalLength, percent = 0;
        String url;

        protected void onPreExecute() {
        }

        protected Void doInBackground(Integer... viewId) {
            try {
                // Sized from bufferSize when the task starts, so a changed option affects only
                // later downloads.
                final byte[] buffer = new byte[bufferSize];
                downloadId = viewId[0];
                // The stored "downloaded" value can be an Integer (reset to 0 on restart)
                // or a Long (written by the copy loop), so it is read through toString()
                // to accept both. It is read here, before the checks below use it.
                downloadedBytes = Long.valueOf(downloads.get(downloadId).get("downloaded").toString());
                // this is executed in background thread, so to avoid exeptions such as "Only the original thread that created a view hierarchy can touch its views", code is included in runOnUiThread
                Main.this.runOnUiThread(new Runnable() {
                    // Row views are looked up on the UI thread; this runnable and the later
                    // progress updates are both posted to the main thread's queue, and this one is
                    // posted first, so the fields are set before onProgressUpdate uses them.
                    public void run() {
                        progress = (ProgressBarText) ((View) downloads.get(downloadId).get("view")).findViewById(R.id.pbtDownload);
                        infoText = (TextView) ((View) downloads.get(downloadId).get("view")).findViewById(R.id.txtInfo);
                        pauseButton = (ImageButton) ((View) downloads.get(downloadId).get("view")).findViewById(R.id.btnPause);
                        // The listener is replaced each time a task starts; it acts on the row's
                        // status at click time, and statuses with no case, such as queued, do
                        // nothing.
                        pauseButton.setOnClickListener(new OnClickListener() {
                            public void onClick(View view) {
                                switch ((Integer) downloads.get(downloadId).get("status")) {
                                    case 2:
                                        pauseDownload(downloadId);
                                        break;
                                    case 3:
                                        resumeDownload(downloadId);
                                        break;
                                    case 4:
                                        openDownload(downloadId);
                                        break;
                                    case 5:
                                        restartDownload(downloadId);
                                        break;
                                    case 7:
                                        restartDownload(downloadId);
                                        break;
                                }
                            }
                        });
                    }
                });
                url = downloads.get(downloadId).get("url").toString();
                HttpURLConnection uc = (HttpURLConnection) new URL(url).openConnection();
                // A connection attempt gives up after 10000 ms; the exception is caught below and
                // marks the download failed.
                uc.setConnectTimeout(10000);
                // A new download records the Last-Modified header and the total length
                if (downloadedBytes == 0) {
                    // A new download records Last-Modified for later If-Range requests and stores
                    // the total length used for percentages.
                    uc.connect();
                    downloads.get(downloadId).put("modified", uc.getHeaderField("Last-Modified"));
                    // getContentLength returns -1 when the length is unknown, which the check
                    // below turns into status 7.
                    totalLength = uc.getContentLength();
                    downloads.get(downloadId).put("length", totalLength);
                }
                else {
                    // Continue from the bytes already written, if the file on the server is unchanged
                    uc.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");
                    // With If-Range the server sends only the remaining bytes if Last-Modified
                    // still matches. Otherwise it returns the whole file. A server that sent no
                    // Last-Modified gets the Range alone.
                    if (downloads.get(downloadId).get("modified") != null)
                        uc.setRequestProperty("If-Range", downloads.get(downloadId).get("modified").toString());
                    // The request headers are set before connect, since they cannot change after
                    // the connection is open.
                    uc.connect();
                    // A partial reply's Content-Length covers only the rest, so the stored full
                    // length is kept: for a 1000-byte file with 400 saved, the reply says 600 but
                    // percentages still use 1000.
                    totalLength = (Integer) downloads.get(downloadId).get("length");
                    // A 200 reply carries the whole, changed file, so it is written afresh
                    if (uc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // Resetting the offset makes the seek below start writing at the beginning
                        // of the fresh file.
                        downloadedBytes = 0;
                        new File(downloads.get(downloadId).get("destination").toString()).delete();
                        downloads.get(downloadId).put("modified", uc.getHeaderField("Last-Modified"));
                        totalLength = uc.getContentLength();
                        downloads.get(downloadId).put("length", totalLength);
                    }
                }
                // Any non-2xx reply marks the download failed, so the copy loop, which needs
                // status 2, writes nothing; getInputStream throws on an error reply, and the catch
                // also sets 7.
                if (uc.getResponseCode() / 100 != 2) {
                    downloads.get(downloadId).put("status", 7);
                }
                // A missing or zero length also fails the download, so a fresh download never
                // reaches the percentage division with totalLength 0.
                if (uc.getContentLength() < 1) {
                    downloads.get(downloadId).put("status", 7);
                }
                // Mode "rw" creates the file if absent and keeps existing bytes, so a resumed
                // download writes after what is already there.
                RandomAccessFile output = new RandomAccessFile(downloads.get(downloadId).get("destination").toString(), "rw");
                // On a fresh start the offset is 0; on a resume it is the saved byte count,
                // matching the Range start sent to the server.
                output.seek(downloadedBytes);
                InputStream input = uc.getInputStream();
                int readBytes;
                // The read runs before the status check, so a chunk read just after a pause or
                // cancel is dropped unwritten and not counted; a resume requests those bytes
                // again.
                while ((readBytes = input.read(buffer)) != -1 && downloads.get(downloadId).get("status").equals(2)) {
                    downloadedBytes += readBytes;
                    // whole-number percentage for the progress bar
                    percent = (int) ((downloadedBytes * 100) / totalLength);
                    publishProgress(percent);
                    // The chunk is written before the count is stored, so the saved "downloaded"
                    // value never exceeds the bytes in the file.
                    output.write(buffer, 0, readBytes);
                    // Stored as a Long here, while restartDownload stores an Integer 0; both are
                    // read back through toString.
                    downloads.get(downloadId).put("downloaded", downloadedBytes);
                }
                output.close();
                input.close();
                // Completion is judged only by the last percentage: it reaches 100 once
                // downloadedBytes reaches totalLength.
                if (percent == 100) {
                    downloads.get(downloadId).put("status", 4);
                }
            } catch (Exception e) {
                // Any exception, from connecting, reading or writing, marks the download failed;
                // onPostExecute then shows the error text.
                downloads.get(downloadId).put("status", 7);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progressdata) {
            // Runs on the UI thread with the views found by the runnable posted at the start of
            // doInBackground.
            progress.setProgress(progressdata[0]);
            progress.setText(progressdata[0] + "%");
            // Shows total size, a tab, the percentage and the downloaded size, each formatted by
            // StringTools.formatSize.
            infoText.setText(StringTools.formatSize(totalLength) + " \t" + progressdata[0] + "% [" + StringTools.formatSize(downloadedBytes) + "]");
        }

        /**
         * Each status is checked on its own; completion, cancellation and failure also advance the
         * queue.
         */
        @Override
        protected void onPostExecute(Void v) {
            // Completion, cancellation and failure free a slot, so the queue is advanced. A pause
            // does not, because paused rows still count as active.
            if (downloads.get(downloadId).get("status").equals(4)) {
                // Change progress bar and info text to illustrate download has finished
                progress.setText(Language.get("completed"));
                infoText.setText(StringTools.formatSize(totalLength) + " \t100% [" + StringTools.formatSize(downloadedBytes) + "]");
                // The open icon matches case 4 of the pause button's listener, which opens the
                // file.
                pauseButton.setImageResource(R.drawable.ic_open);
                startQueuedDownloads();
            }
            if (downloads.get(downloadId).get("status").equals(3)) {
                // Change progress bar and info text to illustrate download has paused
                progress.setText(Language.get("paused"));
                // A paused row shows the last percentage published before the loop stopped.
                infoText.setText(StringTools.formatSize(totalLength) + " \t" + percent + "% [" + StringTools.formatSize(downloadedBytes) + "]");
                pauseButton.setImageResource(R.drawable.ic_play);
            }
            if (downloads.get(downloadId).get("status").equals(5)) {
                // Change progress bar and info text to illustrate download has been cancelled
                progress.setText(Language.get("cancelled"));
                // A cancelled row shows only the total length, the same text cancelDownload sets.
                infoText.setText(StringTools.formatSize(totalLength));
                pauseButton.setImageResource(R.drawable.ic_play);
                startQueuedDownloads();
            }
            if (downloads.get(downloadId).get("status").equals(7)) {
                Log.d(this.getClass().getSimpleName(), "--------------- ERROR");
                // Change info text to illustrate download has stopped because of an error
                infoText.setText(Language.get("cannotdownload"));
                // The play icon matches case 7 of the pause button's listener, which restarts the
                // download.
                pauseButton.setImageResource(R.drawable.ic_play);
                startQueuedDownloads();
            }
        }
    }

    /**
     * Removes every notification this app has posted, including id 283; exceptions are ignored,
     * which covers a notificationManager that showNotification never set.
     */
    public void cancelNotifications() {
        try {
            notificationManager.cancelAll();
        } catch (Exception e) { }
    }


    // interstitial ads

    private com.google.android.gms.ads.InterstitialAd createInterstitial(){
        // The ad unit id comes from a string resource; the listener only reacts to a close, by
        // loading the next ad.
        com.google.android.gms.ads.InterstitialAd interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened(){
            }

            @Override
            public void onAdClosed(){
                loadInterstitial();
            }
        });
        return interstitialAd;
    }

    /**
     * Uses a default request; loading is asynchronous, so isLoaded stays false until the ad
     * arrives.
     */
    private void loadInterstitial(){
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }
    /**
     * Does nothing if the ad was never created or has not loaded, so callers can call it at any
     * time.
     */
    private void showInterstitial(){
        if (interstitialAd != null && interstitialAd.isLoaded()){
            interstitialAd.show();
        }
    }




    // checks for an active network connection

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which gives false
        // here.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting already counts as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }


    // native ad
    private NativeAd nativeAd;
    private LinearLayout nativeAdView;
    private LinearLayout nativeAdContainer;
    /**
     * Without a network the ad container is hidden and no ad is requested; otherwise it is shown
     * at once and filled only after onAdLoaded runs.
     */
    private void loadNativeAd(){
        nativeAdContainer = (LinearLayout)findViewById(R.id.native_ad_container);
        if (isNetworkAvailable()){
            nativeAdContainer.setVisibility(View.VISIBLE);
            nativeAd = new NativeAd(this,getString(R.string.native_fb));
            nativeAd.setAdListener(new AdListener(){

                @Override
                public void onAdLoaded(Ad ad){
                    Log.e("onAdLoaded","true");
                    LayoutInflater inflater = LayoutInflater.from(Main.this);
                    // Inflated with attachToRoot false so the container's layout parameters apply,
                    // then added explicitly on the next line.
                    nativeAdView=(LinearLayout) inflater.inflate(R.layout.ad_unit, nativeAdContainer, false);
                    nativeAdContainer.addView(nativeAdView);
                    ImageView nativeAdIcon = (ImageView) nativeAdView.findViewById(R.id.native_ad_icon);
                    TextView nativeAdTitle = (TextView) nativeAdView.findViewById(R.id.native_ad_title);
                    MediaView nativeAdMedia = (MediaView) nativeAdView.findViewById(R.id.native_ad_media);
                    TextView nativeAdSocialContext = (TextView) nativeAdView.findViewById(R.id.native_ad_social_context);
                    TextView nativeAdBody = (TextView) nativeAdView.findViewById(R.id.native_ad_body);
                    Button nativeAdCallToAction = (Button) nativeAdView.findViewById(R.id.native_ad_call_to_action);

                    nativeAdTitle.setText(nativeAd.getAdTitle());
                    nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                    nativeAdBody.setText(nativeAd.getAdBody());
                    nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

                    // The icon is downloaded and set by the ad library; the media view is bound to
                    // the same ad.
                    NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), nativeAdIcon);
                    nativeAdMedia.setNativeAd(nativeAd);


                    // Add the AdChoices icon
                    LinearLayout adChoicesContainer = (LinearLayout) findViewById(R.id.ad_choices_container);
                    // The AdChoices icon goes into its own container from the activity layout, not
                    // into the inflated ad view.
                    AdChoicesView adChoicesView = new AdChoicesView(Main.this, nativeAd, true);
                    adChoicesContainer.addView(adChoicesView);
                    Log.e("native_ad_container","native_ad_container");
                    List<View> clickableViews = new ArrayList<>();
                    clickableViews.add(nativeAdTitle);
                    clickableViews.add(nativeAdCallToAction);
                    // The whole container is registered for the ad, but only the title and the
                    // call-to-action button react to clicks.
                    nativeAd.registerViewForInteraction(nativeAdContainer, clickableViews);
                    Log.e("native_ad_container","native_ad_container");
                }

                @Override
                public void onError(Ad ad, AdError adError){

                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }


            });
            nativeAd.loadAd();
        }else{
            // GONE removes the empty container from the layout so it takes no space.
            nativeAdContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Cancels any scheduled ad show so it cannot fire after this screen closes, opens
     * MainActivity, tries the interstitial, then finishes this activity.
     */
    @Override
    public void onBackPressed() {
        handler.removeCallbacks(showAdRunnable);
        startActivity(new Intent(this, MainActivity.class));
        showFbInterstitial();
        finish();
    }

    // Facebook interstitial ad
    private void loadFbInterstitial(){

        // A new ad object is built on every call from onResume, replacing the previous one and its
        // listener.
        fbInterstitial = new InterstitialAd(this, getResources().getString(R.string.fb_interstitial));
        fbInterstitial.setAdListener(new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, AdError error) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // After a dismissal the scheduled show is cancelled and interstitialPending is
                // cleared, so later resumes stop scheduling; the next ad is preloaded for
                // onBackPressed.
                handler.removeCallbacks(showAdRunnable);
                interstitialPending = false;
                fbInterstitial.loadAd();
            }
        });

        // Loading is asynchronous; showFbInterstitial shows it only once isAdLoaded is true.
        fbInterstitial.loadAd();
    }

    /**
     * Does nothing unless an ad has finished loading, so an early call from the scheduled runnable
     * shows nothing.
     */
    private void showFbInterstitial(){
        if (fbInterstitial != null && fbInterstitial.isAdLoaded()){
            fbInterstitial.show();
        }
    }

    /**
     * Posted by onResume 3000 ms after each resume while interstitialPending is true, and removed
     * again by onResume, onBackPressed and the dismiss callback.
     */
    private Runnable showAdRunnable = new Runnable() {
        @Override
        public void run() {
            showFbInterstitial();
        }
    };
}
