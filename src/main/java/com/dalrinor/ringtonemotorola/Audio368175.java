/*
 * Shows a fixed list of sound tracks, plays them through a bound audio service, and lets the user
 * set a track as ringtone, notification or alarm sound, share it or view its details. The playlist
 * is either built from resource arrays or handed to a playlist manager service, whose local
 * broadcasts deliver the list that is then synced to the audio service and the adapter. onStart
 * binds the service and registers three receivers; onStop saves, unbinds and unregisters. Setting
 * a sound passes a write-settings check and a storage permission, with the request held in two
 * fields until it completes or is cancelled.
 */
package com.dalrinor.ringtonemotorola;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio368175 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set just before bindService in onStart and playTrackAt. onStop unbinds when this or
     * serviceBound is true, so a bind that has not yet connected is still released, and both flags
     * are reset so the next onStart binds again.
     */
    private boolean serviceStartRequested = false;
    private int ignoredValue = 0xDFFFFFFF;
    private int ignoredValueAlt = 0xDFFFFFFF;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause. While it is set,
     * onDestroy and onUserLeaveHint leave playback running instead of sending the stop action.
     */
    private boolean retainingInstance = false;
    /**
     * Taken from the binder in audioConnection and cleared in onDestroy. Most callers check it for
     * null first, because clicks, menu items and broadcasts can arrive before the connection
     * completes.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * The list the adapter shows. It can be replaced by the service's own instance when the
     * service connects, or by the manager's playlist when a broadcast arrives, so a reference held
     * elsewhere may stop being the current one.
     */
    private Playlist playlist;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 for none. It is used at most once,
     * either when the service connects or in refreshList, and reset to -1 at that point.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 starts as soon as the service and the list are both ready. onCreate sets
     * it false, and both places that act on it clear it again.
     */
    private boolean refreshPending;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheApi pendingAction;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Records that the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu replays the request, and the flag is kept in the saved bundle so a
     * recreated activity shows the spinner again.
     */
    private boolean startProgressPending;
    /**
     * Decides whether the refresh menu item is kept; onCreateOptionsMenu removes the item when
     * this is false. onCreate sets it from playlistExpandable, and it is saved in the bundle.
     */
    private boolean needRefreshAction;
    private int toolbarColor;
    /**
     * Null until the menu is built, and null when the refresh item was removed; both animation
     * methods check it before changing its action view.
     */
    private MenuItem refreshMenuItem;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    // Toggles the current-time label on each tick
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio368175.this.timeCurrentView != null) {
                if (Audio368175.this.blinkVisible) {
                    Audio368175.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Audio368175.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after it has been applied, so consecutive ticks alternate.
                // Starting from false, the first tick hides the label, the second shows it again,
                // and so on.
                Audio368175.this.blinkVisible = !Audio368175.this.blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True when the resource arrays describe a playlist that the manager service has to load or
     * expand. It chooses between that path and building the list directly, and decides whether
     * onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private static boolean initialFlag = true;
    /**
     * Static, so every instance of this screen shares it; isParentReachable asks it whether the
     * "material" theme is available.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Display rotation captured in onCreate. onPause sends stop only when the current rotation
     * still matches it, so a pause that comes with a changed rotation leaves playback running.
     */
    private int initialRotationValue = -1;
    /**
     * Created once and then reused, so a new repeat-mode message replaces the text of the one
     * already on screen rather than stacking a second toast.
     */
    private Toast toast = null;
    int categoryId = -1;
    /**
     * With permissionItemIndex, holds a set-sound request while a dialog, a permission prompt or
     * the system settings screen is open. -1 means no request; every accept, deny and cancel path
     * resets both fields to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True while the track info dialog is up; the dialog's OK and cancel handlers clear it. It is
     * saved in the bundle so the dialog contents can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    private View infoView;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState captures it, onPrepareDialog
     * reapplies it, and showTrackInfo resets it to 0 for a new track.
     */
    int infoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, kept in the bundle and read by
     * onPrepareDialog, which hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running info task. The progress dialog's cancel handler and onDestroy cancel it;
     * showTrackInfo clears it once a result is delivered.
     */
    MetadataLoadTask pendingTask;
    /**
     * Track whose info is being fetched; onPrepareDialog for dialog 3 reads it to choose a task.
     * It is saved as a parcelable, and a restored value makes onCreate treat the launch as
     * restoring info.
     */
    AudioItem pendingItem;
    private CacheSyncTask cacheSyncTask;
    /**
     * Compared with a stream URL by differsFromLastBadPage; a live item whose URL equals it gets
     * empty metadata instead of a network fetch. It is kept in the bundle under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * On connect the activity and service settle on one playlist object: if the service already
     * holds the same playlist, its instance is adopted so both share one current index; if it
     * holds none or an empty one, the local playlist is pushed to it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef yields the AudioService; any
            // other binder type makes the cast throw ClassCastException.
            Audio368175.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio368175.this.serviceBound = true;
            if (Audio368175.this.playlist != null && Audio368175.this.audioService != null) {
                Playlist servicePlaylist = Audio368175.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Only a matching playlist is adopted; a service busy with a different
                    // non-empty playlist keeps it, and the local list stays as it is.
                    if (Audio368175.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio368175.this.playlist = servicePlaylist;
                        Audio368175.this.audioService.playerType = 1;
                        Audio368175.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio368175.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio368175.this.audioService.setPlaylist(Audio368175.this.playlist);
                    Audio368175.this.audioService.playerType = 1;
                    Audio368175.this.audioService.setAutoPlay(false);
                }
                // A pending auto-play track wins over refreshPending: it plays, both are cleared,
                // and the return skips the track-0 start. Example: autoPlayTrack 3 plays index 3
                // and is then reset to -1.
                if (Audio368175.this.autoPlayTrack >= 0) {
                    Audio368175.this.playTrackAt(Audio368175.this.autoPlayTrack);
                    Audio368175.this.autoPlayTrack = -1;
                    Audio368175.this.refreshPending = false;
                    return;
                }
                if (Audio368175.this.refreshPending) {
                    Audio368175.this.playTrackAt(0);
                    Audio368175.this.refreshPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio368175.this.serviceBound = false;
        }
    };

    /**
     * Once bound, the cache service is pointed at its data file and asked to load the cache file
     * for this screen; on disconnect any pending action is dropped along with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio368175.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio368175.this.cacheBound = true;
            Audio368175.this.cacheService.selectFile("audio_cache.dat");
            Audio368175.this.cacheService.requestLoad("Audio368175_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio368175.this.cacheBound = false;
            Audio368175.this.pendingAction = null;
        }
    };

    // Updates the seek bar and time label once per second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio368175.this.audioService != null) {
                if (Audio368175.this.seekBar != null) {
                    int position = Audio368175.this.audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when there is no position; the bar then
                    // receives -1 and the label shows "0:00" instead of a formatted time.
                    if (position != -1) {
                        Audio368175.this.seekBar.setProgress(position);
                        Audio368175.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Audio368175.this.seekBar.setProgress(position);
                        Audio368175.this.setTimeText("0:00");
                    }
                    // The runnable reposts itself every second only while the service is playing,
                    // so the loop ends by itself on pause or stop.
                    if (Audio368175.this.audioService.isPlaying()) {
                        Audio368175.this.seekBar.postDelayed(Audio368175.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text: the title, an optional bracket of album, artist and year joined by
     * commas, then the URL when the item has one, all wrapped in the listening_to string. Example:
     * title "Chime", album "Hits", artist "Band" and no year give "Chime (Hits, Band)". Without a
     * title only the URI is used, and a null item wraps an empty string.
     */
    private String describeItem(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) title += ", " + artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) title += year;
                    title += ")";
                }
                result = title;
                // hasUrl decides whether the URI is appended; it follows any non-empty text after
                // a single space.
                if (audioItem.hasUrl()) {
                    String url = audioItem.uri;
                    String prefix = result;
                    if (result.length() > 0) prefix = result + " ";
                    result = prefix + url;
                }
            } else {
                title = audioItem.uri;
                if (title != null && title.length() > 0) result = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Stores the request first so the rationale dialog and onRequestPermissionsResult can find it
     * later. With storage already granted it sets the sound at once and clears the request;
     * otherwise it asks for the permission, first through a confirm dialog when the platform says
     * a rationale is due.
     */
    private void checkPermissionThenSet(int requestCode, int itemIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionItemIndex = itemIndex;
        // Without the storage permission, it is requested first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The platform returns true here when the user has denied the permission before
            // without choosing not to be asked again; the confirm dialog then explains the request
            // before the prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Declining or any other button clears the pending action.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio368175.this.permissionRequestCode = -1;
                                Audio368175.this.permissionItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code, so the result reaches
                                // onRequestPermissionsResult as 1, 2 or 3 and is mapped to the
                                // same ringtone type there.
                                ActivityCompat.requestPermissions(Audio368175.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio368175.this.permissionRequestCode);
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio368175.this.permissionRequestCode = -1;
                        Audio368175.this.permissionItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to the ringtone types TYPE_RINGTONE, TYPE_NOTIFICATION
            // and TYPE_ALARM. The same mapping is used in onRequestPermissionsResult.
            switch (requestCode) {
                case 1:
                    setAsRingtoneOfType(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOfType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOfType(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.permissionRequestCode = -1;
            this.permissionItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist JSON file, passing a maximum age in
     * milliseconds. The outcome arrives as the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * that PlaylistManagerReceiver handles, the latter leading to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dalrinor.ringtonemotorola.Audio368175.PlaylistManager.action.LOAD", null, this, Audio368175_PlaylistManager.class);
        intent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.FILENAME", "Audio368175_playlist.json");
        intent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Can be called from any thread: the work is posted to handler, which was created with the
     * activity on its thread, so dialogs and fields change there. The pending task and item are
     * cleared first, so a later cancel of the progress dialog finds nothing to cancel.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog before the result dialog opens.
                    removeDialog(3);
                    String shoutcastText;
                    // An identity comparison with the shared empty instance; null or empty
                    // metadata gives a bare title and no stream section.
                    if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String description = streamMetadata.getDescription();
                        // With a description, the title becomes the item title, two line
                        // separators, then the description.
                        if (description.length() <= 0) {
                            trackInfoTitle = audioItem.title;
                        } else {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + description;
                        }
                        // online 0 reads as offline and any other value as online. The stream
                        // section lists status, current and max listeners, peak listeners, max
                        // listeners and bitrate, one per line.
                        int statusId = streamMetadata.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online;
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(getString(statusId));
                        stringBuilder.append(lineSeparator);
                        stringBuilder.append(getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.maxListeners));
                        stringBuilder.append(lineSeparator);
                        stringBuilder.append(getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners));
                        stringBuilder.append(lineSeparator);
                        stringBuilder.append(getString(R.string.metadata_max_listeners, streamMetadata.maxListeners));
                        stringBuilder.append(lineSeparator);
                        stringBuilder.append(getString(R.string.metadata_bitrate, streamMetadata.bitrate));
                        shoutcastText = stringBuilder.toString();
                    } else {
                        Audio368175.this.trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }
                    Audio368175.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared, so onPrepareDialog hides those three
                    // sections for this result.
                    Audio368175.this.trackInfoArtist = "";
                    Audio368175.this.trackInfoAlbum = "";
                    Audio368175.this.trackInfoYear = "";
                    Audio368175.this.trackInfoDescription = audioItem.description;
                    Audio368175.this.infoScrollY = 0;
                    Audio368175.this.showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies the trackInfo fields
                    // into the dialog's view.
                    showDialog(2);
                    Audio368175.this.differsFromLastBadPage(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist, then stores its enum name under
     * "REPEAT_MODE", which getRepeatMode reads back with valueOf; commit writes synchronously. A
     * null or empty message skips the toast: the options menu passes null, while the repeat button
     * passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.dalrinor.ringtonemotorola.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (this.toast == null) this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * One click listener handles both OK and Cancel, so callers branch on the button constant;
     * dismissing by back or an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Resolves the file name through the cache service's path; false when the cache service is not
     * bound or the name is null or empty.
     */
    private boolean cachedFileExists(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCachePath(path)).exists();
    }

    /**
     * A null URL returns false, so a live item without a URI goes straight to empty metadata in
     * onPrepareDialog.
     */
    private boolean differsFromLastBadPage(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Keeps the request and asks the user to grant write-settings access. OK opens the system
     * screen for this package with request code 50, and onActivityResult resumes the chain from
     * there; Cancel or dismissal clears the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionItemIndex = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio368175.this.permissionRequestCode = -1;
                        Audio368175.this.permissionItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dalrinor.ringtonemotorola"));
                        startActivityForResult(intent, 50);
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio368175.this.permissionRequestCode = -1;
                Audio368175.this.permissionItemIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the track it is on.
     * When the service's playlist differs from the local one but is the same playlist as the new
     * one, the current index is carried over: the service's own index if it still points at the
     * playing item, else that item's position in the new list, matched first by item and then by
     * URI.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.clearCache runs before any of the comparisons below.
                Playlist.clearCache();
                if (!servicePlaylist.matches(this.playlist)) {
                    // The service is left untouched when it plays an unrelated playlist; nothing
                    // is pushed to it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the playing item sat at index 5 in the old list and is at 4
                            // in the new one; indexOf returns 4 and the new list's current index
                            // becomes 4. If neither lookup finds it, index stays -1 and
                            // isValidIndex skips the update.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The list position is copied from the service whenever the service held a
                // playlist, whether or not the index was carried over.
                newPlaylist.listIndex = this.audioService.getListIndex();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }

    /**
     * The view is looked up lazily and cached; onStop and playTrackAt drop the cache so the next
     * call finds the view again. The text is also kept in statusText for the saved bundle.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (this.trackTitleView != null) this.trackTitleView.setText(text);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Moves the playlist cursor first, so the list shows the choice even if nothing plays.
     * Playback starts only when the adapter has an item at that position and the service is bound;
     * the play action goes through startService so the service keeps running apart from the
     * binding. recyclerView must already be set by onCreate.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) this.playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dalrinor.ringtonemotorola.extra.TRACK_INDEX", position);
            this.startService(intent);
            this.trackTitleView = null;
            // A service started here but not yet bound is bound too, and serviceStartRequested
            // marks the bind for release in onStop.
            if (!this.serviceBound) {
                this.serviceStartRequested = true;
                this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, item not a live
     * stream, and telephony for the ringtone type; the first failure shows a long toast. When all
     * pass, SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsRingtoneOfType(int itemIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(itemIndex)) {
                    audioItem = this.playlist.getItem(itemIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalrinor.ringtonemotorola.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dalrinor.ringtonemotorola.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.dalrinor.ringtonemotorola.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the RingtoneManager types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any
     * other value throws.
     */
    private String getTypeLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return this.getString(labelId);
    }

    /**
     * Lower-cases the type name, so the result is "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. The base
     * playlist, with folder, manual source, current modes and this class name as id, is handed
     * over through the static setCurrentPlaylist rather than the intent; the intent carries the
     * four resource ids, the file name and a request to save after expanding. The spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalrinor.ringtonemotorola.Audio368175.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio368175_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Audio368175/playlist_835200_495624_368175";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.playlistId = this.getClass().getName();
        Audio368175_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.FILES_RES_ID", R.array.Audio368175_track_files);
        intent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio368175_track_titles);
        intent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio368175_track_descriptions);
        intent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio368175_track_types);
        intent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.FILENAME", "Audio368175_playlist.json");
        intent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, keeping the same
     * adapter instance. It scrolls to the position saved by saveListPosition, then starts
     * auto-play or track 0 when pending and the service is bound. Without a service the pending
     * flags stay set for audioConnection to act on.
     */
    private void refreshList() {
        if (this.recyclerView == null) return;
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio368175));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(this.playlist);
        }
        // getPreferences(0) is this activity's private preferences file; "listIndex" defaults to
        // 0, the top of the list.
        SharedPreferences sharedPreferences = this.getPreferences(0);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) this.layoutManager.scrollToPosition(listIndex);
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||. This plays when the service is stopped, or when it is
                // paused on a different playlist. Example: if the service is paused on this same
                // playlist, the auto-play track is dropped without playing.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) this.playTrackAt(this.autoPlayTrack);
                this.autoPlayTrack = -1;
            } else {
                if (!this.refreshPending) return;
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) this.playTrackAt(0);
            }
            this.refreshPending = false;
        }
    }

    /**
     * Reads the mode stored by setRepeatMode, defaulting to OFF. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant. The fallbacks
     * to playlist, service and OFF apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.dalrinor.ringtonemotorola.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Returns SEQUENTIAL in every case, since the local starts out non-null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row so refreshList can scroll back to it. When no row is fully
     * visible the layout manager returns -1, which is stored as 0.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) position = 0;
            SharedPreferences sharedPreferences = this.getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    private void setTimeText(String text) {
        if (this.timeCurrentView == null) this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        if (this.timeCurrentView != null) this.timeCurrentView.setText(text);
    }

    /**
     * True when the service holds the same playlist as this screen, whether it is playing, paused
     * or stopped. Prev, next and AudioServiceReceiver use it to decide whether the service or only
     * the local playlist is addressed.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Write-settings access is a runtime grant only from API 23; earlier versions always report
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
        return true;
    }

    /**
     * PHONE_TYPE_NONE means the device has no telephony radio. A missing TelephonyManager is treated
     * as having one.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) return true;
        return false;
    }

    /**
     * Puts the progress layout in place of the refresh icon. If the menu is not built yet,
     * startProgressPending remembers the request and onCreateOptionsMenu applies it later.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else pending = true;
        this.startProgressPending = pending;
    }

    /**
     * Restores the icon and clears any pending request, so a later menu build does not show the
     * spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        this.startProgressPending = false;
    }

    /**
     * As in expandPlaylist, the playlist reaches the manager through the static
     * setCurrentPlaylist; the intent only names the SAVE action and the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalrinor.ringtonemotorola.Audio368175.PlaylistManager.action.SAVE", null, this, Audio368175_PlaylistManager.class);
        intent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.FILENAME", "Audio368175_playlist.json");
        Audio368175_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the -1 RecyclerView uses for no position, are ignored.
        if (position < 0) return;
        this.playTrackAt(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Adds one entry per enabled action, with the group id naming the action and the item id
     * carrying the playlist position; onContextItemSelected depends on that pairing. The ringtone
     * entry also needs telephony, and the track info entry in group 6 is always added.
     */
    @Override
    public final void onItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
            } else contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio368175_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation is offered only when themeHelper reports the "material" theme for this
        // activity.
        return themeHelper.isThemeAvailable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
        // result code is ignored and access is checked again; if granted and a request is still
        // pending, the chain moves on to the storage step. Example: code 2 and item 7 pending lead
        // to checkPermissionThenSet(2, 7) and a notification sound.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionItemIndex != -1) {
                    this.checkPermissionThenSet(this.permissionRequestCode, this.permissionItemIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons reach the service as started-service intents. Play pushes the local
     * playlist and starts at its current index, or at 0 without a playlist. Play, pause and stop
     * do nothing while the service is not bound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.dalrinor.ringtonemotorola.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalrinor.ringtonemotorola.extra.PLAYER_TYPE", 1);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
                return;
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
                return;
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
                return;
            } else if (viewId == R.id.prev) {
                // When the service has this playlist, prev and next go to it; otherwise only the
                // local cursor moves and the list is redrawn, with no playback.
                if (this.isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (viewId == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = this.getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    this.getString(R.string.audio_shuffle_is_on);
                    return;
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    this.getString(R.string.audio_shuffle_is_off);
                    return;
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each press moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS to
                // OFF, with a toast naming the new mode.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, this.getString(R.string.repeat_is_off));
                        return;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, this.getString(R.string.repeating_all_songs));
                        return;
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, this.getString(R.string.repeating_current_song));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * For groups 1 to 4 the menu item id is the playlist position, as set in onItemContextMenu.
     * An id of -1 carries no position and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Set-sound groups 1 to 3 first ensure write-settings access, then storage,
                    // using the group number as the request code.
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.checkPermissionThenSet(1, itemId);
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    return true;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.checkPermissionThenSet(2, itemId);
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    return true;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.checkPermissionThenSet(3, itemId);
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    return true;
                case 4:
                    if (this.shareMenuEnabled) {
                        // Shares the item's description text; when that is empty, the category
                        // name fills the listening_to string instead.
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String description = this.describeItem(audioItem);
                                String shareText = description.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getCategoryName(this, this.categoryId)) : description;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    return true;
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Deletes the cached file through the bound cache service, or sends it
                            // a DELETE intent with the item's URI when not bound.
                            if (this.cacheService != null) {
                                this.cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.dalrinor.ringtonemotorola.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dalrinor.ringtonemotorola.extra.FROM_URI", audioItem.uri);
                                this.startService(deleteIntent);
                            }
                            return true;
                        }
                    }
                    return true;
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Stores the item and opens the progress dialog; onPrepareDialog for
                            // dialog 3 picks and starts the matching info task.
                            audioItem.source.isLive();
                            this.pendingItem = audioItem;
                            this.showDialog(3);
                        }
                        return true;
                    }
                    return true;
                case 17: {
                    // Stop and pause act only when the item is the current track of the playlist
                    // the service holds; otherwise the menu choice is consumed silently.
                    if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId)) {
                        return true;
                    }
                    this.audioService.playerType = 1;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return true;
                }
                case 16: {
                    if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId)) {
                        return true;
                    }
                    this.audioService.playerType = 1;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return true;
                }
                case 18: {
                    if (this.audioService == null || this.playlist == null) {
                        return true;
                    }
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    boolean isCurrent = this.playlist.isCurrentIndex(itemId);
                    boolean changed = false;
                    // Resets progress: for the current track, the service's playback is reset
                    // along with the cached progress; for any other track only the cached progress
                    // goes to 0, which needs the bound cache service. The list redraws only when
                    // something changed.
                    if (samePlaylist && isCurrent) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPlayback();
                        if (this.cacheService != null) {
                            String url = this.playlist.getTrackUri(itemId);
                            this.cacheService.setProgress(url, 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        String url = this.playlist.getTrackUri(itemId);
                        this.cacheService.setProgress(url, 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter == null) return true;
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                    return true;
                }
                case 14:
                case 15:
                    // Plays the chosen position, then breaks out to the analytics calls after the
                    // switch.
                    this.playTrackAt(itemId);
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        // Download-then-play, only for downloadable items that are not live. A
                        // PLAY PendingIntent carries the track index, player type, playlist id,
                        // manager prefix, title and a nested PendingIntent that reloads the
                        // playlist, and is passed to the cache service as the autoplay intent.
                        // Each PendingIntent gets its own code from IdGenerator.next(), since the
                        // request code is part of PendingIntent identity.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.dalrinor.ringtonemotorola.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dalrinor.ringtonemotorola.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.dalrinor.ringtonemotorola.extra.PLAYER_TYPE", 1);
                            if (playlist != null) playIntent.putExtra("com.dalrinor.ringtonemotorola.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("com.dalrinor.ringtonemotorola.extra.PLAYLIST_MANAGER_PREFIX", Audio368175_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) playIntent.putExtra("com.dalrinor.ringtonemotorola.extra.TITLE", title);
                            Intent loadIntent = Audio368175_PlaylistManager.createLoadIntent(this, "Audio368175_playlist.json");
                            playIntent.putExtra("com.dalrinor.ringtonemotorola.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                    break;
                                }
                                Intent downloadIntent = new Intent("com.dalrinor.ringtonemotorola.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalrinor.ringtonemotorola.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalrinor.ringtonemotorola.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalrinor.ringtonemotorola.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                                break;
                            }
                            // A null PendingIntent leaves nothing to hand over, so a toast reports
                            // the failure.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        // A plain download without auto-play, under the same downloadable and
                        // not-live conditions.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.dalrinor.ringtonemotorola.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalrinor.ringtonemotorola.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalrinor.ringtonemotorola.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                    return true;
                case 13:
                    // Cancelling needs the bound cache service; this case has no intent fallback.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Only cases that break out of the switch reach these calls: 14, 15, and 11 once the
            // download has been started.
            getEventName();
            this.getActivityTitleForAnalytics();
            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Order matters: views and the layout manager are set up before any refreshList call, the
     * bundle is read before the load path is chosen, and the auto-play index is read before a
     * directly built playlist triggers refreshList.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio368175_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Content changes do not alter the RecyclerView's own size, so adapter updates skip
        // relaying out the view itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.categoryId == -1) this.categoryId = AppUtils.getCategoryId(this);
        boolean restoringInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            restoringInfo = this.showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            // A pending info fetch counts as restoring info even when the dialog itself was not
            // showing.
            if (this.pendingItem != null) restoringInfo = true;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) this.setStatusText(this.statusText);
            this.startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.refreshPending = false;
        // With the manager idle, an expandable playlist is loaded through it and a plain one is
        // built at once from the four resource arrays. With the manager busy, the result will come
        // by broadcast, so only the flags are set and the spinner is shown if it is expanding.
        if (!Audio368175_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio368175_track_types, R.array.Audio368175_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 milliseconds is 24 hours; while track info is showing or being restored
                // the age passed is 0.
                long maxAge = !this.showingTrackInfo && !restoringInfo ? 86400000L : 0L;
                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Audio368175/playlist_835200_495624_368175";
                playlistExpander = playlistExpander.withTracks(this, R.array.Audio368175_track_files, R.array.Audio368175_track_titles, R.array.Audio368175_track_descriptions, R.array.Audio368175_track_types);
                playlistExpander.source = Playlist.PlaylistSource.MANUAL;
                playlistExpander.shuffleMode = this.getShuffleMode();
                playlistExpander.repeatMode = this.getRepeatMode();
                playlistExpander.playlistId = this.getClass().getName();
                this.playlist = playlistExpander.build();
                this.refreshList();
            }
        } else {
            // After recreation the flags restored from the bundle are kept as they are.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio368175_track_types, R.array.Audio368175_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio368175_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.initialRotationValue = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in infoView so onPrepareDialog and onSaveInstanceState
                // can reach its children. Both OK and cancel clear showingTrackInfo.
                this.infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio368175.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio368175.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running task and removes the dialog so the next
                        // request builds a fresh one; with no task the dialog simply closes.
                        if (Audio368175.this.pendingTask != null) {
                            Audio368175.this.pendingTask.cancel(true);
                            Audio368175.this.pendingTask = null;
                            Audio368175.this.pendingItem = null;
                            Audio368175.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // With sharing enabled, the share item is always shown in the action bar with its icon.
        if (!this.shareActionEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        // Keeps the refresh item only for manager-backed playlists and applies a spinner requested
        // before the menu existed.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Unless retainingInstance is set, as it is during a configuration change, playback is
        // stopped before the activity goes. Any info task is cancelled and the service reference
        // dropped.
        if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(intent);
        }
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result;
        switch (menuItem.getItemId()) {
            // Scrolls the current track to the top of the list; a current index of -1 means no
            // track and shows a toast.
            case R.id.goto_current_track:
                if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    this.layoutManager.scrollToPositionWithOffset(this.playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before expanding, so refreshList can return to it when
                // the expanded list arrives.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    // Menu choices pass a null message, so unlike the repeat button they show no
                    // toast.
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.share: {
                String shareText = "";
                // Prefers the service's now-playing text, skipped when empty or equal to no_track,
                // followed by the current item's URL. Without a now-playing entry it describes the
                // playlist's current item; when both give nothing, the category name fills the
                // listening_to string.
                if (this.audioService != null && this.audioService.hasNowPlaying()) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (shareText.length() > 0) shareText = shareText + " ";
                        shareText = shareText + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeItem(this.playlist.getCurrentItem());
                }
                String text = shareText.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getCategoryName(this, this.categoryId)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                // Both shuffle choices return false, so the item goes to the superclass.
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                result = false;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }
        // Items not handled here go to the superclass, whose answer is returned.
        if (!result) {
            if (super.onOptionsItemSelected(menuItem)) return true;
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops playback unless the rotation changed since onCreate. The list
        // position is saved every time, and retainingInstance is reset so only a retain that
        // follows this pause counts.
        if (this.audioService != null && this.audioService.isPlaying()) {
            Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (this.initialRotationValue == rotation) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
        }
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fills five sections, artist, album, year, stream and description: each is shown
                // with its heading and divider when its text is non-empty, and set to GONE
                // otherwise so it takes no space. An empty title falls back to track_has_no_title.
                if (this.showingTrackInfo && this.infoView != null) {
                    String title;
                    TextView titleTextView = (TextView) this.infoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) title = this.getString(R.string.track_has_no_title);
                        else title = this.trackInfoTitle;
                        titleTextView.setText(title);
                    }
                    View headingView = this.infoView.findViewById(R.id.artist_heading);
                    View lineView = this.infoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) this.infoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headingView = this.infoView.findViewById(R.id.album_heading);
                    lineView = this.infoView.findViewById(R.id.album_line);
                    textView = (TextView) this.infoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headingView = this.infoView.findViewById(R.id.year_heading);
                    lineView = this.infoView.findViewById(R.id.year_line);
                    textView = (TextView) this.infoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headingView = this.infoView.findViewById(R.id.shoutcast_heading);
                    lineView = this.infoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.infoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headingView = this.infoView.findViewById(R.id.description_heading);
                    lineView = this.infoView.findViewById(R.id.description_line);
                    textView = (TextView) this.infoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) this.infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new description text has
                                // been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio368175.this.infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                return;
            case 3:
                // Chooses the info source: live streams fetch stream metadata unless their URL
                // equals lastBadHtml, assets are read through an asset file descriptor, and
                // anything else is read by URI. Each started task receives a callback bound to
                // this activity and the item, and is stored in pendingTask; with no pending item
                // an error toast is posted.
                final AudioItem audioItem = this.pendingItem;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        if (this.differsFromLastBadPage(audioItem.uri)) {
                            this.pendingItem = audioItem;
                            ItemCallbacks streamTask = new ItemCallbacks(new Audio368175MetadataListener(this, audioItem));
                            this.pendingTask = streamTask;
                            streamTask.execute(audioItem.uri);
                            return;
                        }
                        this.showTrackInfo(audioItem, StreamMetadata.empty());
                        return;
                    }
                    this.pendingItem = audioItem;
                    InfoCallback audioInfoCallback = new Audio368175InfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(audioInfoCallback);
                        this.pendingTask = assetInfoTask;
                        try {
                            String url = audioItem.uri;
                            String folder = this.playlist.folder;
                            // Assets sit under the playlist folder when one is set. Example:
                            // folder "Audio368175/playlist_835200_495624_368175" and URI "a.mp3"
                            // give "Audio368175/playlist_835200_495624_368175/a.mp3"; a null or
                            // empty folder leaves "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetInfoTask.execute(this.getAssets().openFd(assetPath));
                            return;
                        } catch (IOException ioException) {
                            ioException.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio368175FallbackTask(this, audioItem));
                            }
                            return;
                        }
                    }
                    LocalInfoTask localInfoTask = new LocalInfoTask(audioInfoCallback);
                    this.pendingTask = localInfoTask;
                    localInfoTask.execute(audioItem.uri);
                    return;
                }
                if (this.handler != null) {
                    this.handler.post(new Audio368175ErrorToast(this));
                }
                return;
            default:
                return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu item for the stored repeat mode; OFF and any other value check
        // repeat_mode_off.
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(checkedId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 map to the ringtone types as in checkPermissionThenSet. grantResults can be
        // empty when the request is interrupted, which counts as denied. The pending fields are cleared for every
        // request code.
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 1:
                // The callback carries only the request code, so the item comes from
                // permissionItemIndex stored before the prompt.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOfType(this.permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOfType(this.permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOfType(this.permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the background, a manager-backed playlist is refreshed by the last manager
        // status: EXPANDED expands again from the resources, SAVED reloads the file with a 24-hour
        // maximum age, and other statuses do nothing.
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus playlistStatus = Audio368175_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) this.expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED) this.loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs on a configuration change before onDestroy; the flag keeps onDestroy from stopping
        // playback.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // no TrackInfoScrollY is written and onCreate restores 0.
        if (this.showingTrackInfo && this.infoView != null) {
            View view = this.infoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.infoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds to SoundboardService, which audioConnection treats as an AudioService. The check
        // skips this when a bind has already been requested and not yet released by onStop.
        if (!this.serviceBound && !this.serviceStartRequested) {
            this.serviceStartRequested = true;
            Intent intent = new Intent("com.dalrinor.ringtonemotorola.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.dalrinor.ringtonemotorola.extra.PLAYER_TYPE", 1);
            this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // it, so registrations stay paired across start and stop.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalrinor.ringtonemotorola.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalrinor.ringtonemotorola.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalrinor.ringtonemotorola.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalrinor.ringtonemotorola.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalrinor.ringtonemotorola.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalrinor.ringtonemotorola.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalrinor.ringtonemotorola.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalrinor.ringtonemotorola.Audio368175.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalrinor.ringtonemotorola.Audio368175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalrinor.ringtonemotorola.Audio368175.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalrinor.ringtonemotorola.Audio368175.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalrinor.ringtonemotorola.Audio368175.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop only when it comes from the manager. isSavingOrExpanding prevents
        // queuing a save while a load or expand is still running.
        if (this.playlistExpandable && !Audio368175_PlaylistManager.isSavingOrExpanding(this)) this.savePlaylist();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds a requested or completed connection, and resets both flags so the next onStart
        // binds again.
        if (this.serviceBound || this.serviceStartRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Views are dropped since the next onStart and the lazy lookups find them again; the
        // blinker and spinner are stopped as well.
        this.trackTitleView = null;
        this.seekBar = null;
        this.blinker.stop();
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 counts as no color and leaves toolbarColor unchanged.
        if (color != -1) this.toolbarColor = color;
    }

    @Override
    protected void onUserLeaveHint() {
        // Runs when the user leaves by choice, for example with Home; playback stops unless an
        // instance is being retained.
        if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(intent);
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Receives the SetRingtoneService result broadcasts; neither the success nor the error action
     * changes any state here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalrinor.ringtonemotorola.SetRingtoneService.RINGTONE_SET".equals(action)) return;
            if ("com.dalrinor.ringtonemotorola.SetRingtoneService.ERROR".equals(action)) return;
        }
    }

    /**
     * Turns the manager's broadcasts into state: a loaded or expanded playlist becomes the shown
     * one with the stored repeat and shuffle modes, then is synced to the service and the list; a
     * load that finds nothing starts an expand; an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist playlist;
            String action = intent.getAction();
            boolean pushToService = false;
            if ("com.dalrinor.ringtonemotorola.Audio368175.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced, so it compares the service with the
                // previous local list; a service with no playlist always receives the new one.
                pushToService = Audio368175.this.audioService != null && (Audio368175.this.audioService.getPlaylist() == null || Audio368175.this.audioService.getPlaylist().isSamePlaylist(Audio368175.this.playlist));
                repeatMode = Audio368175.this.getRepeatMode();
                shuffleMode = Audio368175.this.getShuffleMode();
                playlist = Audio368175_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio368175.this.playlist = playlist;
                    Audio368175.this.playlist.repeatMode = repeatMode;
                    Audio368175.this.playlist.shuffleMode = shuffleMode;
                    Audio368175.this.syncServicePlaylist(Audio368175.this.playlist);
                    Audio368175.this.refreshList();
                    // A loaded playlist is saved straight back; an expanded one is not saved here,
                    // and the expand request carries SAVE_AFTER_EXPANDING.
                    Audio368175.this.savePlaylist();
                    if (pushToService) {
                        Audio368175.this.audioService.setPlaylist(Audio368175.this.playlist);
                        Audio368175.this.audioService.playerType = 1;
                    }
                }
            } else if ("com.dalrinor.ringtonemotorola.Audio368175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio368175.this.expandPlaylist();
            } else if ("com.dalrinor.ringtonemotorola.Audio368175.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                pushToService = Audio368175.this.audioService != null && (Audio368175.this.audioService.getPlaylist() == null || Audio368175.this.audioService.getPlaylist().isSamePlaylist(Audio368175.this.playlist));
                repeatMode = Audio368175.this.getRepeatMode();
                shuffleMode = Audio368175.this.getShuffleMode();
                playlist = Audio368175_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio368175.this.playlist = playlist;
                    Audio368175.this.playlist.repeatMode = repeatMode;
                    Audio368175.this.playlist.shuffleMode = shuffleMode;
                    Audio368175.this.syncServicePlaylist(Audio368175.this.playlist);
                    Audio368175.this.refreshList();
                    if (pushToService) {
                        Audio368175.this.audioService.setPlaylist(Audio368175.this.playlist);
                        Audio368175.this.audioService.playerType = 1;
                    }
                }
                Audio368175.this.stopRefreshAnimation();
            } else if ("com.dalrinor.ringtonemotorola.Audio368175.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalrinor.ringtonemotorola.Audio368175.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.STATUS");
                if (status == null) return;
                // valueOf throws for a status name that is not a PlaylistStatus constant; only
                // ERROR_EXPANDING leads to a change.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        Audio368175.this.stopRefreshAnimation();
                        break;
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    default:
                        break;
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the playback UI from service broadcasts; every broadcast is ignored while the
     * service holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio368175.this.isCurrentPlaylistPlaying()) return;
            if ("com.dalrinor.ringtonemotorola.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalrinor.ringtonemotorola.extra.STATE");
                intent.getIntExtra("com.dalrinor.ringtonemotorola.extra.PLAYER_TYPE", 0);
                // The time blinks while paused and stays shown otherwise.
                if ("PAUSED".equals(state)) Audio368175.this.blinker.start();
                else {
                    Audio368175.this.blinker.stop();
                    if (Audio368175.this.timeCurrentView != null) Audio368175.this.timeCurrentView.setVisibility(View.VISIBLE);
                }
                // The whole list redraws so the row states follow the new playback state.
                RecyclerView.Adapter adapter = Audio368175.this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            if ("com.dalrinor.ringtonemotorola.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio368175.this.seekBar != null) {
                    int position = intent.getIntExtra("com.dalrinor.ringtonemotorola.extra.SEEK_POSITION", 0);
                    // The max is taken from the service's duration on every update, so a new
                    // track's length is picked up. audioService is non-null here because
                    // isCurrentPlaylistPlaying has passed.
                    Audio368175.this.seekBar.setMax(Audio368175.this.audioService.getDuration());
                    Audio368175.this.seekBar.setProgress(position);
                    Audio368175.this.setTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.dalrinor.ringtonemotorola.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if ("com.dalrinor.ringtonemotorola.broadcast.TRACK_CHANGED".equals(action)) return;
            if ("com.dalrinor.ringtonemotorola.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalrinor.ringtonemotorola.extra.ERROR_MESSAGE");
                // A service error message replaces the track title text and is kept for the saved
                // bundle.
                if (errorMessage != null) Audio368175.this.setStatusText(errorMessage);
            }
        }
    }

    /**
     * Reconciles the cache service's entries for every playlist track with the files on disk and,
     * when the audio service is bound, with what it is playing. It reads activity fields from a
     * background thread; activity must be assigned before execute, since doInBackground uses it
     * without a check. The result reports whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio368175 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                boolean keepCached = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, the comparison item is
                    // AudioItem.empty(), and the samePlaylist checks below keep every item from
                    // being treated as current.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // A completed entry whose file is gone, or with caching
                                    // disabled, is marked not completed. An entry with status
                                    // DOWNLOADED but no completion flag becomes completed when its
                                    // file exists and caching is on, or else drops back to NONE.
                                    if (!(keepCached && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setCompleted(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (keepCached && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setCompleted(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // With auto-download on, queued items start downloading if
                                // downloadable and not live. Entries still marked PLAYING or
                                // STREAMING for a track that is not the service's current one are
                                // set to STOPPED.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        this.activity.cacheService.startDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; when stopped it is left as is
                            // and the loop moves on.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheStatus status;
                                AudioCacheService audioCacheService;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        audioCacheService = this.activity.cacheService;
                                        status = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        audioCacheService = this.activity.cacheService;
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService = this.activity.cacheService;
                                    status = CacheItem.CacheStatus.PAUSED;
                                }
                                audioCacheService.setStatus(url, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only file presence is reconciled; playback states
                    // are left alone.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (keepCached && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setCompleted(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setCompleted(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list redraws only when the task ran to the end and changed at least one entry.
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
