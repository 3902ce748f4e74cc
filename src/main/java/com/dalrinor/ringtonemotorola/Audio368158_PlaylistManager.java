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
 * Kelas Audio368158_PlaylistManager (PlaylistManager) mengurusi pemuatan, perluasan dan penyimpanan
 * playlist atau daftar putar.
 */
public class Audio368158_PlaylistManager extends IntentService
{
	/**
	 * onStartCommand runs on the main thread while onHandleIntent runs on the worker thread, so
	 * the fields used for cancelling are volatile.
	 */
	private volatile boolean cancelled;	// digunakan untuk membatalkan operasi yang sedang berjalan
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Objek berikut dibuat ketika menjalankan method onCreate(), untuk mengirim broadcast
	private LocalBroadcastManager broadcastManager;
		
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Static, so the value outlives each service instance. It is lost only when the process ends.
	 */
	private static Playlist currentPlaylist;	// playlist saat ini
	

	/**
	 * Membuat PlaylistManager baru. Nama yang diberikan
	 * digunakan untuk membuat nama thread.
	 */
	public Audio368158_PlaylistManager() {
		super("Audio368158_PlaylistManager");
	}

	/**
	 * @return permulaan dari nama action dan broadcast: com.dalrinor.ringtonemotorola.Audio368158.PlaylistManager.
	 */
	public static String getActionPrefix() {
		// The trailing dot is stripped by readStatus and setStatus to form the name of the
		// preferences file.
		return "com.dalrinor.ringtonemotorola.Audio368158.PlaylistManager.";
	}
	
	/**
	 * @return playlist saat ini
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Simpan playlist saat ini 
	 * 
	 * @param playlist playlist yang sedang dimuat
	 */
	static void setCurrentPlaylist(Playlist playlist) { 
		currentPlaylist = playlist; 
	}
	
