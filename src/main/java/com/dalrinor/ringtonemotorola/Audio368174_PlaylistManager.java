package com.dalrinor.ringtonemotorola;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles loading, expanding and saving playlists for Audio368174 on a background
 * thread to avoid blocking UI.
 */
public class Audio368174_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/**
	 * Starters and receivers must match these strings exactly. The same prefix text is also
	 * written out as the preferences name and in each broadcast action.
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String EXTRA_FILES_RES_ID = "com.dalrinor.ringtonemotorola.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalrinor.ringtonemotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalrinor.ringtonemotorola.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalrinor.ringtonemotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * This is a long in milliseconds. A LOAD intent without it falls back to one day.
	 */
	private static final String EXTRA_MAX_AGE = "com.dalrinor.ringtonemotorola.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = "com.dalrinor.ringtonemotorola.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.dalrinor.ringtonemotorola.PlaylistManager.extra.FILENAME";
	/**
	 * This is only honoured when the filename is not empty; see the EXPAND branch.
	 */
	private static final String EXTRA_SAVE_AFTER = "com.dalrinor.ringtonemotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.dalrinor.ringtonemotorola.PlaylistManager.extra.PLAYLIST_ID";

	private static final long PLAYLIST_MAX_AGE_MILLISECS_DEFAULT = DateUtils.DAY_IN_MILLIS;
	// currently open music playlist
	private static Playlist currentPlaylist;
	// object responsible for loading and saving the playlist file
	private volatile Playlist.PlaylistLoader loader;
	// object responsible for expanding playlist
	private volatile Playlist.PlaylistExpander expander;
	// broadcast manager object
	private LocalBroadcastManager broadcastManager;
	// enum object indicates the status of playlist manager
	private volatile PlaylistStatus status;
	// boolean object that is set when there is a request to cancel the process
	private volatile boolean cancelled;

	/**
	 * constructor
	 */
	public Audio368174_PlaylistManager() {
		// invoke super() class IntentService
		super("Audio368174_PlaylistManager");
		// initialize status instance field
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * static method for creating the PlaylistManager load intent
	 * @param context: context starting the service
	 * @param filename: name of the stored playlist file
	 * @return audio368174_playlistmanager intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component makes this service the only receiver.
		Intent intent =
			new Intent(ACTION_LOAD, null, context, Audio368174_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of zero accepts the stored playlist whatever its age
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * load playlist from the internal storage, rejecting it when it is older
	 * than the given maximum age
	 * @param filename: internal playlist file name
	 * @param maxAge: time in millisecond, zero or less accepts any age
	 * @return playlist instance
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// This stays null when the file is stale, missing, unreadable, cancelled or failed. The
		// caller tells these apart by the status set here or by the cancel flags.
		Playlist playlist = null;

		// creates Playlist.PlaylistLoader instance
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			// obtains current time
			long currentTime = System.currentTimeMillis();
			// The clock is read before the file, so time spent reading does not add to the age.
			try {
				// reads the stored playlist file into the loader
				loader.load(this, filename);

				// nothing is returned when loading was cancelled or failed
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// obtains the age of the stored playlist
					long playlistAge = currentTime - loader.timestamp;
					// With the one-day default of 86,400,000 ms, a playlist written 25 hours ago
					// (90,000,000 ms) is STALE. A future timestamp gives a negative age and is
					// also STALE, unless maxAge is zero or less.
					if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
						// obtains playlist from loader instance
						playlist = loader.toPlaylist(this);

						// sets the playlist status -> FRESH
						setStatus(PlaylistStatus.FRESH);

						// updates the current playlist in the audio service
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is caught first because it is a subclass of IOException. A
				// missing file is reported as NOT_FOUND, not as an error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * read status method, takes wrapper context
	 * @param usedContext: context used to read the shared preferences
	 * @return playlist status stored in the shared preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper usedContext) {
		// A missing key gives UNKNOWN. A stored name that matches no constant makes valueOf throw
		// IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// creates and initialize SharedPreferences instance based on the getSharedPreferences
		// method from usedContext
		SharedPreferences prefs =
				usedContext.getSharedPreferences("com.dalrinor.ringtonemotorola.Audio368174.PlaylistManager",
						Context.MODE_PRIVATE);

		if (prefs != null &&
				prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * get action prefix -> "com.dalrinor.ringtonemotorola.Audio368174.PlaylistManager."
	 * @return string action prefix
	 */
	public static String getActionPrefix() {
		return "com.dalrinor.ringtonemotorola.Audio368174.PlaylistManager.";
	}

	/**
	 * update/sets the current playlist
	 * @param playlist -> playlist instance
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// This is static, so the playlist outlives each service instance and is shared by SAVE and
		// EXPAND.
		currentPlaylist = playlist;
	}

	/**
	 * save playlist to the local storage
	 * @param playlist: playlist to save
	 * @param filename: name of saved file to internal storage
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Nothing is written for a null playlist or a null or empty name. The error broadcast then
		// omits a null filename.
		if (playlist == null ||
				filename == null ||
				"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// 1. sets status -> SAVING
			setStatus(PlaylistStatus.SAVING);

			// 2. initialize loader
			loader = new Playlist.PlaylistLoader(playlist);
			// 3. return from the saved play list --> this should not be true
			if (loader == null) {
				return;
			}
			// 4. if loader != null save the play list to the storage
			else {
				try {
					// SAVED is set only when the write returns without an exception.
					loader.save(this, filename);

					// 5. sets status -> SAVED
					setStatus(PlaylistStatus.SAVED);

					// 6. broadcasts that the playlist has been saved
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.dalrinor.ringtonemotorola.Audio368174.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// initialize filename from extra variable
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * save status to the SharedPreferences (private variable)
	 * @param status: enum playlist status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before persisting, so a following broadcastError reports this value.
		this.status = status;
		SharedPreferences prefs =
				getSharedPreferences("com.dalrinor.ringtonemotorola.Audio368174.PlaylistManager",
						Context.MODE_PRIVATE);

		if (prefs != null) {
			// edits the preference object
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				// stores status.name() key-value to the preferences
				edit.putString("STATUS", status.name());

				// commit() blocks until the value is written; every caller runs on the worker
				// thread.
				edit.commit();
			}
		}
	}

	/**
	 * broadcast error, when there is error during loading, expanding or saving
	 * @param filename: name of the saved file, may be null
	 * @param playlistID: id of the affected playlist, may be null
	 */
	private void broadcastError(final String filename, final String playlistID) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.dalrinor.ringtonemotorola.Audio368174.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which step failed, for example ERROR_SAVING or
		// CANCELLED_EXPANDING.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}

		// LocalBroadcastManager delivers only to receivers registered in this process.
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * get the current playlist
	 * @return currentplaylist object field instance
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * get expanding playlist status
	 * @param usedContext: context used to read the shared preferences
	 * @return return true if current playlist status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper usedContext) {
		// This reads the persisted status, not the field, so it works from any context without the
		// service instance.
		PlaylistStatus status = readStatus(usedContext);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * get loading process for the playlist status
	 * @param usedContext: context used to read the shared preferences
	 * @return true if the stored status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper usedContext) {
		PlaylistStatus status = readStatus(usedContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * get saving process for the playlist status
	 * @param usedContext: context used to read the shared preferences
	 * @return true if the stored status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper usedContext) {
		// EXPANDING counts as saving because an expansion can end in a save.
		PlaylistStatus status = readStatus(usedContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * sets the playlist manager broadcast manager object based on the current service
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// This is set here because onHandleIntent, which broadcasts, only runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * when the service is killed, the playlist manager cancels the loader (unless
	 * it is saving) or the expander if either is running
	 */
	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled; one that is loading is.
		if (status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		if (expander != null &&
				(expander.isPending() ||
						expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * handles the LOAD, EXPAND and SAVE actions on the worker thread
	 * @param intent: intent service audio368174_playlistmanager
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// intent service is available
		if (intent != null) {
			// reads action from the current intent, switch-action
			final String action = intent.getAction();
			// IntentService handles one intent at a time on a worker thread, so LOAD, EXPAND and
			// SAVE never overlap here.
			if (ACTION_LOAD.equals(action)) {
				// 1. sets the playlist status -> LOADING
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// obtains playlist_max_age
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
					PLAYLIST_MAX_AGE_MILLISECS_DEFAULT);
				// A null or empty filename fails the load as ERROR_LOADING without touching the
				// file system.
				if (filename != null && !"".equals(filename)) {
					// invokes loadPlaylist() to load the stored playlist
					Playlist playlist = loadPlaylist(filename, maxAge);
					// only reports playlists whose loading was not cancelled
					if (!cancelled &&
							(loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						// The status sent with PLAYLIST_NOT_LOADED tells receivers why nothing was
						// loaded.
						if (playlist != null) {
							// create intent instance to inform that the playlist has been loaded
							Intent loadedInform = new Intent();
							loadedInform.setAction("com.dalrinor.ringtonemotorola.Audio368174.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedInform.addCategory(Intent.CATEGORY_DEFAULT);

							// update current playlist to reflect what is the most recent playlist
							currentPlaylist = playlist;

							// retrieves internal storage file name
							loadedInform.putExtra(EXTRA_FILENAME, filename);
							// retrieves current playlist id
							loadedInform.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedInform);
						}
						else {
							// create intent instance to inform not loaded
							Intent notLoadedInform = new Intent();
							notLoadedInform.setAction("com.dalrinor.ringtonemotorola.Audio368174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedInform.addCategory(Intent.CATEGORY_DEFAULT);
							// retrieves playlist status
							notLoadedInform.putExtra(EXTRA_STATUS, status.name());
							// retrieves internal storage file name
							notLoadedInform.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedInform);
						}
					}
					// loading has been cancelled
					else {
						// A cancel request during the read wins over a successful result.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				// no file name to load
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// 1. sets playlist status -> EXPANDING
				setStatus(PlaylistStatus.EXPANDING);

				// obtains playlist from the service
				Playlist playlist = currentPlaylist;
				// EXPAND works on the static currentPlaylist, so a LOAD or setCurrentPlaylist must
				// have run first.
				if (playlist != null) {
					// initialize playlist id variable
					String playlistID = playlist.id;

					// 2. obtains resource ids from the intent
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// Every resource id must be supplied. An absent one stays 0, which
					// getStringArray rejects with an exception.
					int playlistTitleId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int playlistDescriptionId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int playlistTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// "".equals(null) is false, so a null filename with the save flag set still
					// tries to save and ends in ERROR_SAVING.
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// 3. retrieves save after expanding boolean from intent
					boolean saveAfterExpanding =
						!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);

					// 4. obtains audio files, titles and descriptions from current resource and
					// creates the expanded playlist from them
					Playlist expandedPlaylist = null;

					// if the task has been cancelled before it's begun, update the status
					// and broadcast the error
					if (cancelled) {
						// sets playlist status -> CANCELLED_EXPANDING
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// The task was cancelled before starting, so no expander is built and no
						// resources are read.
						broadcastError(null, playlist.id);
						return;
					}
					else {
						// obtains resources
						Resources res = getResources();
						if (res != null) {
							// initialize and create expander instance and fields
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								// get file names
								String[] playlistFileNames = res.getStringArray(filesResId);
								// get titles
								String[] playlistTitles = res.getStringArray(playlistTitleId);
								// get descriptions (visible)
								String[] playlistDescriptions = res.getStringArray(playlistDescriptionId);
								// get track types
								String[] trackTypes = res.getStringArray(playlistTrackTypesId);

								// transfers values from the current playlist (playlist) to
								// the new playlist (expander)
								expander.folder = playlist.folder;
								// The header fields are copied over; id and name are passed to the
								// constructor.
								expander.url = playlist.url;
								expander.description = playlist.description;
								expander.version = playlist.version;

								// fills the expander with the tracks from the resource arrays
								// and builds the expanded playlist
								expandedPlaylist = expander.expand(playlistFileNames,
										playlistTitles,
										playlistDescriptions,
										trackTypes).build();
							}
						}
					}

					// if the expansion has been cancelled, update the status
					// and broadcast the error
					if (expander != null && expander.isCancelled()) {
						// 5. sets the playlist status -> CANCELLED_EXPANDING
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// broadcasts an error
						broadcastError(null, playlistID);
					}
					// only updates current playlist if the expansion action is succcessfully
					// performed
					else {
						// The audio service is told about the expanded playlist.
						if (expandedPlaylist != null) {
							// 5. sets the playlist status -> EXPANDED
							setStatus(PlaylistStatus.EXPANDED);

							// 6. informs the audio service about the expanded playlist
							AudioService.onPlaylistExpanded(expandedPlaylist);

							// jika expansion play list menghasilkan playlist baru
							if (expandedPlaylist != null) {
								Intent expandedInform = new Intent();
								expandedInform.setAction("com.dalrinor.ringtonemotorola.Audio368174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedInform.addCategory(Intent.CATEGORY_DEFAULT);

								// update current playlist to reflect what is the most recent playlist
								currentPlaylist = expandedPlaylist;

								// retrieves id from expandedPlaylist
								expandedInform.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								// Receivers get only the new id; the filename is not sent.
								broadcastManager.sendBroadcast(expandedInform);
							}
							// 7. jika saveAfterExpanding boolean bernilai true maka simpan
							//    playlist hasil expansion
							if (saveAfterExpanding) {
								// The save comes after the EXPANDED broadcast, and its own status,
								// SAVED or ERROR_SAVING, replaces EXPANDED.
								savePlaylist(expandedPlaylist, filename);
							}
						}
						// 5. sets the playlist status -> ERROR_EXPANDING
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				}
				// there is no playlist to expand
				else {
					// There is no playlist, so the error broadcast carries neither filename nor
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// 1. sets playlist status -> SAVING
				setStatus(PlaylistStatus.SAVING);

				// invokes savePlaylist() to save playlist to the local internal storage
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancel requests are handled in onStartCommand
			}
		}
	}

	/**
	 * flags a cancel request and stops the running loader and expander
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// This runs on the main thread while onHandleIntent may still be busy. Handling CANCEL
		// here is what reaches a running load or expansion, because a queued intent would wait
		// behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The flag is volatile, so the worker thread sees it on its next check.
			cancelled = true;

			// sets condition when need to interrupt the playlistmanager
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}

			// sets condition when need to interrupt the playlistmanager
			if (expander != null) {
				expander.cancel();
			}

			// stopSelf() leads to onDestroy, which repeats the cancellation for anything still
			// running.
			stopSelf();
		}
		// super still queues the CANCEL intent, which reaches onHandleIntent and is ignored there.
		return super.onStartCommand(intent, flags, startId);
	}
}
