package com.dalrinor.ringtonemotorola;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand, save and cancel requests for the shared playlist, one at a time on a worker
 * thread. Each step's status goes to SharedPreferences, and most outcomes are also sent as local
 * broadcasts.
 */
public class Audio368175_PlaylistManager extends IntentService
{
	// Actions this IntentService can perform
	private static final String ACTION_PREFIX = "com.dalrinor.ringtonemotorola.Audio368175.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX
			+ "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";
	public static final String ACTION_SAVE = ACTION_PREFIX
			+ "action.SAVE";

	// Broadcast Intent actions
	public static final String NOTIFY_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String PLAYLIST_LOADED = NOTIFY_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED = NOTIFY_PREFIX + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_NOT_LOADED = NOTIFY_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED = NOTIFY_PREFIX + "PLAYLIST_SAVED";
	public static final String ERROR= NOTIFY_PREFIX + "ERROR";
	
	public static final String EXTRA_PREFIX = "com.dalrinor.ringtonemotorola.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
		EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Set in onCreate. Every broadcast goes through it, so none can be sent before onCreate has
	 * run.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
	 * It is never reset, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a service instance between requests. ACTION_EXPAND and ACTION_SAVE
	 * read it; successful loads and expansions replace it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A max age of 0 accepts the file however old it is. Without this extra, onHandleIntent falls
	 * back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio368175_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio368175_PlaylistManager() {
		super("Audio368175_PlaylistManager");
	}