	/**
	 * Membaca status dari PlaylistManager dari SharedPreferences
	 * 
	 * @param context ContextWrapper dimana status dibaca
	 * @return status yang tersimpan, atau UNKNOWN jika belum ada
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// This preferences name must match the one in setStatus exactly.
		SharedPreferences settings = context.getSharedPreferences(
			Audio368158_PlaylistManager.getActionPrefix().substring(0, 	Audio368158_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		
		if (settings != null && settings.contains("STATUS")) {
			// The stored string must be a PlaylistStatus name, because valueOf throws otherwise.
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * @param context ContextWrapper dimana playlist sedang dimuat
	 * @return true jika status PlaylistManager adalah SAVING atau EXPANDING, false jika tidak
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		// The status is persisted, so it reports the last value written, even after the service
		// has stopped.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param context ContextWrapper dimana playlist sedang dimuat
	 * @return true jika status PlaylistManager adalah LOADING atau EXPANDING, false jika tidak
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context ContextWrapper dimana playlist sedang dimuat
	 * @return true jika status PlaylistManager adalah EXPANDING, false jika tidak
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Membuat intent untuk meminta muatan/load dari file playlist
	 * 
	 * @param context Context yang akan menggunakan permintaan 
	 * @param filename nama file playlist
	 * @return permintaan intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio368158_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio368158_PlaylistManager.class);
		intent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.FILENAME", filename);
		
		// 0 means no age limit. The 86400000 ms (24 h) default in onHandleIntent applies only to
		// intents without this extra.
		intent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", 
			0L);
		
		return intent;
	}

	/**
	 * Memuat playlist dari file
	 * 
	 * @param filename file yang akan dimuat dan diurai
	 * @param maxAgeMillisecs umur maksimum file; 0 atau kurang berarti tanpa batas
	 * @return playlist yang sudah diurai, atau null sebagai tanda kegagalan
	 */
	private Playlist loadFile(String filename, long maxAgeMillisecs) {
		
		Playlist ret = null;
		
		// loader baru
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			
			try {

				// baca file dan urai
				// konvert ke Playlist jadi return
				long now = System.currentTimeMillis();
				
				this.loader.load(this, filename);
				// On cancel, null is returned and no status is set here; the caller reports it.
				// A loader error is ERROR_LOADING.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					
					// With a limit set, a negative age counts as stale. Example: a 24 h limit and
					// a 25 h old file give STALE and null.
					long age = now - this.loader.timestamp;
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						ret = this.loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// playlist saat ini adalah playlist baru
						AudioService.onPlaylistLoaded(ret);
					}
					else {
						ret = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return ret;
	}

	/**
	 * Simpan playlist ke file
	 * 
	 * @param playlist playlist yang akan disimpan
	 * @param filename nama file yg disimpan sebagai playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING.
		if (playlist != null && (filename != null && !"".equals(filename))) {

			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {

				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(Audio368158_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
					
					// Returning here skips the error status and error broadcast below.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Kirim broadcast kesalahan beserta status saat ini
	 * 
	 * @param filename nama file playlist, boleh null
	 * @param playlistId id dari playlist, boleh null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio368158_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the in-memory status, so setStatus must run before this method.
		intent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Mengubah status saat ini of PlalistManager dan menyimpannya ke SharedPreferences
	 * 
	 * @param status status dari playlist terbaru 
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences settings = getSharedPreferences(
			Audio368158_PlaylistManager.getActionPrefix().substring(0, 	Audio368158_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				prefsEditor.commit();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// ambil penginsial broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {

		// batalkan loading apapun ketika PlaylistManager ketertutup.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// CANCEL is handled on arrival instead of waiting in the queue behind the running
			// intent. cancelled is never reset, so every later LOAD or EXPAND handled by this
			// instance reports a cancelled status.
			if ((Audio368158_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}

				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		if ((Audio368158_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.FILENAME");
			long maxAgeMillis = intent.getLongExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				86400000L);
			
			if (filename != null && !"".equals(filename)) {

				Playlist playlist = loadFile(filename, maxAgeMillis);
				// Cancellation is checked after loading, so even a playlist that loaded
				// successfully is discarded and CANCELLED_LOADING is reported.
				if (!this.cancelled && 
					(this.loader == null || !this.loader.isCancelled()) && 
					(this.expander == null || !this.expander.isCancelled())) {
				
					if (playlist != null) {
						
						if (playlist != null) {
							Intent intentDone = new Intent();
							intentDone.setAction(Audio368158_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							intentDone.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The playlist is replaced before the broadcast, so receivers read the
							// new one.
							currentPlaylist = playlist;
							intentDone.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.FILENAME", filename);
							intentDone.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(intentDone);
						}
					}
					else {
						Intent intentError = new Intent();
						intentError.setAction(Audio368158_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						intentError.addCategory(Intent.CATEGORY_DEFAULT);
						// Status is whatever loadFile set (STALE, NOT_FOUND, ERROR_LOADING).
						intentError.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.STATUS", status.name());
						intentError.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(intentError);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				
			}
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if ((Audio368158_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			// ambil playlist yang ditampilkan saat ini
			Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist != null) {
				String playlistId;

				playlistId = sourcePlaylist.id;
				Playlist expandedPlaylist = null;

				// All four resource id extras must name string arrays. An id of 0 makes
				// getStringArray throw.
				int filesResId = intent.getIntExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				String filename = intent.getStringExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off. A null filename with the flag set reaches
				// savePlaylist, which reports ERROR_SAVING.
				boolean saveAfterExpand = "".equals(filename) ? false : intent.getBooleanExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else if (sourcePlaylist != null) {
					
					Resources res = getResources();
					if (res != null) {
					
						// Playlist saat ini
						this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						if (expander != null) {
							
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] types = res.getStringArray(trackTypesResId);

							this.expander.folder = sourcePlaylist.folder;
							this.expander.url = sourcePlaylist.url;
							
							this.expander.description = sourcePlaylist.description;
							this.expander.version = sourcePlaylist.version;

							expandedPlaylist = this.expander.expand(files, titles, descriptions, types).build();
						}
					}
				}
				
				// A cancellation during building wins over any result that was built.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				
				if (expandedPlaylist != null) {

					setStatus(PlaylistStatus.EXPANDED);

					// beri tahu AudioService dengan playlist yang sudah diperluas
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						Intent intentExpanded = new Intent();
						intentExpanded.setAction(Audio368158_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = expandedPlaylist;
						intentExpanded.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(intentExpanded);
					}
					
					// Saving after the expansion broadcast leaves the final status at SAVED or
					// ERROR_SAVING, not EXPANDED.
					if (saveAfterExpand) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if ((Audio368158_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
			
			// savePlaylist sets SAVING again itself, and only when its input is valid.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.FILENAME");
			
			savePlaylist(Audio368158_PlaylistManager.currentPlaylist, filename);
		} else if ((Audio368158_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
		}
	}
}
