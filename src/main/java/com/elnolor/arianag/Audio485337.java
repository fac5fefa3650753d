/*
 * Runs one audio playlist screen: it builds or loads a track list, shows it in a RecyclerView with
 * play, pause, previous, next, shuffle and repeat controls, and sends playback commands to
 * AudioService as intents. onStart binds AudioService and AudioCacheService and registers local
 * broadcast receivers, and onStop undoes each of these steps, so state updates only arrive between
 * those two calls. The list comes either straight from resource arrays in onCreate, or from
 * Audio485337_PlaylistManager, which answers load and expand requests with broadcasts that replace
 * the playlist field. Shuffle and repeat modes live in shared preferences and are copied onto the
 * local list and the service's list. Per-track context menus set ringtones, share, download, play
 * and show track info, and CacheSyncTask reconciles download records with the files on disk.
 */
package com.elnolor.arianag;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener and its own PlaylistAdapter callback target:
 * refreshPlaylistView passes this for both callback roles, so row taps reach onTrackClicked and
 * row long-presses reach onCreateTrackMenu. Most state lives in fields shared between UI
 * callbacks, service connections, broadcast receivers and the background CacheSyncTask.
 */
@SuppressWarnings("unused")
public class Audio485337
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{

    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Several places
     * compare it with the no_track string to decide whether to fetch or blank the title, and it is
     * saved as "StatusText" so the title survives recreation.
     */
    private String statusText;
    /**
     * Remembers that the refresh progress should be shown once the menu exists: showRefreshAction
     * sets it when refreshMenuItem is still null, and onCreateOptionsMenu replays it. Saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshProgressVisible;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is only set true when the
     * playlist is expandable.
     */
    private boolean refreshActionNeeded;
    /**
     * cacheBound is true between onServiceConnected and disconnect or onStop; cacheBindRequested
     * marks a bind in flight, so onStop also unbinds a connection that never completed.
     */
    private boolean cacheBound, cacheBindRequested;
    /**
     * True when the track arrays must go through the playlist manager (load, expand, save) instead
     * of being built directly in onCreate. onRestart, onStop and the refresh menu depend on it,
     * and it is saved as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * The seek bar and the three text views are looked up lazily and cached. onStop clears seekBar
     * and trackTitleView, so the next lookup finds them again after the stop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * At most one sync task is referenced: startCacheSync cancels the old one before replacing it,
     * and onStop cancels it.
     */
    private Audio485337.CacheSyncTask cacheSyncTask;
    /**
     * -1 means not looked up yet; onCreate fills it once through AppLabel, and the share actions
     * use it for their fallback text.
     */
    int appLabelId = -1;
    /**
     * Together with pendingTrackIndex, carries a ringtone, notification or alarm request (codes 1,
     * 2, 3) across the storage permission prompt and the write-settings screen. -1 in either field
     * means no request is pending, and every outcome path resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private StreamType streamType = StreamType.STREAM;
    private Toast toast = null;
    private int activeColor = -0x20000001;
    private int inactiveColor = -0x20000001;
    private AudioCacheControl cacheSession;
    /**
     * Asks for track 0 to start once a service and playlist are both present. onCreate sets it
     * false. onServiceConnected and refreshPlaylistView read it and clear it after acting.
     */
    private boolean shouldPlayFirstTrack;
    /**
     * serviceBound turns true only inside onServiceConnected. serviceBindRequested is set before
     * each bindService call, so onStart does not bind twice and onStop unbinds even a pending
     * bind.
     */
    private boolean serviceBound = false, serviceBindRequested = false;
    /**
     * The four menu flags gate both the context menu entries and the handling of their selections
     * in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareActionVisible = true;
    /**
     * Flipped on every blink tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread, where dialogs can be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Set true when the framework asks to retain state across a configuration change, and reset in
     * onPause.
     */
    private boolean retainingInstance;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It takes precedence
     * over shouldPlayFirstTrack and is reset to -1 after one use.
     */
    private int autoPlayTrack = -1;
    /**
     * The inflated body of track-info dialog 2. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the texts dialog 2 displays. onTrackInfoReady sets them before
     * showing the dialog, and they round-trip through the saved-instance bundle so a recreated
     * dialog shows the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind progress dialog 3. It is saved as a parcelable, so
     * after recreation onPrepareDialog of dialog 3 starts the fetch again, and it is cleared when
     * the result arrives or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running fetch for dialog 3. Cancelling the progress dialog, or destroying the activity,
     * cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose HTML fetch gave no metadata. isHtmlChanged compares
     * against it, so asking again for that same stream skips the network and shows empty metadata.
     * It is saved as "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be shown with the stored fields; the dialog's OK button and
     * cancel set it false.
     */
    boolean showingTrackInfo;

    /**
     * Playback connection. On connect it syncs the playlist with the service and may start
     * auto-play; on disconnect it only clears serviceBound.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder must be a LocalBinder; its reference supplies the live service object,
            // and every later use of audioService depends on this assignment.
            audioService = (AudioService) ((LocalBinder) service).reference.get();
            serviceBound = true;
            // Refreshes the controls before the playlist sync below, so the seek bar and title
            // reflect what the service already holds.
            updatePlaybackUi();

            // Restarts the blinking time display when the service is already paused on this list,
            // as the Paused broadcast would have done.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused)
            {
                if (blinkHelper != null)
                {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();

                // A service with no list, or an empty one, takes this screen's list. Playback
                // starts from position 0 and auto-resume stays off.
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else
                {
                    // When the service already plays the same list, the screen switches to the
                    // service's own instance, so both sides share one current index; the adapter
                    // is pointed at that instance too. A different list is left alone.
                    if (playlist.isSameList(serviceList))
                    {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // The explicit track from the intent wins over the play-first-track flag, and both
                // are consumed here, so a later refreshPlaylistView does not start playback a
                // second time.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    shouldPlayFirstTrack = false;
                }
                else
                {
                    if (shouldPlayFirstTrack)
                    {
                        playTrack(0);
                        shouldPlayFirstTrack = false;
                    }
                }
            }

            // Icons follow the stored preference values, not the service's current modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // audioService keeps its last value here; only onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Cache connection. Its connect callback loads the cache records and starts a sync; its
     * disconnect callback clears the bound flag and the session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).reference.get();
            cacheBound = true;
            // The shared cache file is loaded and merged before selectFile names this screen's own
            // file, and this order comes before the sync.
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.selectFile("Audio485337_cache.dat");

            // cacheBound was set true just above, which startCacheSync requires before it starts a
            // task.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each tick flips the current-time view. The Paused state starts the blinking, and
     * resetTitleBlink stops it and leaves the view visible.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable()
    {
        @Override
        public final void run()
        {
            // Toggles the current time view on and off.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label from the service, then reposts itself every 1000 ms
     * only while the service reports playing, so it ends on its own after a pause or stop.
     * updatePlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {

        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position yet, and the label then shows 0:00
                    // instead of a formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    public final void onTrackClicked(int trackIndex)
    {
        // Negative indices, such as a row that no longer has a position, are ignored.
        if (trackIndex < 0)
        {
            return;
        }

        playTrack(trackIndex);
        Audio485337.getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Every entry carries the track index as its item id,
     * and its group id selects the action, which onContextItemSelected decodes: 1 to 4 for
     * ringtone, notification, alarm and share, 6 for track info, 11 to 19 for download and
     * playback.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex)
    {
        // No menu entries are added for a missing playlist or an out-of-range index, so the menu
        // stays empty.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
        {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row resolves to an item, because the info fetch
            // needs its URI and type.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs hasPhoneService, so a device reporting no phone type never
        // offers it.
        if (ringtoneMenuEnabled && hasPhoneService())
        {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled)
        {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled)
        {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled)
        {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }

        // Groups 11-19 are offered where onContextItemSelected acts on them.
        if (item != null)
        {
            // Without a bound cache service the empty CacheItem stands in, so a cacheable,
            // non-live track still offers both download entries.
            CacheItem cacheItem = (audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty());
            if (item.isCacheable() && !item.type.isLiveStream() && !cacheItem.isCached)
            {
                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
            }
            if (audioCacheService != null
                    && (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING))
            {
                menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
            }
            // True only when the service holds this list, this row is its current index and
            // playback is not stopped. audioService is non-null here because isPlayingThisPlaylist
            // returned true first.
            boolean isCurrentTrack = isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex) && !audioService.isStopped();
            // Worked cases: current row paused gives Resume, Stop and Restart; current row playing
            // gives Pause, Stop and Restart with no Play; any other row gives Play.
            if (isCurrentTrack && audioService.isPaused())
            {
                menu.add(15, trackIndex, 0, R.string.audio_context_menu_resume);
            }
            else if (!isCurrentTrack || !audioService.isPlaying())
            {
                menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
            }
            if (isCurrentTrack)
            {
                if (audioService.isPlaying())
                {
                    menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                }
                menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                menu.add(18, trackIndex, 0, R.string.audio_context_menu_restart);
            }
            // Deleting a download is offered only for entries marked cached, whatever their
            // status.
            if (cacheItem.isCached)
            {
                menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Builds share text as title followed by a parenthesised list of album, artist and year,
     * dropping missing parts, then the URI for URL items, all wrapped in the listening_to string.
     * Example: title "Song", no album, artist "Ann", year "1999" gives "Song (Ann, 1999)". A track
     * with no title falls back to its bare URI, so the URI is not added twice.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                text = item.title;
                if (haveAlbum || haveArtist || haveYear)
                {
                    text += " (";
                    if (haveAlbum)
                    {
                        text += album;
                        if (haveArtist)
                        {
                            text += ", " + artist;
                        }
                        if (haveYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else
                    {
                        if (haveArtist)
                        {
                            text += artist;
                            if (haveYear)
                            {
                                text += ", " + year;
                            }
                        }
                        else
                        {
                            if (haveYear)
                            {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }

                // URL-backed items also carry their address, so the receiver of the share can open
                // the stream.
                if (item.isUrl())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request, then checks storage permission. When permission is missing it asks for
     * it, with a rationale dialog first if Android suggests one, and the answer arrives in
     * onRequestPermissionsResult under the same code. When permission is granted it starts the
     * service at once. Codes: 1 ringtone, 2 notification, 3 alarm.
     */
    private void setTrackSound(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int button)
                            {
                                switch (button)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode equals requestCode at this point, so
                                        // the permission result comes back with the same 1, 2 or
                                        // 3.
                                        ActivityCompat.requestPermissions(Audio485337.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining the rationale clears the pending request, so a
                                        // later permission or settings result cannot act on it.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Any other code starts nothing, but the pending request is still cleared below.
            switch (requestCode)
            {
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, unless it is older than
     * maxAgeMillis. The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver; the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        final Intent playlistIntent = new Intent(
                "com.elnolor.arianag.Audio485337.PlaylistManager.action.LOAD", null, this,
                Audio485337_PlaylistManager.class);
        playlistIntent.putExtra("com.elnolor.arianag.PlaylistManager.extra.FILENAME",
                "Audio485337_playlist.json");
        playlistIntent.putExtra("com.elnolor.arianag.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(playlistIntent);
    }

    /**
     * Clears the task and the pending item first, so a state save during the posted work no longer
     * restores a fetch in progress. The dialog work is posted to the main-thread handler because
     * callers may call in from task callbacks.
     */
    void onTrackInfoReady(final AudioItem item, final ShoutcastMetadata metadata)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    String metadataText;

                    // The progress dialog is removed, not just dismissed, so the next info request
                    // builds it again and its cancel listener is fresh.
                    removeDialog(3);

                    // Missing metadata, or the shared empty instance, means only the item's title
                    // is shown and the status row stays hidden.
                    if (metadata == null || metadata == ShoutcastMetadata.empty())
                    {
                        trackInfoTitle = item.title;
                        metadataText = "";
                    }
                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        // A known song title is appended two line separators below the item title.
                        // Example: "Radio One" with song "Tune" shows "Radio One", a blank line,
                        // then "Tune".
                        trackInfoTitle =
                                (metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title);

                        // Any non-zero status reads as online. The remaining lines report current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        metadataText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoShoutcast = metadataText;

                    // Artist, album and year are emptied for every item, so onPrepareDialog hides
                    // those three rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // All fields are assigned before showDialog, because onPrepareDialog reads
                    // them when dialog 2 appears.
                    showDialog(2);

                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the plain shuffle drawable in the inactive colour. SHUFFLE keeps the
     * current drawable and switches to the active colour. Any other mode gets the inactive look
     * and returns early.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode)
    {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            int color;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the screen's list and to the service's list, saves it under
     * PLAYLIST_MODE and optionally shows a toast. A null or empty message means no toast, as the
     * menu entries use.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE)
            {
                // Shuffling runs on each switch to SHUFFLE, including a repeat of the same choice,
                // which produces a new order.
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null)
        {
            serviceList.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE)
            {
                boolean preserve = false;
                if (playlist != null)
                {
                    // When the service's list already shares its shuffle order with the screen's
                    // list, it is not shuffled again, so both keep the same order; otherwise the
                    // service's list gets its own shuffle.
                    preserve = serviceList.sharesShuffleOrder(playlist);
                }
                if (!preserve)
                {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value as soon as
                // this returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour. ONE_TRACK shows the repeat-one icon
     * in the active colour. ALL_TRACKS shows the plain icon in the active colour, because the
     * final setColorFilter replaces the primary-colour filter set in that case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color;

            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local list, redraws the icon and stores REPEAT_MODE.
     * A toast is shown only when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button argument. Back or a
     * tap outside goes to cancelListener, so every caller must clear its pending state in both
     * places.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playing is requested and
     * the service holds this screen's list, so playback of another list shows Play here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * service builds for it. Example: a null fileName gives false without touching the disk.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * False for a null URI. Otherwise true unless the URI is the one remembered in lastBadHtml.
     */
    private boolean isHtmlChanged(String uri)
    {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Keeps the request pending and explains why; on OK it opens the system write-settings page
     * for this package with request code 50. onActivityResult for 50 re-checks canWriteSettings
     * and continues through setTrackSound.
     */
    private void requestWriteSettingsPermission(final int menuId, final int itemIndex)
    {
        pendingRequestCode = menuId;
        pendingTrackIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.elnolor.arianag"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new list. When the service has no list yet, the
        // new list is simply handed over below.
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null)
            {
                // The returned cached playlist is not used here.
                Playlist.getCachedPlaylist();

                // The check is against the playlist field, not newPlaylist. Both receivers assign
                // the field from the manager before calling, so it matches here when the service
                // already holds that same instance, and index matching is skipped.
                if (!currentServicePlaylist.isIdentical(playlist))
                {
                    // A service playing some other list keeps it: the method returns without
                    // replacing anything.
                    if (!currentServicePlaylist.isSameList(newPlaylist))
                    {
                        return;
                    }

                    // The service's index counts only if it still points at the item actually
                    // playing. Otherwise the item is looked up in the new list, first by identity
                    // or equality, then by URI. Example: an expanded list that moved the playing
                    // track from 4 to 6 gets index 6.
                    int currentServiceTrackIndex = currentServicePlaylist.getCurrentIndex();
                    if (currentServiceTrackIndex == -1
                            || !AudioItem.areSame(currentServicePlaylist.getItem(currentServiceTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null)
                        {
                            currentServiceTrackIndex = newPlaylist.indexOf(nowPlayingItem);
                            if (currentServiceTrackIndex == -1)
                            {
                                currentServiceTrackIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        }
                        else
                        {
                            currentServiceTrackIndex = -1;
                        }
                    }
                    // An index of -1, or any invalid index, leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentServiceTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(currentServiceTrackIndex);
                    }
                }

                // The new list takes over the service's player state, so saveListPosition stores
                // the real state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so rapid messages replace the text on screen instead of queuing one
     * toast after another.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A mainColor of -1 means derive the active colour from the toolbar theme's text colour; any
     * other value is used directly. The inactive colour is derived from the active one through the
     * same theme, or equals it when the theme is missing. Transport controls and time labels take
     * the active colour, and the mode indicators the inactive colour until their update methods
     * recolour them by mode.
     */
    private void applyThemeColors(int mainColor)
    {
        if (mainColor == -1)
        {
            int themeId = ThemeAttrs.resolveResourceId(this,R.attr.toolbar_theme);
            if (themeId != 0)
            {
                activeColor = ThemeAttrs.getTextColor(ThemeAttrs.createThemedContext(this, themeId));
                mainColor = activeColor;
            }
        }
        else
        {
            activeColor = mainColor;
        }
        inactiveColor = activeColor;
        {
            int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.createThemedContext(this, themeId), activeColor);
            }
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        if ((imageView = findViewById(R.id.indicator_shuffle)) != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = findViewById(R.id.indicator_repeat)) != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        if ((textView = findViewById(R.id.time_total)) != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index and a non-live item,
     * with a toast for each failure. A ringtone also needs phone service. It then passes the item,
     * the playlist folder and the type to SetRingtoneService, whose outcome comes back as a
     * RINGTONE_SET or ERROR broadcast.
     */
    private void startSetRingtoneService(final int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                final AudioItem item;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                else
                {
                    item = null;
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.elnolor.arianag.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.elnolor.arianag.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.elnolor.arianag.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only a device whose TelephonyManager reports PHONE_TYPE_NONE counts as phoneless; a missing
     * manager counts as having phone service.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Marks the index as current, then resolves the item through the adapter; without an adapter
     * or item it stops there. Otherwise it hands the list to the service, sends a play intent with
     * the index, and either binds, so onServiceConnected refreshes the screen, or refreshes the
     * controls at once. With no service it only changes the current index.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter == null ? null : (AudioItem) adapter.getItem(trackIndex));
        if (item == null)
        {
            return;
        }

        if (audioService != null)
        {
            // Each play from this screen puts this list into the service, replacing any other list
            // it was playing.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.elnolor.arianag.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Set title to null to force update from service.
            trackTitleView = null;
            // Binding with the play intent makes onServiceConnected run updatePlaybackUi once the
            // service is up.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    private static String getEventName()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Maps the three RingtoneManager types to display names used in toasts. Any other type throws
     * IllegalArgumentException, and every caller here passes only those three.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int resourceId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and the
     * no_track comparisons stay correct.
     */
    private void setTrackTitle(final String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts a full rebuild of the list from the resource arrays. A fresh list with the stored
     * modes is placed in the manager first, then the service is asked to expand it and save the
     * result as JSON, and a PLAYLIST_EXPANDED broadcast delivers the result. The refresh progress
     * shows until that broadcast or an expansion error arrives.
     */
    private void expandPlaylist()
    {
        Intent playlistIntent = new Intent(
                "com.elnolor.arianag.Audio485337.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio485337_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path =
                "Audio485337/playlist_916972_766026_485337";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();
        Audio485337_PlaylistManager.setCurrentPlaylist(playlist);

        playlistIntent.putExtra("com.elnolor.arianag.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio485337_track_files);
        playlistIntent.putExtra("com.elnolor.arianag.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio485337_track_titles);
        playlistIntent.putExtra("com.elnolor.arianag.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio485337_track_descriptions);
        playlistIntent.putExtra("com.elnolor.arianag.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio485337_track_types);
        playlistIntent.putExtra("com.elnolor.arianag.PlaylistManager.extra.FILENAME",
                "Audio485337_playlist.json");
        playlistIntent.putExtra("com.elnolor.arianag.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its list, then scrolls to the
     * row saved under "listIndex". With a service present it may start playback. Either auto-play
     * path runs only when the service is stopped, or paused on a different list, so an active or
     * paused session on this list is not interrupted.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null)
        {
            return;
        }

        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio485337));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingThisPlaylist = playlist.isSameList(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or paused on another list.
                // Example: a service playing another list does not trigger auto-play.
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                // The intent's track is consumed even when playback was not started, so it never
                // fires later.
                autoPlayTrack = -1;
            }
            else
            {
                if (!shouldPlayFirstTrack)
                {
                    // Returning here leaves shouldPlayFirstTrack unchanged, so it can still fire
                    // on a later refresh.
                    return;
                }
                boolean playingThisPlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist)
                {
                    playTrack(0);
                }
            }

            shouldPlayFirstTrack = false;
        }
    }

    /**
     * Uses a fixed preference file for the shuffle and repeat modes, separate from getPreferences,
     * which this class uses only for the scroll position and player state.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.elnolor.arianag.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF, and valueOf turns it back into the enum. repeatMode stays
     * null only when there are no preferences, and only then do the playlist, the service or OFF
     * supply it.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the stored default and
     * last fallback.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        Playlist.PlaylistMode shuffleMode = null;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            shuffleMode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.playlistMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getPlaylistMode();
            }
            else
            {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, for refreshPlaylistView
     * to scroll back to. It also saves the list's player state and current index. Nothing is
     * written before the layout manager exists.
     */
    private void saveListPosition()
    {
        int index = 0;

        if (layoutManager != null)
        {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list matching this one by isSameList, whether or not audio is
     * currently playing.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()));
    }

    /**
     * From API 23 (M) on, writing system settings needs the user's separate approval, which
     * Settings.System.canWrite reports.
     */
    private boolean canWriteSettings()
    {
        boolean result;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = (Settings.System.canWrite(this));
        }
        else
        {
            // Older OS versions do not have a separate permission for WRITE_SETTINGS, so it is granted in the manifest.
            result = true;
        }

        return result;
    }

    /**
     * Expands the refresh action when the menu item exists. Otherwise it records the wish in
     * refreshProgressVisible for onCreateOptionsMenu to apply.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressVisible = false;
        }
        else
        {
            refreshProgressVisible = true;
        }
    }

    /**
     * Always clears the flag, so a later menu creation will not show the progress again.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressVisible = false;
    }

    /**
     * Looks the seek bar up again on each call because onStop clears it. When the service holds
     * this list, it enables seeking, loads the duration, position and title (while the service
     * reports ready), starts the progress updater when playing and installs a seek listener.
     * Otherwise it resets everything to a no-track state and redraws the rows.
     */
    private void updatePlaybackUi()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isReady())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is fetched from the service only when the view is not cached, no
                    // text was set, or the no_track text is showing, so an error message set by
                    // the receiver is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    progress = audioService.getDuration();
                    setTotalTime(progress != -1 ? TimeFormatter.format(progress) : "0:00");

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean changedByUser)
                    {
                        // Only user drags seek, and only while the service holds this list.
                        // Programmatic setProgress calls from the updater therefore do not feed
                        // back into the service.
                        if (changedByUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                };
                seekBar.setOnSeekBarChangeListener(changeListener);
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetTitleBlink();

                // Rows are redrawn so per-track playback markers from the adapter clear when this
                // list is no longer the service's.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager reads the list from its static current playlist, so it is placed there before
     * the save intent starts. A PLAYLIST_SAVED broadcast follows.
     */
    private void savePlaylist()
    {
        final Intent playlistIntent = new Intent(
                "com.elnolor.arianag.Audio485337.PlaylistManager.action.SAVE", null, this,
                Audio485337_PlaylistManager.class);
        playlistIntent.putExtra("com.elnolor.arianag.PlaylistManager.extra.FILENAME", "Audio485337_playlist.json");

        // Save the current playlist.
        Audio485337_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistIntent);
    }

    /**
     * Does nothing until the time view has been looked up, so it cannot leave a view it never
     * found hidden.
     */
    private void resetTitleBlink()
    {
        if (blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio485337_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared static checker, under the "material" key, whether a parent screen can be
        // reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code requestWriteSettingsPermission uses when it opens the system
        // settings page. The settings result code is not read; canWriteSettings is checked again
        // instead.
        switch (requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    // The pending request resumes only if both values survived, and setTrackSound
                    // then runs the storage-permission step. If write access is still missing, the
                    // request is dropped.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        setTrackSound(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the control-bar buttons. Play, pause and stop become service intents. Previous and
     * next go to the service when it holds this list; otherwise they only move the list's current
     * index and redraw the rows, without starting playback. Shuffle toggles, and repeat cycles
     * OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play always gives the service this list, and plays the list's current index, or
                // track 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.elnolor.arianag.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.elnolor.arianag.extra.PLAYER_TYPE", 0);
                startService(intent);

                Audio485337.getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent;
                intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent;
                intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent;
                intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent;
                intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle reads the stored mode, so it stays correct after a recreation or after a
            // change made through the menu.
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Decodes the context-menu choice that onCreateTrackMenu encoded: the item id is the track
     * index and the group is the action. An id of RecyclerView.NO_POSITION goes to the superclass.
     * A case that breaks without acting still reaches the final return true, so the selection
     * counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info goes through progress dialog 3: pendingItem is set first because
        // onPrepareDialog for dialog 3 reads it to start the fetch.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case 1:
            {
                if (ringtoneMenuEnabled)
                {
                    // Setting a sound needs system-settings write access first, and storage
                    // permission after that inside setTrackSound. Without write access the
                    // settings page opens and onActivityResult continues the request.
                    if (canWriteSettings())
                    {
                        setTrackSound(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            }
            case 2:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setTrackSound(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            }
            case 3:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setTrackSound(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            }
            case 4:
            {
                if (shareMenuEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String shareText = describeTrack(audioItem);
                            // Falls back to the app's label when the description comes back empty.
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // two download-and-play requests for different tracks do not resolve to
                        // the same PendingIntent and overwrite each other's extras.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.elnolor.arianag.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.elnolor.arianag.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.elnolor.arianag.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            playIntent.putExtra("com.elnolor.arianag.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.elnolor.arianag.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio485337_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.elnolor.arianag.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent that reloads the saved
                        // playlist JSON, together with the list id and the manager prefix, so
                        // playback can start after the download even when this screen is gone.
                        Intent loadIntent = Audio485337_PlaylistManager.createLoadIntent(this,
                                "Audio485337_playlist.json");
                        playIntent.putExtra("com.elnolor.arianag.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            // With the service bound the download is requested directly. Otherwise
                            // an AudioCache DOWNLOAD intent carries the same URI and the autoplay
                            // PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.elnolor.arianag.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elnolor.arianag.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.elnolor.arianag.extra.AUTOPLAY", true);
                                intent.putExtra("com.elnolor.arianag.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            Audio485337.getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            // Download only: same two paths as download-and-play, but the fallback
                            // intent sets AUTOPLAY false and carries no play intent.
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.elnolor.arianag.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.elnolor.arianag.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.elnolor.arianag.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 13:
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Play and Resume both go through playTrack, which sends the service a play intent for
            // this index.
            case 14:
            case 15:
            {
                playTrack(position);
                Audio485337.getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16:
            {
                // Pause and Stop act only on the service's current track of this list; for any
                // other row they do nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case 17:
            {
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case 18:
            {
                // Restart seeks the current track to 0 and resets its cached resume position. For
                // any other row only the cached position is reset, which needs the cache service.
                // Rows are redrawn only when something changed.
                if (audioService != null && playlist != null)
                {
                    boolean updated = false;
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setCachedPosition(playlist.getCacheKey(position), 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setCachedPosition(playlist.getCacheKey(position), 0);
                        updated = true;
                    }
                    if (updated)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.elnolor.arianag.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.elnolor.arianag.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Inflates the control bar, wires the buttons and the RecyclerView, restores dialog and title
     * state from the bundle, then chooses where the list comes from. If the playlist manager is
     * idle, an expandable playlist is requested from the manager, and a fixed one is built from
     * the resource arrays and shown at once. If the manager is busy, its coming broadcast will
     * deliver the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio485337_activity_title);

        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so findViewById(R.id.music_controls) later
            // finds the LinearLayout for onToolbarSwatchReady.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.next);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        if ((imageButton = findViewById(R.id.indicator_shuffle)) != null)
        {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = findViewById(R.id.indicator_repeat)) != null)
        {
            imageButton.setOnClickListener(this);
        }

        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
        {
            appLabelId = AppLabel.getLabelId(this);
        }

        boolean showItemInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A restored pending fetch also counts as an info display, so the playlist age limit
            // below becomes 0 in that case too.
            showItemInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                showItemInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent, which disables intent-driven auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        shouldPlayFirstTrack = false;

        if (!Audio485337_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio485337_track_types,
                    R.array.Audio485337_track_files);
            // The list arrives later through PlaylistManagerReceiver, and refreshActionNeeded adds
            // the refresh menu item for manual re-expansion.
            if (playlistExpandable)
            {
                refreshActionNeeded = true;

                // A saved list is reused for a day. While a track-info dialog is being restored,
                // the load is requested with 0 instead.
                long maxAgeMillis = (!showingTrackInfo && !showItemInfo ? DateUtils.DAY_IN_MILLIS : 0L);
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio485337/playlist_916972_766026_485337";
                builder = builder.fromResources(this,
                        R.array.Audio485337_track_files,
                        R.array.Audio485337_track_titles,
                        R.array.Audio485337_track_descriptions,
                        R.array.Audio485337_track_types);
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                // A fixed list is built synchronously and shown at once; the refresh item is not
                // added for it.
                playlist = builder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // After recreation the saved flags are kept. Only a fresh start works out whether the
            // list can be expanded.
            if (savedInstanceState == null)
            {
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio485337_track_types,
                        R.array.Audio485337_track_files);
            }

            if (Audio485337_PlaylistManager.isExpanding(this))
            {
                // The playlist loader is currently expanding the playlist.
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its container; onDelayedAdLoad repeats the same call.
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 uses the toolbar theme colours until onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    /**
     * Dialog 3 is the indeterminate progress shown while track info loads; cancelling it cancels
     * the fetch and removes the dialog. Dialog 2 shows the track info, in a view kept in
     * trackInfoView for onPrepareDialog and state saving. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // When no task is referenced, cancelling only dismisses the dialog and it
                        // is not removed.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag on OK or cancel stops onSaveInstanceState from
                                // restoring the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Pins share to the toolbar when allowed. It keeps the refresh item only for expandable lists
     * and replays a progress request recorded before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Disable/Hide actions depending on support.
        if (shareActionVisible)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded)
        {
            // The item is kept so showRefreshAction and hideRefreshAction can expand and collapse
            // it later.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressVisible)
            {
                showRefreshAction();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The fetch is cancelled so its callback does not post dialog work for a destroyed screen.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the option items. Items that set result true stop here; every other item, including
     * the shuffle choices and repeat choices made without a playlist, also goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                result = true;

                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
                {
                    // Scrolls the current track to the top of the list; a missing list or invalid
                    // index shows a toast instead.
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.refresh:
            {
                result = true;

                // The scroll position is saved before expansion replaces the list, and
                // refreshPlaylistView restores it.
                saveListPosition();
                expandPlaylist();

                Audio485337.getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share:
            {
                Intent intent;
                String shareText = "";
                // Prefers the service's now-playing text (unless it is the no_track text),
                // followed by the stream URL for URL items. Without a ready service it describes
                // the list's current track. Example: a URL stream with no now-playing text shares
                // only its URI.
                if (audioService != null && audioService.isReady())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.stop:
            {
                result = true;

                if (audioService != null)
                {
                    Intent intent;
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                // The repeat choices need a playlist. Without one, nothing changes and the item
                // falls through to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
        }

        if (!result)
        {
            if (super.onOptionsItemSelected(item))
            {
                result = true;
            }
        }

        return result;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving here means the scroll position is stored whenever the screen loses focus, before
        // any stop or destroy.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 fills each optional row (artist, album, year, server status, description) and hides
     * the heading, divider and text when a value is empty. Dialog 3 starts the right fetch for
     * pendingItem: HTML metadata for live streams, asset metadata for bundled files, stream
     * metadata for everything else. A null pendingItem removes the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title)));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }


                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content. An immediate scrollTo on an unmeasured view would have no
                            // content to scroll.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A stream whose last fetch failed is not fetched again. It goes straight to
                    // onTrackInfoReady with empty metadata.
                    if (isHtmlChanged(item.uri))
                    {
                        pendingItem = item;

                        HtmlFetchTask.ResultListener listener =
                                new HtmlFetchTask.ResultListener()
                                {
                                    @Override
                                    public void onResult(ShoutcastMetadata metadata)
                                    {
                                        trackInfoTask = null;

                                        // A null result marks this URI in lastBadHtml and is
                                        // replaced by empty metadata, so onTrackInfoReady still
                                        // runs and removes the progress dialog.
                                        if (metadata == null)
                                        {
                                            lastBadHtml = item.uri;
                                            metadata = ShoutcastMetadata.empty();
                                        }
                                        onTrackInfoReady(item, metadata);
                                    }
                                };
                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                    else
                    {
                        onTrackInfoReady(item, ShoutcastMetadata.empty());
                    }
                }
                else
                {
                    pendingItem = item;

                    TrackInfoTask.ResultListener resultListener = new TrackInfoTask.ResultListener()
                    {
                        @Override
                        public final void onResult(final ShoutcastMetadata metadata)
                        {
                            trackInfoTask = null;

                            onTrackInfoReady(item, metadata);
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(resultListener);
                        trackInfoTask = task;
                        try
                        {
                            String filename = item.uri;
                            String folder = playlist.folder;
                            // Bundled tracks are opened as assets. The path is the playlist folder
                            // joined with the item URI, or the URI alone when the folder is null
                            // or empty. Example: folder "tracks" and URI "a.mp3" give
                            // "tracks/a.mp3".
                            String path = (folder != null && !"".equals(folder) ? folder + "/" + filename : filename);
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, empty metadata is posted so the
                            // progress dialog still closes and the basic info shows.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        onTrackInfoReady(item, ShoutcastMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        StreamMetadataTask task = new StreamMetadataTask(resultListener);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    // With nothing to fetch, the progress dialog is removed on the next
                    // main-thread turn instead of during its own preparation.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the stored modes each time the menu
     * opens, so the marks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set checkboxes on menu items.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                MenuItem shuffleOptionItem = shuffleSubMenu.findItem(
                        (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (shuffleOptionItem != null)
                {
                    shuffleOptionItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int resourceId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatOptionItem = repeatSubMenu.findItem(resourceId);
                if (repeatOptionItem != null)
                {
                    repeatOptionItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues a sound request after the storage prompt: codes 1, 2 and 3 map to ringtone,
     * notification and alarm, and only a grant of the first result starts the service. Other codes
     * go to the superclass. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults)
    {
        boolean ok;

        switch (requestCode)
        {
            case 1:
            {
                ok = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (ok)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                ok = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (ok)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                ok = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (ok)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists, a manager status of EXPANDED triggers a new expansion, and SAVED
     * reloads the saved list unless it is more than a day old. Other statuses change nothing here.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio485337_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the framework is keeping state across a configuration change; onPause resets
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and title state that onCreate reads back: the pending fetch item, the
     * failing stream URI, the info fields and the menu flags. The scroll offset is read from the
     * live dialog view only while it is showing, otherwise the earlier value of trackInfoScrollY
     * is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null)
                {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on every start, so a changed streaming preference applies on the next visit.
        streamType = PodcastPreferences.getStreamType(this);

        // The binding intent carries the START action and player type 0. Binding with
        // BIND_AUTO_CREATE creates the service if needed, and onServiceConnected then syncs the
        // list.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Intent intent = new Intent(
                    "com.elnolor.arianag.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elnolor.arianag.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            cacheBindRequested = true;
            // Started as well as bound, so that downloads go on when the screen unbinds.
            startService(new Intent("com.elnolor.arianag.AudioCache.action.START", null, this, AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and
        // clears the field, so every start gets exactly one registration of each.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.elnolor.arianag.broadcast.STATE_CHANGED");
            filter.addAction("com.elnolor.arianag.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elnolor.arianag.broadcast.POSITION_CHANGED");
            filter.addAction("com.elnolor.arianag.broadcast.TRACK_CHANGED");
            filter.addAction("com.elnolor.arianag.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.elnolor.arianag.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnolor.arianag.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.elnolor.arianag.Audio485337.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnolor.arianag.Audio485337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnolor.arianag.Audio485337.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnolor.arianag.Audio485337.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnolor.arianag.Audio485337.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.elnolor.arianag.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Until the bind completes, this shows the no-track state; onServiceConnected calls it
        // again once the service is known.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart in reverse: it saves an expandable list unless the manager is already saving
     * or expanding, cancels the cache sync, unbinds both services, unregisters the receivers, and
     * drops cached views so they are looked up again on the next start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio485337_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending or left by a disconnect is unbound too. Both flags are reset so
        // onStart binds again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch colour, which leaves the control bar background as it is; the text
        // colour is applied in either case.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.elnolor.arianag.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.elnolor.arianag.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts: a loaded or expanded list replaces the screen's
     * list, a failed load starts an expansion, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.elnolor.arianag.Audio485337.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the field is replaced: true when a service exists and its list
                // is null or the same as this screen's. In those cases the service is switched to
                // the new list below; a service on another list keeps it.
                boolean playlistChanged = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist listFromManager = Audio485337_PlaylistManager.getCurrentPlaylist();
                if (listFromManager != null)
                {
                    playlist = listFromManager;
                    // The stored shuffle and repeat modes override whatever the manager's list
                    // carried.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved straight back, which records the modes just
                    // applied.
                    savePlaylist();

                    // If playing this list, see if we can substitute our updated version.
                    if (playlistChanged)
                    {
                        // Sets the list directly, without attachPlaylistToService's current-track
                        // matching, whenever the service was free or already on this list.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // A new list needs its cache states reconciled. The sync starts only when the
                    // cache service is bound.
                    startCacheSync();
                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused)
                    {
                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.elnolor.arianag.Audio485337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist.
                expandPlaylist();
            }
            else if ("com.elnolor.arianag.Audio485337.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistChanged = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist listFromManager = Audio485337_PlaylistManager.getCurrentPlaylist();
                if (listFromManager != null)
                {
                    playlist = listFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistChanged)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    startCacheSync();
                }
                // The progress is hidden even when the manager had no list to hand over.
                hideRefreshAction();
            }
            else if ("com.elnolor.arianag.Audio485337.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.elnolor.arianag.Audio485337.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.elnolor.arianag.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status extra holds a PlaylistStatus name. Only an expansion error
                    // changes the screen, by ending the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Once the cache service has loaded its records, the download and playing markers are
            // checked again against them.
            if ("com.elnolor.arianag.AudioCache.broadcast.LOADED".equals(intent.getAction()))
            {
                startCacheSync();
            }
        }
    }

    /**
     * Reconciles the cache records with the files and the player while the cache service is
     * bound. A sync still running is cancelled and replaced, so only one runs at a time.
     */
    private void startCacheSync()
    {
        if (cacheBound)
        {
            if (cacheSyncTask != null)
            {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // The activity is set before execute, because doInBackground reads the playlist and
            // both services through it.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls, but only while the service holds this
     * screen's list; broadcasts about any other list are dropped before the action is read.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // If we are not playing this playlist, ignore the message.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.elnolor.arianag.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.elnolor.arianag.extra.STATE");
                intent.getIntExtra("com.elnolor.arianag.extra.PLAYER_TYPE", 0);

                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the new title and the Pause button straight away, and zeroes
                    // the progress before the duration is known.
                    case Preparing:
                        if (audioService != null)
                        {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);
                        resetTitleBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();

                        // A stopped player blanks the title unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }
                    case Playing:
                    {
                        // Playing refreshes the whole control bar, which also restarts the
                        // progress updater.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    }
                    case Paused:
                        // Paused starts the blinking time display; any other state stops it.
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }

                // Each state change redraws the rows so per-track markers follow the player.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.elnolor.arianag.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped while the seek bar is not cached, for example
                // between onStop and the next updatePlaybackUi.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.elnolor.arianag.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.elnolor.arianag.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.elnolor.arianag.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Text arriving while the player is stopped is blanked
                // instead, unless the no_track text is already showing.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.elnolor.arianag.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.elnolor.arianag.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title, and later title updates overwrite them.
                String text = intent.getStringExtra("com.elnolor.arianag.extra.ERROR_MESSAGE");
                if (text != null)
                {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Reconciles each track's cache record off the main thread, checking for cancellation before
     * every item. Entries marked cached lose the mark when caching is off or the file is gone, and
     * DOWNLOADED entries become cached or reset to NONE. With a service present it also starts
     * queued auto-downloads, stops stale PLAYING or STREAMING marks, and records the current
     * track's live state. The Boolean result tells onPostExecute whether any record changed.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
        Audio485337 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Only the null check uses this local copy; the loops read activity.playlist again.
            Playlist playlist = activity.playlist;
            boolean result = false;
            if (playlist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean playingThisPlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in, and
                    // isPlayingTrack is only acted on together with playingThisPlaylist.
                    AudioItem playerItem = (playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUri = item.uri;
                            boolean isPlayingTrack = item.matches(playerItem);

                            if (activity.audioCacheService.hasEntry(itemUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);

                                if (cacheItem.isCached)
                                {
                                    // A cached entry stays cached only when caching is on and its
                                    // file exists; otherwise it is unmarked. Example: a deleted
                                    // file turns the mark off.
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.markCached(itemUri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    // Check if cache file exists.
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.markCached(itemUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.Status.NONE);
                                    }
                                    result = true;
                                }

                                // The status read before the updates above decides the next step:
                                // a queued cacheable, non-live track starts downloading when
                                // auto-download is on, and a PLAYING or STREAMING mark on any
                                // track other than the current one becomes STOPPED.
                                CacheItem.Status statusToReset = cacheItem.status;
                                if (autoDownload && statusToReset == CacheItem.Status.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((statusToReset == CacheItem.Status.PLAYING || statusToReset == CacheItem.Status.STREAMING)
                                        && (!playingThisPlaylist || !isPlayingTrack))
                                {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.Status.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while audio plays, depending on isStreaming, and PAUSED while
                            // paused.
                            if (playingThisPlaylist && isPlayingTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    activity.audioCacheService.setStatus(itemUri, activity.audioService.isStreaming()
                                            ? CacheItem.Status.STREAMING
                                            : CacheItem.Status.PLAYING);
                                    result = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.Status.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player service only the file checks run, so the playing and
                    // queued states are left unchanged.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String itemUri = item.uri;

                        if (activity.audioCacheService.hasEntry(itemUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);

                            if (cacheItem.isCached)
                            {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    continue;
                                }
                                activity.audioCacheService.markCached(itemUri, false);
                            }
                            else
                            {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                {
                                    continue;
                                }
                                // Check if cache file exists.
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    activity.audioCacheService.markCached(itemUri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.Status.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            }

            // The raw AsyncTask types pass results as Object, so the flag is boxed here and
            // unboxed in onPostExecute.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            boolean cachesWereUpdated = (Boolean)result;
            // Rows are redrawn only for a finished, uncancelled sync that changed at least one
            // record, while the list view still exists.
            if (!isCancelled() && cachesWereUpdated && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