	/**
	 * Returns null on cancel, loader failure, a missing file, an I/O error or a stale file. Status
	 * becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING, but is left unchanged on cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					// Possible this was cancelled from another thread
					if (this.loader.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
				// Age is measured back from the start of this load. Example: timestamp 1000 ms
				// before now with a max age of 86400000 counts as fresh. A negative age is only
				// accepted when the max age is 0 or less.
				long age = now - this.loader.timestamp;
				if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
					result = this.loader.toPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				} else {
					this.setStatus(PlaylistStatus.STALE);
				}
				}
			} catch (FileNotFoundException fnf) {
					this.setStatus(PlaylistStatus.NOT_FOUND);
			}catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns the status last stored by setStatus, or UNKNOWN if none was stored. The preferences
	 * name and key must match setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dalrinor.ringtonemotorola.Audio368175.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null
				&& prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		} 
		
		return result;
	}

	public static  String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * On success, sets SAVED, broadcasts PLAYLIST_SAVED and returns. A null playlist, a null or
	 * empty file name, or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null
				&& fileName != null
				&& !"".equals(fileName)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null)
				try {
					this.loader.save(this, fileName);
					this.setStatus(PlaylistStatus.SAVED);

					Intent notifyIntent = new Intent();
					notifyIntent.setAction(PLAYLIST_SAVED);
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notifyIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(notifyIntent);
					
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
		}
				
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * The stored copy lets isLoadingOrExpanding, isSavingOrExpanding and isExpanding answer from other components.
	 * commit() writes synchronously, so the stored value is current before the next step runs.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// Save status in SharedPreferences in case activity not listening to broadcasts
		SharedPreferences prefs = this.getSharedPreferences("com.dalrinor.ringtonemotorola.Audio368175.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status so receivers can tell which step failed. A null filename or id is
	 * left out of the extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent notifyIntent = new Intent();
		notifyIntent.setAction(ERROR);
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			notifyIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(notifyIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// LOADING and EXPANDING both count as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// SAVING and EXPANDING count as busy; LOADING does not.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left to finish. Otherwise a reading or writing loader is marked
	 * cancelled. A started or running expander is cancelled in either case.
	 */
	@Override
	public void onDestroy() {
		// Start shutting down
		if (this.status != PlaylistStatus.SAVING) {
			// If currently writing out the playlist, finish soon as the time will be
			// quite short
			// Otherwise stop reading or writing soon as possible
			if (this.loader != null
					&& (this.loader.isPending() || this.loader.isRunning()))
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (this.expander != null
				&& (this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent notifyIntent;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);

				final String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. Used only when the extra is
				// absent.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				// Make sure we've got a filename to load
				if (fileName != null
						&& !"".equals(fileName)) {
					// Load/parse the file
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					// If were cancelled
					if (this.cancelled
						|| this.loader != null && this.loader.isCancelled()
						|| this.expander != null && this.expander.isCancelled()) {
						// Set state accordingly
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						// broadcast error notification
						broadcastError(fileName, null);
					}
					// Otherwise if loaded ok, notify
					else if (playlist != null) {
						// Send message broadcast notifying we've got the playlist
						if (playlist != null) {
							notifyIntent = new Intent();
							notifyIntent.setAction(PLAYLIST_LOADED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting so that receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							notifyIntent.putExtra(EXTRA_FILENAME, fileName);
							notifyIntent
									.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(notifyIntent);
						}
					}
					else {
						notifyIntent = new Intent();
						notifyIntent.setAction(PLAYLIST_NOT_LOADED);
						notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
						notifyIntent.putExtra(EXTRA_STATUS, this.status.name());
						notifyIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(notifyIntent);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Setup share preference to let callers know what we're doing
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever playlist was last loaded or expanded. With none, the request
				// ends as ERROR_EXPANDING with no ids.
				final Playlist sourcePlaylist = currentPlaylist;
				String sourcePlaylistId = null;
				Playlist expandedPlaylist = null;
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				String saveFileName;
				boolean saveAfterExpanding;
				if (sourcePlaylist != null) {
					sourcePlaylistId = sourcePlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns off saving after expansion. A null name passes
					// through, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = "".equals(saveFileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// If were cancelled
					if (this.cancelled) {
						// Set state accordingly
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// broadcast error notification
						broadcastError(null, sourcePlaylist.id);
						return;
					}				
					// Otherwise check if there's a playlist to expand
					else if (sourcePlaylist != null) { // yes
						Resources resources = this.getResources();
						if (resources != null) {
						this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						if (expander != null) {
							String[]
									files = resources.getStringArray(filesResId),
									titles = resources.getStringArray(titlesResId),
									descriptions = resources.getStringArray(descriptionsResId),
									trackTypes = resources.getStringArray(trackTypesResId);
							// The expander takes the header fields from the playlist itself; the
							// resource arrays go to expand separately.
							this.expander.folder = sourcePlaylist.folder;
							this.expander.url = sourcePlaylist.url;
							this.expander.description = sourcePlaylist.description;
							this.expander.version = sourcePlaylist.version;
							expandedPlaylist = this.expander
									.expand(files, titles, descriptions,
											trackTypes).build();
						}
						}
					}
					// Cancellation is checked before success, so a cancelled expansion is reported
					// as cancelled even if a playlist came back.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					// if expansion was successful
					else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						// Send message broadcast notifying we've expanded the
						// playlist
						if (expandedPlaylist != null) {
							notifyIntent = new Intent();
							notifyIntent.setAction(PLAYLIST_EXPANDED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting so receivers see the expanded playlist.
							currentPlaylist = expandedPlaylist;
							notifyIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(notifyIntent);							
						}
						
						if (saveAfterExpanding) {
							// The save runs after PLAYLIST_EXPANDED is sent, so a failed save
							// still leaves the expansion reported. Status then moves to SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, saveFileName);
						}
					}
					else {  // error/exception expanding
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else { // no
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE.equals(action)) {
				// Set here as well, so a null playlist or file name still passes through SAVING
				// before ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				final String saveFileName = intent
					.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, saveFileName);
			}			
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing here since onStartCommand() should have been intercepted below
			}
		}
	}

	/**
	 * Runs on the main thread as each request arrives, while onHandleIntent handles requests in
	 * order. Cancelling here reaches the running request instead of queueing behind it. The cancel
	 * intent still reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If cancelling, intercept here to avoid waiting for any previous intent requests to complete
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				// Cancel any active loader or expander
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
