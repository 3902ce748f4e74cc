/*
 * Runs one MediaPlayer for the held playlist's current track and reports every change to the
 * screens through local broadcasts. Start intents reach onStartCommand, which routes them to play,
 * pause, stop, or the playlist's previous and advance. playTrack then builds a fresh player, and
 * prepareAsync hands control to onPrepared, onCompletion or onError. The state field decides which
 * player calls are made, and positionUpdater loops on the main looper only while PLAYING. A play
 * request for a playlist the service does not hold is parked in pendingPlaylistId. The static
 * onPlaylistLoaded later finds the service in the shared runningServices list and resumes that
 * request on the main thread.
 */
package com.dalrinor.ringtonemotorola;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the tracks of its playlist with a MediaPlayer: assets from the playlist's folder, files and
 * web addresses by their path. Started with the PLAY, PAUSE, STOP, PREV and NEXT actions; bound
 * through a ServiceBinder. Tells the screens what it does with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Private; other classes get these through getPlayAction and the other getters to build start
     * intents for onStartCommand.
     */
    private static final String ACTION_PLAY = "com.dalrinor.ringtonemotorola.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.dalrinor.ringtonemotorola.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.dalrinor.ringtonemotorola.audio.action.STOP";
    private static final String ACTION_PREV = "com.dalrinor.ringtonemotorola.audio.action.PREV";
    private static final String ACTION_NEXT = "com.dalrinor.ringtonemotorola.audio.action.NEXT";

    /**
     * Every one of these is sent by broadcast(), which adds CATEGORY_DEFAULT, so a receiver's
     * IntentFilter must list that category as well as the action to match.
     */
    public static final String BROADCAST_STATE_CHANGED = "com.dalrinor.ringtonemotorola.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.dalrinor.ringtonemotorola.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.dalrinor.ringtonemotorola.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dalrinor.ringtonemotorola.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_ERROR = "com.dalrinor.ringtonemotorola.broadcast.ERROR";

    /**
     * STATE carries State.name(), SEEK_POSITION a position in ms, TRACK_INDEX a playlist index,
     * and PLAYLIST_LOAD_INTENT a PendingIntent that play sends to have a playlist loaded.
     */
    public static final String EXTRA_STATE = "com.dalrinor.ringtonemotorola.extra.STATE";
    public static final String EXTRA_PLAYER_TYPE = "com.dalrinor.ringtonemotorola.extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_POSITION = "com.dalrinor.ringtonemotorola.extra.SEEK_POSITION";
    public static final String EXTRA_TRACK_INDEX = "com.dalrinor.ringtonemotorola.extra.TRACK_INDEX";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.dalrinor.ringtonemotorola.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.dalrinor.ringtonemotorola.extra.ERROR_MESSAGE";
    public static final String EXTRA_PLAYLIST_ID = "com.dalrinor.ringtonemotorola.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = "com.dalrinor.ringtonemotorola.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.dalrinor.ringtonemotorola.extra.PLAYLIST_LOAD_INTENT";

    /**
     * What the player is doing; sent as the STATE extra.
     */
    public enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    /**
     * The running services, told by the playlist managers about the playlists they load.
     */
    private static final List<AudioService> runningServices = new ArrayList<AudioService>();

    /**
     * Set by the screens; sent with each state change.
     */
    public int playerType;

    /**
     * Replaced by setPlaylist or by onPlaylistLoaded; every playback path checks it for null
     * first.
     */
    private Playlist playlist;
    /**
     * Null before the first track and after releasePlayer; only touched while state is PREPARING,
     * PLAYING or PAUSED.
     */
    private MediaPlayer player;
    /**
     * Only setState writes it after this initialiser, so every change is broadcast to the screens.
     */
    private State state = State.STOPPED;
    /**
     * Kept after stop and fail; playIndex compares against it only while state is not STOPPED.
     */
    private AudioItem currentItem;
    private String nowPlayingText;
    /**
     * Read only by onCompletion, and only matters when the repeat mode is OFF.
     */
    private boolean autoPlay = true;

    /**
     * A play request for a playlist this service does not hold waits here until its manager has
     * loaded it.
     */
    private String pendingPlaylistId;
    /**
     * -1 asks for the loaded playlist's current track, as in playIndex.
     */
    private int pendingTrackIndex = -1;

    /**
     * Both fields are set in onCreate; broadcasting and position updates assume onCreate has run.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * Broadcasts the position once a second while playing.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself only while PLAYING, so pause, stop or fail end the loop at the next
            // tick even without removeCallbacks.
            if (state == State.PLAYING) {
                broadcastPosition(getCurrentPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler uses the main looper, so the position loop and its removal in releasePlayer
        // run on one thread.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered so that the static onPlaylistLoaded can reach this service's pending request;
        // onDestroy removes it again.
        synchronized (runningServices) {
            runningServices.add(this);
        }
    }

    @Override
    public void onDestroy() {
        synchronized (runningServices) {
            runningServices.remove(this);
        }
        // Releases the player and cancels pending position ticks before the service goes away.
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind intent may update playerType; without the extra the current value stays.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // previous() returns -1 only for an empty list; otherwise it has already made the new
            // index current, so getCurrentIndex reads it back.
            if (playlist != null && playlist.previous() != -1) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL makes ONE_TRACK move on too; -1 means the end of the list with repeat OFF,
            // and then the current track simply continues.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL) != -1) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // start intent arrives.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Play the track at TRACK_INDEX (the playlist's current track without one). The paused
     * current track resumes, and the current track that is playing or preparing goes on. With a
     * PLAYLIST_ID this service does not hold, the PLAYLIST_LOAD_INTENT is sent and the track plays
     * once the playlist's manager has loaded it (see onPlaylistLoaded).
     */
    private void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // The request is deferred only when PLAYLIST_ID is present and differs from the held
        // playlist's id; without an id, or with the same id, it plays at once.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                // Broadcasts the title while the playlist is still loading.
                setNowPlayingText(title);
            }
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    // Asks the manager to load the playlist; if the PendingIntent was cancelled,
                    // the pending id is cleared so a later load of that id starts nothing.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            }
            // Without a load intent the request still waits for some manager to call
            // onPlaylistLoaded with that id.
            return;
        }
        playIndex(index);
    }

    /**
     * @param index the track to play, -1 for the playlist's current track
     */
    private void playIndex(int index) {
        // With no playlist there is nothing to play, and the request is dropped.
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // -1 falls back to the current track, or to the first when none is current; e.g.
            // listIndex -1 on a five-track list gives 0.
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
        }
        // When AudioItem.isSame matches the loaded track, PAUSED resumes the existing player
        // without preparing again, and PLAYING or PREPARING is left as it is.
        if (state != State.STOPPED && AudioItem.isSame(playlist.getItem(index), currentItem)) {
            if (state == State.PAUSED) {
                player.start();
                setState(State.PLAYING);
                startPositionUpdates();
            }
            return;
        }
        // Every other case, including STOPPED on the same track, rebuilds the player and starts
        // from the beginning.
        playTrack(index);
    }

    /**
     * Load the track at index into a new player and play it once it is prepared.
     */
    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        // For an invalid index getItem gives null, and nothing changes, not even the current
        // index.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The old player is released before the new one is made, so at most one MediaPlayer exists
        // at a time.
        releasePlayer();
        currentItem = item;
        Intent trackIntent = new Intent(BROADCAST_TRACK_CHANGED);
        trackIntent.putExtra(EXTRA_TRACK_INDEX, index);
        broadcast(trackIntent);
        // Falls back to the uri when the title is null or empty.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Assets sit under the playlist's folder; e.g. folder "A/b" and uri "x.mp3" open
                // "A/b/x.mp3". With no folder, the uri is the asset path.
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                // Offset and length select the asset's region inside the package file; MediaPlayer
                // lets the caller close the descriptor once setDataSource returns.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // Files and web addresses are given by path; for a network uri, prepareAsync may
                // take a while.
                player.setDataSource(item.uri);
            }
            setState(State.PREPARING);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void pause() {
        // Only a PLAYING player is paused; a PREPARING one goes on and starts in onPrepared.
        if (state == State.PLAYING) {
            player.pause();
            setState(State.PAUSED);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.STOPPED);
        // Position 0 is broadcast so the screens' seek bars reset.
        broadcastPosition(0);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.PLAYING);
        // Starts the once-a-second position broadcasts.
        startPositionUpdates();
    }

    private void startPositionUpdates() {
        // Any queued tick is removed before posting, so only one position loop ever runs.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    /**
     * A finished track is followed by the next one as the repeat mode says: ONE_TRACK plays it
     * again, ALL_TRACKS goes on and wraps to the first, OFF goes on to the end of the list only
     * while auto-play is on. Otherwise playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // autoPlay is read only with repeat OFF; with ONE_TRACK or ALL_TRACKS a next track always
        // follows.
        if (playlist != null && (autoPlay || playlist.repeatMode != Playlist.RepeatMode.OFF)) {
            // With AUTOMATIC, ONE_TRACK returns the same index, so playTrack restarts that track
            // from the beginning.
            int next = playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
            if (next != -1) {
                playTrack(next);
                return;
            }
        }
        // Reached at the end of the list (-1), with no playlist, or with auto-play off and repeat
        // OFF.
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called as
        // well.
        return true;
    }

    /**
     * The current track cannot be played: drop the player and report it.
     */
    private void fail() {
        releasePlayer();
        setState(State.STOPPED);
        Intent intent = new Intent(BROADCAST_ERROR);
        // The message names the track through getNowPlayingText, which playTrack set before
        // preparing.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, getNowPlayingText()));
        broadcast(intent);
    }

    private void releasePlayer() {
        // The null check lets releasePlayer run even before onCreate has made the handler.
        if (handler != null) {
            handler.removeCallbacks(positionUpdater);
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // playerType travels with every state change.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * @return the track last given to the player, null before any
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * @return the position in the current track in ms, -1 when no track is playing or paused
     */
    public int getCurrentPosition() {
        // The player is queried only while PLAYING or PAUSED; in STOPPED the player may be null,
        // and in PREPARING it is not queried.
        return state == State.PLAYING || state == State.PAUSED ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the length of the current track in ms, 0 when no track is playing or paused
     */
    public int getDuration() {
        return state == State.PLAYING || state == State.PAUSED ? player.getDuration() : 0;
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    /**
     * @return true when no track is playing, paused or being prepared
     */
    public boolean isStopped() {
        return state == State.STOPPED;
    }

    /**
     * @return true when the current track comes over the network
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isDownloadable();
    }

    /**
     * @return true while a track is playing, paused or being prepared
     */
    public boolean hasNowPlaying() {
        return state != State.STOPPED;
    }

    /**
     * @return the current track's title, or the no_track text before any track
     */
    public String getNowPlayingText() {
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped, and getRepeatMode reports OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * @return the index of the playlist's current track, -1 without a playlist
     */
    public int getListIndex() {
        // Returns the raw listIndex, not getCurrentIndex, so an out-of-range value passes through
        // unchanged.
        return playlist != null ? playlist.listIndex : -1;
    }

    /**
     * @param autoPlay whether, with repeat OFF, a finished track is followed by the next one
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Move the current track back to its start.
     */
    public void resetPlayback() {
        if (state == State.PLAYING || state == State.PAUSED) {
            // Only a PLAYING or PAUSED player is moved back; the state stays as it was.
            player.seekTo(0);
            broadcastPosition(0);
        }
    }

    /**
     * Called by a playlist manager, on any thread, with a playlist it has loaded. A service waiting
     * for that playlist takes it and plays the requested track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main looper so that pending fields and the player are only touched on the
        // main thread, like the MediaPlayer callbacks.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Iterates a copy from services(), so services created or destroyed meanwhile do
                // not disturb the loop.
                for (AudioService service : services()) {
                    // Matches the loaded id against each service's pending id; services that are
                    // not waiting keep their playlist, and a null playlist or id matches nothing.
                    if (loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        // Cleared before playIndex, so a second load with the same id does not
                        // start playback again.
                        service.pendingPlaylistId = null;
                        service.playlist = loaded;
                        // A pendingTrackIndex of -1 plays the loaded list's current track, or its
                        // first.
                        service.playIndex(service.pendingTrackIndex);
                    }
                }
            }
        });
    }

    /**
     * Called by a playlist manager, on any thread, with the playlist it has just expanded: a
     * service waiting for that playlist takes it as it takes a loaded one.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        // An expanded playlist is handled exactly like a loaded one.
        onPlaylistLoaded(expanded);
    }

    private static List<AudioService> services() {
        synchronized (runningServices) {
            // The copy is taken under the lock, and the caller iterates it without holding the
            // lock.
            return new ArrayList<AudioService>(runningServices);
        }
    }
}
