/*
 * Shows a soundboard screen that lists one playlist's tracks, plays them through a bound
 * SoundboardService, and lets the user set a track as ringtone, notification or alarm sound, or
 * share it. A plain playlist is built here from resource arrays. An expandable one is loaded or
 * expanded by Audio368177_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. The service is bound in onStart and unbound in onStop, and its
 * broadcasts update the seek bar, time and rows only while it plays this playlist. Setting a sound
 * runs through write-settings and storage permission steps, with the request carried in
 * pendingPermissionRequest and pendingTrackIndex.
 */
package com.dalrinor.ringtonemotorola;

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

/**
 * Serves as click listener for the transport buttons and as item-click and context-menu listener
 * for the PlaylistAdapter rows, so refreshAdapter passes this one instance to the adapter three
 * times.
 */
public class Audio368177 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	/**
	 * Shared by every instance; isParentReachable asks it whether the material theme is available
	 * to this activity.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

	// Items to display
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;

	/**
	 * -1 means not yet set. onCreate fills it from AppUtils.getCategoryId, and the share actions
	 * use its category name when there is no track text to share.
	 */
	int stationId = -1;

	// Used to remember a pending request for the individual Set As functions
	private int pendingPermissionRequest = -1;
	/**
	 * Both stay -1 while no request is pending; the paths that finish or cancel a set-sound
	 * request reset the two together.
	 */
	private int pendingTrackIndex = -1;

	// Information fetched for the track info dialog
	int trackInfoScrollY; // Preserve dialog scroll position
	/**
	 * Filled by showTrackInfoDialog, read by onPrepareDialog for dialog 2, and saved and restored
	 * with the instance state so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched, non-null while progress dialog 3 is loading. It is saved
	 * as a Parcelable, and onCreate treats its presence as the track info dialog being open.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Task currently fetching track info, kept so the progress dialog's cancel listener and
	 * onDestroy can cancel it.
	 */
	MetadataLoadTask metadataTask;
	/**
	 * Compared with a live stream's url in isNewHtml; a match skips the fetch and shows the dialog
	 * with empty metadata instead.
	 */
	volatile String lastBadHtml;

	// Track the list state
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the playlist and the service are available; it is
	 * cleared as soon as that is acted on.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared in
	 * onPause; while it is set, onDestroy and onUserLeaveHint let playback continue.
	 */
	private boolean configChanging;

	// Refresh indicator
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * starts the spinner when it finds this set.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the refresh menu item is kept; it becomes true only for expandable playlists.
	 */
	private boolean needRefreshAction;

	private AudioCacheApi pendingLoad;

	// View references
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;

	// Remember dialog state
	boolean showingTrackInfo;

	// Status text
	private String statusText;

	private int toolbarColor;

	/**
	 * All three receivers are registered on this in-process broadcaster, so they hear only
	 * broadcasts sent through LocalBroadcastManager.
	 */
	private LocalBroadcastManager localBroadcaster;

	////////////////////////////////////////////////////////////////////
	// BEGIN AUDIOSERVICE
	////////////////////////////////////////////////////////////////////

	// Audio
	private AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;

	// Toasts
	private Toast toast = null;

	private int unsetPosition = -536870913;
	private int unsetTime = -536870913;

	private boolean serviceBound = false; // Reflects bound state of service
	private boolean serviceBindRequested = false; // Stable flag to request binding

	// Broadcast receivers
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Receives playback broadcasts from the audio service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Ignores every broadcast unless the service is playing this activity's playlist, so
		 * playback of another list never moves this screen's seek bar, time or status text.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if( !isPlaybackActive() )
			{
				return;
			}

			if( "com.dalrinor.ringtonemotorola.broadcast.STATE_CHANGED".equals(action) )
			{
				String state = intent.getStringExtra("com.dalrinor.ringtonemotorola.extra.STATE");
				int playerType = intent.getIntExtra("com.dalrinor.ringtonemotorola.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				// Update adapter here so cached status gets updated
				if( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}

				// The time blinks while paused
				if( "PAUSED".equals(state) )
				{
					blinker.start();
				}
				else
				{
					// Stopping the blinker may leave the time hidden in mid-blink, so it is made
					// visible again here.
					blinker.stop();
					if( timeCurrentView != null )
					{
						timeCurrentView.setVisibility(View.VISIBLE);
					}
				}
			}
			else if( "com.dalrinor.ringtonemotorola.broadcast.POSITION_CHANGED".equals(action) )
			{
				// Update SeekBar and time
				if( seekBar != null )
				{
					// Example: for a 90000 ms track at position 45000, max becomes 90000 and the
					// thumb sits halfway along. A duration of 0 or less keeps the previous max.
					// Nothing is updated while seekBar is null, as it is after onStop.
					int position = intent.getIntExtra("com.dalrinor.ringtonemotorola.extra.SEEK_POSITION", 0);

					// Positions are in ms, so the bar spans the track's length
					int duration = audioService.getDuration();
					if( duration > 0 )
					{
						seekBar.setMax(duration);
					}
					seekBar.setProgress(position);

					// The time view is looked up lazily and cached, since it may still be null at
					// the first update.
					if( timeCurrentView == null )
					{
						timeCurrentView = (TextView)findViewById(R.id.time_current);
					}
					if( timeCurrentView != null )
					{
						timeCurrentView.setText(TimeFormatter.format(position));
					}
				}
			}
			else if( "com.dalrinor.ringtonemotorola.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
			{
				// Nothing to do here
			}
			else if( "com.dalrinor.ringtonemotorola.broadcast.TRACK_CHANGED".equals(action) )
			{
				// Nothing to do here
			}
			else if( "com.dalrinor.ringtonemotorola.broadcast.ERROR".equals(action) )
			{
				// showStatusText also stores the text in statusText, so the error message survives
				// recreation through the saved state.
				String errorMessage = intent.getStringExtra("com.dalrinor.ringtonemotorola.extra.ERROR_MESSAGE");
				if( errorMessage != null )
				{
					showStatusText(errorMessage);
				}
			}
		}
	}

	// Connects Audio Service to UI
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		// An empty service list is replaced by this activity's list. A matching list replaces this
		// activity's copy, so the service's current index and state win. A different non-empty
		// list is left untouched. Any autoplay request runs afterwards, and the launching intent's
		// track index takes precedence over autoPlayOnStart.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Setup playlist
			if( playlist != null && audioService != null )
			{
				Playlist serviceList = audioService.getPlaylist();
				if( serviceList == null || serviceList.size() == 0 )
				{
					// Set empty or service killed
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}
				else if( playlist.isSamePlaylist(serviceList) )
				{
					// From here on the activity and the service share one Playlist object,
					// including its current index.
					playlist = serviceList;

					audioService.playerType = 1;
					audioService.setAutoPlay(false);

					// Update watched list
					PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
					if( playlistAdapter != null )
					{
						playlistAdapter.setPlaylist(serviceList);
					}
				}

				// Both flags are cleared after playing so that a later reconnect does not start
				// playback again.
				if( autoPlayTrackIndex >= 0 )
				{
					// Handle autoplay request from the launching intent
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
				}
				else if( autoPlayOnStart )
				{
					playTrackAt(0);
					autoPlayOnStart = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its reference until onDestroy sets it to
		// null.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * True only when a service is bound and its playlist is the same list as this activity's, as
	 * judged by isSamePlaylist.
	 */
	private boolean isPlaybackActive()
	{
		return( audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) );
	}

	////////////////////////////////////////////////////////////////////
	// END AUDIOSERVICE
	////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////
	// BEGIN AUDIOCACHESERVICE
	////////////////////////////////////////////////////////////////////

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheSyncTask syncTask;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Talks to download service
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// After the shared cache file is selected, the service is asked to load this screen's
			// own cache file.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// Note global cache
			cacheService.selectFile("audio_cache.dat");

			cacheService.requestLoad("Audio368177_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingLoad = null;
		}
	};

	/**
	 * Reconciles the cache service's per-item state with the files on disk and with the service's
	 * now-playing item, off the main thread, and then redraws the list if anything changed. The
	 * activity field must be set before execute, because doInBackground reads it without a null
	 * check.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio368177 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Sync cached item states with the playlist
			boolean listChanged = false;
			// Without a playlist or a bound cache service nothing is checked, and false is
			// returned.
			if( activity.playlist != null && activity.cacheService != null )
			{
				boolean cacheEnabled = CacheSettings.isCachingEnabled();
				boolean autoCacheEnabled = CacheSettings.isAutoDownloadEnabled();

				if( activity.audioService != null )
				{
					boolean isSameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, each row is compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem nowPlayingItem = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// The loop also stops early once the task is cancelled, as onStop does.
					for( int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++ )
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if( audioItem != null )
						{
							String fromUri = audioItem.uri;
							boolean isNowPlayingItem = audioItem.isSameAs(nowPlayingItem);

							if( activity.cacheService.hasItem(fromUri) )
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

								// Kept downloads are checked against disk. With caching disabled,
								// fileExists stays false, so every kept item is marked not
								// completed. With caching enabled and the file missing, the result
								// is also setCompleted(uri, false).
								if( cacheItem.downloaded )
								{
									// Update status to show current state
									boolean fileExists = false;
									if( cacheEnabled )
									{
										fileExists = activity.cacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
									}
									if( !fileExists )
									{
										activity.cacheService.setCompleted(fromUri, false);
										listChanged = true;
									}
								}
								else
								{
									// Not marked to keep - doesn't matter if already downloaded
									if( cacheItem.status == CacheItem.CacheStatus.DOWNLOADED )
									{
										// A finished download that is not marked to keep becomes
										// completed if its file is on disk, or is reset to NONE
										// otherwise; either way the list is redrawn.
										boolean fileExists = false;
										if( cacheEnabled )
										{
											fileExists = activity.cacheService != null &&
													cacheItem.fileName != null &&
													cacheItem.fileName.length() > 0 &&
													new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
										}
										if( fileExists )
										{
											activity.cacheService.setCompleted(fromUri, true);
										}
										else
										{
											activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
										}
										listChanged = true;
									}
								}

								// Make sure we are downloading when we should
								if( autoCacheEnabled && cacheItem.status == CacheItem.CacheStatus.QUEUED )
								{
									// A queued item starts downloading only when auto-download is
									// on and the item is a downloadable, non-live source.
									if( audioItem.isDownloadable() && !audioItem.source.isLive() )
									{
										activity.cacheService.startDownload(audioItem.uri);
									}
								}
								else
								{
									// Only the now playing item may stay playing or streaming
									if( cacheItem.status == CacheItem.CacheStatus.PLAYING ||
											cacheItem.status == CacheItem.CacheStatus.STREAMING )
									{
										// A row still marked PLAYING or STREAMING from earlier
										// playback is set to STOPPED unless it is the service's
										// current item on this same list.
										if( !isSameList || !isNowPlayingItem )
										{
											activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
											listChanged = true;
										}
									}
								}
							}

							// The now-playing row's status then follows the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and unchanged otherwise.
							if( isSameList && isNowPlayingItem )
							{
								String nowPlayingUri = audioItem.uri;
								if( activity.audioService.isPlaying() )
								{
									if( activity.audioService.isStreaming() )
									{
										activity.cacheService.setStatus(nowPlayingUri, CacheItem.CacheStatus.STREAMING);
									}
									else
									{
										activity.cacheService.setStatus(nowPlayingUri, CacheItem.CacheStatus.PLAYING);
									}
									listChanged = true;
								}
								else if( activity.audioService.isPaused() )
								{
									activity.cacheService.setStatus(nowPlayingUri, CacheItem.CacheStatus.PAUSED);
									listChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// No service there, so only check the files
					for( int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++ )
					{
						// Unlike the branch above, this loop starts no downloads and leaves
						// PLAYING and STREAMING statuses as they are.
						AudioItem audioItem = activity.playlist.getItem(i);
						if( audioItem != null )
						{
							String fromUri = audioItem.uri;

							if( activity.cacheService.hasItem(fromUri) )
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

								if( cacheItem.downloaded )
								{
									// Update status to show current state
									boolean fileExists = false;
									if( cacheEnabled )
									{
										fileExists = activity.cacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
									}
									if( !fileExists )
									{
										activity.cacheService.setCompleted(fromUri, false);
										listChanged = true;
									}
								}
								else
								{
									// Not marked to keep - doesn't matter if already downloaded
									if( cacheItem.status == CacheItem.CacheStatus.DOWNLOADED )
									{
										boolean fileExists = false;
										if( cacheEnabled )
										{
											fileExists = activity.cacheService != null &&
													cacheItem.fileName != null &&
													cacheItem.fileName.length() > 0 &&
													new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
										}
										if( fileExists )
										{
											activity.cacheService.setCompleted(fromUri, true);
										}
										else
										{
											activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
										}
										listChanged = true;
									}
								}
							}
						}
					}
				}
			}
			else if( activity.playlist != null )
			{
				AudioCacheService service = activity.cacheService;
			}

			return listChanged;
		}

		/**
		 * Redraws the whole list only when doInBackground reported a change and the list view
		 * exists.
		 */
		@Override
		protected final void onPostExecute(Object syncChanges)
		{
			Boolean listWasChanged = (Boolean)syncChanges;
			if( !isCancelled() )
			{
				if( listWasChanged && activity.recyclerView != null )
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{

		}
	}

	////////////////////////////////////////////////////////////////////
	// END AUDIOCACHESERVICE
	////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////
	// BEGIN POSITION BLINKER
	////////////////////////////////////////////////////////////////////

	private boolean blinkVisible = false;
	/**
	 * Each run shows or hides the time view and flips blinkVisible, so repeated runs make the
	 * elapsed time blink. It is started on PAUSED, and stopped on other states and in onStop.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if( timeCurrentView != null )
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	////////////////////////////////////////////////////////////////////
	// END POSITION BLINKER
	////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////
	// BEGIN SEEK LOCATION UPDATER
	////////////////////////////////////////////////////////////////////

	private final Handler handler = new Handler();

	/**
	 * Reads the service position once and re-posts itself on the seek bar every 1000 ms while the
	 * service is playing, so it stops by itself after a pause or stop. A position of -1 is shown
	 * as 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if( audioService != null && seekBar != null )
			{
				int position = audioService.getCurrentPosition();
				if( position != -1 )
				{
					seekBar.setProgress(position);

					if( timeCurrentView == null )
					{
						timeCurrentView = (TextView)findViewById(R.id.time_current);
					}
					if( timeCurrentView != null )
					{
						timeCurrentView.setText(TimeFormatter.format(position));
					}
				}
				else
				{
					seekBar.setProgress(position);

					if( timeCurrentView == null )
					{
						timeCurrentView = (TextView)findViewById(R.id.time_current);
					}
					if( timeCurrentView != null )
					{
						timeCurrentView.setText("0:00");
					}
				}

				// Check again if still going
				if( audioService.isPlaying() )
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	////////////////////////////////////////////////////////////////////
	// END SEEK LOCATION UPDATER
	////////////////////////////////////////////////////////////////////

	@Override
	public void onClick(View v)
	{
		if( v != null )
		{
			int id = v.getId();
			// Play hands this activity's playlist to the service and starts it at the playlist's
			// current index, or at 0 when there is no playlist.
			if( id == R.id.play )
			{
				if( audioService != null )
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.dalrinor.ringtonemotorola.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dalrinor.ringtonemotorola.extra.PLAYER_TYPE", 1);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if( id == R.id.pause )
			{
				if( audioService != null )
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if( id == R.id.stop )
			{
				if( audioService != null )
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if( id == R.id.prev )
			{
				// When the service plays this list, prev and next are sent to the service.
				// Otherwise only the local playlist's index moves, and the rows are redrawn to
				// show it without starting playback.
				if( isPlaybackActive() )
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if( playlist != null )
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if( id == R.id.next )
			{
				if( isPlaybackActive() )
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if( playlist != null )
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			}
			else if( id == R.id.indicator_shuffle )
			{
				Playlist.ShuffleMode mode = getShuffleMode();

				if( mode == Playlist.ShuffleMode.SEQUENTIAL )
				{
					mode = Playlist.ShuffleMode.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if( id == R.id.indicator_repeat )
			{
				Playlist.RepeatMode mode = getRepeatMode();

				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode. Example: a tap in ONE_TRACK stores ALL_TRACKS and shows
				// repeating_all_songs.
				switch( mode )
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////
	// BEGIN AndromoActivity
	////////////////////////////////////////////////////////////////////

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Soundboard";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio368177_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isParentReachable()
	{
		// The parent screen is reachable only when the material theme is available.
		return themeHelper.isThemeAvailable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Restores the saved state and reads the autoplay extra, then sets up the playlist. An
		// expandable list is requested from the playlist manager unless the manager is already
		// busy. A plain list is built here from resource arrays and shown at once.
		super.onCreate(savedInstanceState);

		localBroadcaster = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio368177_activity_title);

		// Setup adapters
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if( stationId == -1 )
		{
			stationId = AppUtils.getCategoryId(this);
		}

		boolean showingTrackInfo = false; // Peek at saved instance to see if keeping old playlist regardless of time
		if( savedInstanceState != null )
		{
			// The field keeps only the saved flag, while the local flag also turns true when a
			// track info fetch was in progress.
			this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if( pendingTrackInfoItem != null )
			{
				showingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if( statusText != null )
			{
				showStatusText(statusText);
			}

			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if( intent != null )
		{
			// AutoPlayTrack names a row to play, with -1 for none. refreshAdapter or the service
			// connection acts on it, whichever first finds both a playlist and a bound service.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = false;

		// When the manager is neither loading nor expanding, this activity starts the work itself.
		// Otherwise it only restores flags and waits for the manager's broadcasts.
		if( !Audio368177_PlaylistManager.isLoadingOrExpanding(this) )
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio368177_track_types, R.array.Audio368177_track_files);
			if( playlistExpandable )
			{
				// Start expanding list immediately
				needRefreshAction = true;
				// The saved playlist file is accepted if it is no older than 86400000 ms, which is
				// one day. 0 is passed instead when the track info dialog was showing or loading.
				loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// A non-expandable list is built directly from the four track resource arrays
				// under the asset folder, with modes from getShuffleMode and getRepeatMode and the
				// class name as playlist id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio368177/playlist_835200_495624_368177";
				expander = expander.withTracks(this,
						R.array.Audio368177_track_files,
						R.array.Audio368177_track_titles,
						R.array.Audio368177_track_descriptions,
						R.array.Audio368177_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = getClass().getName();
				playlist = expander.build();

				refreshAdapter();
			}
		}
		else
		{
			// On a fresh start the flags are computed here; after recreation they were restored
			// from the saved state above.
			if( savedInstanceState == null )
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio368177_track_types, R.array.Audio368177_track_files);
			}

			// If expansion is still running, the spinner is requested again; showRefreshAction
			// defers it until the menu exists.
			if( Audio368177_PlaylistManager.isExpanding(this) )
			{
				showRefreshAction();
			}
		}

		// Allow volume hardware buttons to work
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show ad banner
		AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation at creation is kept for onPause, which compares against it to tell a
		// rotation from leaving the screen.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if( display != null )
		{
			displayRotation = display.getRotation();
		}
	}

	/**
	 * -1 until onCreate reads the display; after that it holds the display's rotation value.
	 */
	private int displayRotation = -1;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		// Setup share icon
		if( showShareAction )
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if( shareItem != null )
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if( shareItem != null )
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Setup refresh icon
		if( needRefreshAction )
		{
			// The item is kept so showRefreshAction and hideRefreshAction can swap its action
			// view, and a spinner requested before the menu existed is started now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if( startProgressPending )
			{
				showRefreshAction();
			}
		}
		else
		{
			// Without the refresh item, later spinner requests only set startProgressPending.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// handled starts true. Each case that does not act sets it false, which passes the item on
		// to the superclass.
		boolean handled = true;

		switch( item.getItemId() )
		{
			case R.id.share:
			{
				// Build what's playing dynamically in case it changes
				String nowPlayingText = "";
				// With a service, the share text is listening_to formatted with its now-playing
				// text, unless that is empty or equals no_track. The current item's uri follows
				// when it has one.
				if( audioService != null && audioService.hasNowPlaying() )
				{
					String serviceText = audioService.getNowPlayingText();
					if( serviceText != null && serviceText.length() > 0 && !serviceText.equals(getString(R.string.no_track)) )
					{
						nowPlayingText = getString(R.string.listening_to, serviceText);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if( audioItem != null && audioItem.hasUrl() )
					{
						if( nowPlayingText.length() > 0 )
						{
							nowPlayingText += " ";
						}
						nowPlayingText += audioItem.uri;
					}
				}
				else if( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					// Without a service, the playlist's current item is described by
					// buildNowPlayingText.
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}

				// If we have no track title, show station title
				if( nowPlayingText.length() == 0 )
				{
					nowPlayingText = getString(R.string.listening_to, AppUtils.getCategoryName(this, stationId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				break;
			}
			// The repeat menu entries change the mode without a toast, because the message passed
			// is null.
			case R.id.repeat_mode_off:
				if( playlist != null )
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if( playlist != null )
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if( playlist != null )
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
				break;
			}
			case R.id.goto_current_track:
			{
				if( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					// Scrolls so that the current row sits at the top of the list.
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
				// The list position is saved first so that refreshAdapter can scroll back to it
				// when the expanded list arrives.
				saveListPosition();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				break;
			}
			case R.id.stop:
			{
				if( audioService != null )
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			default:
				handled = false;
				break;
		}

		if( !handled )
		{
			if( super.onOptionsItemSelected(item) )
			{
				return true;
			}
			return false;
		}

		return true;
	}

	@Override
	public void onItemClick(int playlistIndex)
	{
		// Negative positions are ignored.
		if( playlistIndex < 0 )
		{
			return;
		}

		playTrackAt(playlistIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onItemContextMenu(ContextMenu menu, int position)
	{
		// Menu group ids 1 to 4 and 6 encode the action and the item id is the row position;
		// onContextItemSelected reads them back. The ringtone entry also requires a phone radio.
		if( playlist != null && playlist.isValidIndex(position) )
		{
			// Set context menu header title
			AudioItem audioItem = playlist.getItem(position);
			if( audioItem != null )
			{
				menu.setHeaderTitle(audioItem.title);
			}
			else
			{
				// Catch-all
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Setup context menu items
			if( ringtoneEnabled && hasTelephony() )
			{
				menu.add(RINGTONE_REQUEST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if( notificationEnabled )
			{
				menu.add(NOTIFICATION_REQUEST, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if( alarmEnabled )
			{
				menu.add(ALARM_REQUEST, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if( shareEnabled )
			{
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from the write settings screen, a granted permission lets the stored request
		// continue to the storage permission check; otherwise the request is dropped.
		if( requestCode == WRITE_SETTINGS_REQUEST )
		{
			if( canWriteSettings() )
			{
				if( pendingPermissionRequest != -1 && pendingTrackIndex != -1 )
				{
					checkPermissionThenSet(pendingPermissionRequest, pendingTrackIndex);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Set repeat mode check mark
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if( repeatModeItem != null )
		{
			SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
			if( repeatModeSubMenu != null )
			{
				// Checks the submenu entry for the stored repeat mode, with OFF's entry as the
				// default id.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch( repeatMode )
				{
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
				}

				MenuItem repeatModeChecked = repeatModeSubMenu.findItem(menuItemId);
				if( repeatModeChecked != null )
				{
					repeatModeChecked.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// A track info row (group 6) keeps the item in pendingTrackInfoItem and opens progress
		// dialog 3, whose onPrepareDialog starts the fetch.
		if( itemId != -1 && item.getGroupId() == 6 )
		{
			if( playlist != null )
			{
				AudioItem audioItem = playlist.getItem(itemId); // We use context menu ID as array index here
				if( audioItem != null )
				{
					audioItem.source.isLive();
					pendingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
		}
		else if( itemId != -1 )
		{
			// Do actions that take place immediately with no pause/dialog
			int groupId = item.getGroupId();
			Intent intent;
			switch( groupId )
			{
				case RINGTONE_REQUEST:
				{
					// Ringtone
					if( ringtoneEnabled )
					{
						// Without write settings access the user is asked first; both paths keep
						// the request type and the row for later steps. Example: choosing row 5 as
						// notification sound gives group 2 and item 5, and ends in setAsSound(5,
						// TYPE_NOTIFICATION).
						if( canWriteSettings() )
						{
							checkPermissionThenSet(RINGTONE_REQUEST, itemId);
						}
						else
						{
							requestWriteSettingsPermission(RINGTONE_REQUEST, itemId);
						}
					}
				}
				break;
				case NOTIFICATION_REQUEST:
					// Notification Sound
					if( notificationEnabled )
					{
						if( canWriteSettings() )
						{
							checkPermissionThenSet(NOTIFICATION_REQUEST, itemId);
						}
						else
						{
							requestWriteSettingsPermission(NOTIFICATION_REQUEST, itemId);
						}
					}
					break;
				case ALARM_REQUEST:
				{
					// Alarm Sound
					if( alarmEnabled )
					{
						if( canWriteSettings() )
						{
							checkPermissionThenSet(ALARM_REQUEST, itemId);
						}
						else
						{
							requestWriteSettingsPermission(ALARM_REQUEST, itemId);
						}
					}
				}
				break;
				case 4:
				{
					// Share
					if( shareEnabled )
					{
						intent = null;

						// Share describes the chosen row rather than the current one, with the
						// station name as fallback.
						if( playlist != null )
						{
							AudioItem audioItem = playlist.getItem(itemId);
							if( audioItem != null )
							{
								String nowPlayingText = buildNowPlayingText(audioItem);

								// If we have no track title, show station title
								if( nowPlayingText.length() == 0 )
								{
									nowPlayingText = getString(R.string.listening_to, AppUtils.getCategoryName(this, stationId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

						if( intent != null )
						{
							startActivity(intent);
						}
					}
					break;
				}
				case 11:
				{
					// Play Now
					if( playlist != null )
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if( audioItem != null )
						{
							if( audioItem.isDownloadable() && !audioItem.source.isLive() )
							{
								// Create the PendingIntent that will launch Audio Player
								PendingIntent playWhenDone;
								// Each PendingIntent gets its own IdGenerator request code.
								// PendingIntent matching ignores extras, so an equal intent with
								// the same code would reuse an earlier one.
								int requestCode = IdGenerator.next();

								Playlist currentPlaylist = playlist;
								String itemTitle = audioItem.title;

								// The play intent carries the track index, player type, playlist
								// id, manager prefix, the title when there is one, and a
								// PendingIntent that reloads the saved playlist file.
								intent = new Intent("com.dalrinor.ringtonemotorola.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("com.dalrinor.ringtonemotorola.extra.TRACK_INDEX", itemId);
								intent.putExtra("com.dalrinor.ringtonemotorola.extra.PLAYER_TYPE", 1);
								if( currentPlaylist != null )
								{
									intent.putExtra("com.dalrinor.ringtonemotorola.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								intent.putExtra("com.dalrinor.ringtonemotorola.extra.PLAYLIST_MANAGER_PREFIX", Audio368177_PlaylistManager.getPrefix());
								if( itemTitle != null && !itemTitle.isEmpty() )
								{
									intent.putExtra("com.dalrinor.ringtonemotorola.extra.TITLE", itemTitle);
								}

								Intent loadIntent = Audio368177_PlaylistManager.createLoadIntent(this, "Audio368177_playlist.json");
								intent.putExtra("com.dalrinor.ringtonemotorola.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

								// playWhenDone goes with the download request, through the bound
								// cache service or, when unbound, a DOWNLOAD intent with AUTOPLAY
								// set.
								playWhenDone = PendingIntent.getService(this, requestCode, intent, 0);
								if( playWhenDone != null )
								{
									// Start download
									if( cacheService != null )
									{
										cacheService.startDownload(audioItem.uri, false, true, playWhenDone);
									}
									else
									{
										intent = new Intent("com.dalrinor.ringtonemotorola.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.dalrinor.ringtonemotorola.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.dalrinor.ringtonemotorola.extra.AUTOPLAY", true);
										intent.putExtra("com.dalrinor.ringtonemotorola.extra.AUTOPLAY_INTENT", playWhenDone);
										startService(intent);
									}

									getEventName();
									getActivityTitleForAnalytics();
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}

					break;
				}
				case 12:
				{
					// Download
					if( playlist != null )
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if( audioItem != null )
						{
							if( audioItem.isDownloadable() && !audioItem.source.isLive() )
							{
								if( cacheService != null )
								{
									cacheService.startDownload(audioItem.uri);
								}
								else
								{
									intent = new Intent("com.dalrinor.ringtonemotorola.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dalrinor.ringtonemotorola.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.dalrinor.ringtonemotorola.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				}
				case 13:
				{
					// Cancel Download
					if( playlist != null && cacheService != null )
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if( audioItem != null )
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case 14:
				case 15:
				{
					// Play
					playTrackAt(itemId);

					getEventName();
					getActivityTitleForAnalytics();

					break;
				}
				case 16:
				{
					// Pause
					if( audioService != null && playlist != null )
					{
						// Check if current track is already playing
						boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
						// Pause and stop act only when this row is the service's current track on
						// this same list; otherwise nothing happens.
						boolean isSameTrackIndex = isSameList && playlist.isCurrentIndex(itemId);
						if( isSameList && isSameTrackIndex )
						{
							audioService.playerType = 1;
							audioService.setAutoPlay(false);

							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}

					break;
				}
				case 17:
				{
					// Stop
					if( audioService != null && playlist != null )
					{
						// Check if current track is already playing
						boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isSameTrackIndex = isSameList && playlist.isCurrentIndex(itemId);
						if( isSameList && isSameTrackIndex )
						{
							audioService.playerType = 1;
							audioService.setAutoPlay(false);

							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}

					break;
				}
				case 18:
				{
					// Reset Position
					if( audioService != null && playlist != null )
					{
						// Check if current track is already playing
						boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isSameTrackIndex = isSameList && playlist.isCurrentIndex(itemId);
						// Reset position zeroes the stored progress for the row, and for the
						// current track of the same list it also resets the service's playback.
						// The list is redrawn only when something was reset, which for other rows
						// needs a bound cache service.
						boolean isSet = false;
						if( isSameList && isSameTrackIndex )
						{
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();

							if( cacheService != null )
							{
								cacheService.setProgress(playlist.getTrackUri(itemId), 0);
							}
							isSet = true;
						}
						else
						{
							if( cacheService != null )
							{
								cacheService.setProgress(playlist.getTrackUri(itemId), 0);
								isSet = true;
							}
						}

						if( isSet )
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if( adapter != null )
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19:
				{
					// Delete Audio
					if( playlist != null )
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if( audioItem != null )
						{
							// Deletion goes through the bound cache service or, when unbound, a
							// DELETE intent to AudioCacheService.
							if( cacheService != null )
							{
								cacheService.deleteFile(audioItem.uri);
							}
							else
							{
								intent = new Intent("com.dalrinor.ringtonemotorola.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalrinor.ringtonemotorola.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default:
					// Unknown groups are passed on to the superclass.
					return super.onContextItemSelected(item);
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds the "listening to" text for an item
	 *
	 * @param item track to describe
	 * @return share text
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// Example: title Bells, artist Ann, album Live, no year and no url gives listening_to
		// formatted with Bells (Ann, Live). With only a year Y it would be Bells (Y). An item
		// without a title falls back to its uri, and a null item gives empty track text inside the
		// same format.
		String trackText = "";
		if( item != null )
		{
			String title = item.title;

			if( title != null && title.length() > 0 )
			{
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;

				boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
				boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean haveYear = trackYear != null && trackYear.length() > 0;
				if( haveArtist || haveAlbum || haveYear )
				{
					String titleArtistAlbum = "";
					titleArtistAlbum += title;
					titleArtistAlbum += " (";
					if( haveArtist )
					{
						titleArtistAlbum += trackArtist;
						if( haveAlbum )
						{
							titleArtistAlbum += ", ";
							titleArtistAlbum += trackAlbum;
						}
						if( haveYear )
						{
							titleArtistAlbum += ", ";
							titleArtistAlbum += trackYear;
						}
					}
					else if( haveAlbum )
					{
						titleArtistAlbum += trackAlbum;
						if( haveYear )
						{
							titleArtistAlbum += ", ";
							titleArtistAlbum += trackYear;
						}
					}
					else if( haveYear )
					{
						titleArtistAlbum += trackYear;
					}
					titleArtistAlbum += ")";

					title = titleArtistAlbum;
				}

				if( item.hasUrl() )
				{
					if( title.length() > 0 )
					{
						title += " ";
					}
					title += item.uri;
				}

				trackText = title;
			}
			else
			{
				String uri = item.uri;
				if( uri != null && uri.length() > 0 )
				{
					trackText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackText);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// requestCode is the request type that checkPermissionThenSet passed to
		// requestPermissions, so each case maps it to a RingtoneManager type. A denied permission
		// simply drops the request.
		switch( requestCode )
		{
			case RINGTONE_REQUEST:
			{
				// Set Ringtone
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case NOTIFICATION_REQUEST:
			{
				// Set Notification Sound
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_REQUEST:
			{
				// Set Alarm Sound
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared for every request code, including those handled by the superclass.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Playback stops when the screen is paused, unless the display rotation has changed since
		// onCreate. A changed rotation is treated as a configuration change, and playback
		// continues.
		if( audioService != null && audioService.isPlaying() )
		{
			Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			if( display != null )
			{
				int currentDisplayRotation = display.getRotation();
				if( displayRotation == currentDisplayRotation )
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
		}

		// configChanging is cleared here so that only onRetainCustomNonConfigurationInstance,
		// which runs later during a configuration change, can set it for onDestroy.
		saveListPosition();
		configChanging = false;
	}

	/**
	 * Remember the first fully visible list position
	 */
	private void saveListPosition()
	{
		if( layoutManager != null )
		{
			// The first fully visible row is stored. NO_POSITION, as with an empty list, becomes
			// 0. refreshAdapter scrolls back to this row.
			int firstCompleteVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if( firstCompleteVisiblePosition == RecyclerView.NO_POSITION )
			{
				firstCompleteVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if( editor != null )
				{
					editor.putInt("listIndex", firstCompleteVisiblePosition);
					// commit writes synchronously, so the value is stored before this method
					// returns.
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// An expandable list is refreshed on return. A manager status of EXPANDED starts a new
		// expansion, SAVED starts a load with the one-day age limit, and other statuses do
		// nothing.
		if( playlistExpandable )
		{
			AdHelper.resume();
			PlaylistStatus playlistStatus = Audio368177_PlaylistManager.loadStatus(this);
			if( playlistStatus == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if( playlistStatus == PlaylistStatus.SAVED )
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// onStop clears it
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		// serviceBindRequested prevents a second bindService while the first connection is still
		// pending.
		if( !serviceBound && !serviceBindRequested )
		{
			serviceBindRequested = true;

			// BIND_AUTO_CREATE creates the service if it is not running. The intent carries player
			// type 1, as the other service calls here do.
			Intent intent = new Intent("com.dalrinor.ringtonemotorola.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.dalrinor.ringtonemotorola.extra.PLAYER_TYPE", 1);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Broadcast receivers

		if( audioReceiver == null )
		{
			// Each receiver is created and registered once per start and unregistered and nulled
			// in onStop, so each is null again by the next onStart.
			IntentFilter filter = new IntentFilter("com.dalrinor.ringtonemotorola.broadcast.STATE_CHANGED");
			filter.addAction("com.dalrinor.ringtonemotorola.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalrinor.ringtonemotorola.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalrinor.ringtonemotorola.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalrinor.ringtonemotorola.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if( audioReceiver != null )
			{
				localBroadcaster.registerReceiver(audioReceiver, filter);
			}
		}

		if( ringtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter("com.dalrinor.ringtonemotorola.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalrinor.ringtonemotorola.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if( ringtoneReceiver != null )
			{
				localBroadcaster.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if( playlistReceiver == null )
		{
			IntentFilter filter = new IntentFilter("com.dalrinor.ringtonemotorola.Audio368177.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalrinor.ringtonemotorola.Audio368177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalrinor.ringtonemotorola.Audio368177.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalrinor.ringtonemotorola.Audio368177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalrinor.ringtonemotorola.Audio368177.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if( playlistReceiver != null )
			{
				localBroadcaster.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save playlist to disk
		if( playlistExpandable && !Audio368177_PlaylistManager.isSavingOrExpanding(this) )
		{
			// Skipped while the manager is already saving or expanding.
			savePlaylistFile();
		}

		// Stop sync agents
		if( syncTask != null )
		{
			// Cancelling also ends the sync loop early, since it checks isCancelled on each row.
			syncTask.cancel(true);
			syncTask = null;
		}

		// Disconnect from Audio Service, also when the bind has not connected yet
		if( serviceBound || serviceBindRequested )
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Broadcast receivers

		if( audioReceiver != null )
		{
			localBroadcaster.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if( ringtoneReceiver != null )
		{
			localBroadcaster.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if( playlistReceiver != null )
		{
			localBroadcaster.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear references to views
		trackTitleView = null;
		seekBar = null;
		blinker.stop();
		// Also clears startProgressPending, so the spinner does not restart with the next menu.
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int darkColor, int lightColor)
	{
		// -1 is ignored, keeping the previous color.
		if( darkColor != -1 )
		{
			toolbarColor = darkColor;
		}
	}

	@Override
	protected void onDestroy()
	{
		// configChanging is true only during a configuration change, so a rotation keeps the sound
		// playing while a real exit stops it.
		if( audioService != null && !configChanging && audioService.isPlaying() )
		{
			// Make sure service is not playing in background
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}

		// The fetch is cancelled and the pending item dropped together with the activity.
		if( metadataTask != null )
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackInfoItem = null;

		// Clearing the reference makes later checks treat the service as absent.
		audioService = null;

		super.onDestroy();

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);

		// The item is saved only while a fetch is pending; onCreate treats its presence as the
		// track info dialog being open.
		if( pendingTrackInfoItem != null )
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read now from the live view and stored; onPrepareDialog
		// scrolls back to it after recreation.
		if( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);

		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Leaving through the home key stops playback the same way onDestroy does, unless a
		// configuration change is under way.
		if( audioService != null && !configChanging && audioService.isPlaying() )
		{
			// Make sure service is not playing in background
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Don't stop service when rotation happens
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	// Dialog management

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch( id )
		{
			// Dialog 2 shows the track info. The inflated view is kept in trackInfoView so
			// onPrepareDialog and onSaveInstanceState can reach its fields. Closing by OK or by
			// cancel clears showingTrackInfo.
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			// Dialog 3 shows while info loads. Cancelling it cancels the running task and removes
			// the dialog, so the next request creates a fresh one; with no task running, cancel
			// changes no state here.
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if( metadataTask != null )
						{
							metadataTask.cancel(true);

							metadataTask = null;
							pendingTrackInfoItem = null;

							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default:
				return super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Inflated in onCreateDialog for dialog 2 and null until then.
	 */
	private View trackInfoView;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch( id )
		{
			case 2:
			{
				// Each section is shown only when its text is non-empty and set to GONE otherwise,
				// together with its heading and divider. The title instead falls back to
				// track_has_no_title.
				if( showingTrackInfo && trackInfoView != null )
				{
					TextView textView;

					// Track Title
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if( textView != null )
					{
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Artist
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
					{
						if( headingView != null )
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if( lineView != null )
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if( textView != null )
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if( headingView != null )
						{
							headingView.setVisibility(View.GONE);
						}
						if( lineView != null )
						{
							lineView.setVisibility(View.GONE);
						}
						if( textView != null )
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Album
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
					{
						if( headingView != null )
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if( lineView != null )
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if( textView != null )
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if( headingView != null )
						{
							headingView.setVisibility(View.GONE);
						}
						if( lineView != null )
						{
							lineView.setVisibility(View.GONE);
						}
						if( textView != null )
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Year
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if( trackInfoYear != null && trackInfoYear.length() > 0 )
					{
						if( headingView != null )
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if( lineView != null )
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if( textView != null )
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if( headingView != null )
						{
							headingView.setVisibility(View.GONE);
						}
						if( lineView != null )
						{
							lineView.setVisibility(View.GONE);
						}
						if( textView != null )
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Shoutcast info
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
					{
						if( headingView != null )
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if( lineView != null )
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if( textView != null )
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if( headingView != null )
						{
							headingView.setVisibility(View.GONE);
						}
						if( lineView != null )
						{
							lineView.setVisibility(View.GONE);
						}
						if( textView != null )
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Description
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
					{
						if( headingView != null )
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if( lineView != null )
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if( textView != null )
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Restore the saved scroll position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if( scrollView != null )
							{
								// Posted so that the scroll runs after the dialog has laid out its
								// text.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if( headingView != null )
						{
							headingView.setVisibility(View.GONE);
						}
						if( lineView != null )
						{
							lineView.setVisibility(View.GONE);
						}
						if( textView != null )
						{
							textView.setVisibility(View.GONE);
						}
					}
				}

				break;
			}
			case 3:
			{
				// Starts the fetch for pendingTrackInfoItem. Live streams go to ItemCallbacks
				// unless their url matches lastBadHtml. Asset tracks go to AssetInfoTask with an
				// opened file descriptor. Other tracks go to LocalInfoTask with the uri.
				final AudioItem audioItem = pendingTrackInfoItem;
				if( audioItem != null )
				{
					final String url = audioItem.uri;

					if( audioItem.source.isLive() )
					{
						// See if we can reuse previous info
						if( isNewHtml(url) )
						{
							pendingTrackInfoItem = audioItem;

							ItemCallbacks.ResultListener metadataListener = new Audio368177MetadataListener(this, audioItem);

							// Do async dialog load
							ItemCallbacks task = new ItemCallbacks(metadataListener);
							metadataTask = task;
							task.execute(url);
						}
						else
						{
							showTrackInfoDialog(audioItem, StreamMetadata.empty());
						}
					}
					else
					{
						pendingTrackInfoItem = audioItem;

						// Setup listener
						InfoCallback metadataListener = new Audio368177InfoCallback(this, audioItem);

						// Do async dialog load
						if( audioItem.isAsset() )
						{
							AssetInfoTask task = new AssetInfoTask(metadataListener);
							metadataTask = task;
							try
							{
								// Example: folder Audio368177/playlist_835200_495624_368177 and
								// uri a.mp3 give Audio368177/playlist_835200_495624_368177/a.mp3.
								// A null or empty folder leaves the uri as the path.
								String assetPath = url;
								String playlistFolder = playlist.folder;
								if( playlistFolder != null && !"".equals(playlistFolder) )
								{
									assetPath = playlistFolder + "/" + assetPath;
								}

								AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
								task.execute(assetFd);
							}
							catch( IOException ioException )
							{
								// For a missing asset the pending state is dropped, a toast names
								// the file, and Audio368177FallbackTask runs 2000 ms later.
								ioException.printStackTrace();

								metadataTask = null;
								pendingTrackInfoItem = null;

								if( handler != null )
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											// No such file
											Toast.makeText(Audio368177.this, getString(R.string.file_not_found_on_disk, url), Toast.LENGTH_LONG).show();
											if( handler != null )
											{
												handler.postDelayed(new Audio368177FallbackTask(Audio368177.this, audioItem), 2000);
											}
										}
									});
								}
							}
						}
						else
						{
							LocalInfoTask task = new LocalInfoTask(metadataListener);
							metadataTask = task;
							task.execute(url);
						}
					}
				}
				else
				{
					// With no pending item, an error toast is posted instead of a fetch.
					if( handler != null )
					{
						handler.post(new Audio368177ErrorToast(this));
					}
				}

				break;
			}
		}
	}

	/**
	 * Clears the pending fetch at once, then on the handler, created on the activity's thread,
	 * closes progress dialog 3, fills the track info fields and opens dialog 2. Non-empty stream
	 * metadata adds its description under the title and builds a status block. Artist, album and
	 * year are always cleared, so those sections stay hidden.
	 */
	void showTrackInfoDialog(final AudioItem track, final StreamMetadata info)
	{
		pendingTrackInfoItem = null;
		metadataTask = null;

		if( handler != null )
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					String shoutcastInfo;
					if( info != null && info != StreamMetadata.empty() )
					{
						String newline = System.getProperty("line.separator");

						String title = track.title;
						if( info.getDescription().length() > 0 )
						{
							title += newline + newline + info.getDescription();
						}
						trackInfoTitle = title;

						shoutcastInfo = "";
						// Example: online nonzero, 12 current and 50 max listeners gives the
						// online string, then current_listeners formatted with 12 and 50, then the
						// peak, max and bitrate lines, each separated by the platform line
						// separator.
						shoutcastInfo += info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						shoutcastInfo += newline;
						shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.maxListeners);
						shoutcastInfo += newline;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcastInfo += newline;
						shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcastInfo += newline;
						shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = track.title;

						shoutcastInfo = "";
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0; // Always start at top after loading into dialog

					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Stores the text for the saved state and shows it in the track title view, which is looked up
	 * once and cached.
	 */
	private void showStatusText(String text)
	{
		statusText = text;

		if( trackTitleView == null )
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if( trackTitleView != null )
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws
	 * IllegalArgumentException. Every caller here passes one of the three.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int stringId = 0;
		switch( ringtoneType )
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringId);
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, valid row, not a live
	 * stream, and telephony for ringtones. Each failure shows a toast. On success,
	 * SetRingtoneService receives the item, the playlist folder and the type, and its broadcasts
	 * are heard by SetRingtoneReceiver.
	 */
	private void setAsSound(int trackIndex, int ringtoneType)
	{
		if( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) )
		{
			if( playlist != null )
			{
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if( audioItem != null )
				{
					// Live streams can't be set as sounds
					if( audioItem.source.isLive() )
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					// Ringtones need telephony
					if( !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dalrinor.ringtonemotorola.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.dalrinor.ringtonemotorola.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dalrinor.ringtonemotorola.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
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
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * False for a null url or for one equal to lastBadHtml; while lastBadHtml is null, every
	 * non-null url counts as new.
	 */
	private boolean isNewHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Row to play once the service and the playlist are both ready; -1 when there is none.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Get an event name for this activity
	 *
	 * @return event name
	 */
	private static String getEventName()
	{
		return "Soundboard".toLowerCase() + "_event";
	}

	// Permissions

	/**
	 * Check the storage permission, then set the sound
	 *
	 * @param permissionRequest
	 * @param trackIndex
	 */
	private void checkPermissionThenSet(int permissionRequest, int trackIndex)
	{
		// The request is stored first, because the rationale dialog and the permission result
		// finish it later from callbacks. When storage permission is already granted, the sound is
		// set at once and the request cleared.
		this.pendingPermissionRequest = permissionRequest;
		this.pendingTrackIndex = trackIndex;

		// Android 6.0+ runtime permission check
		boolean shouldShowRationale = false;
		int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if( storagePermission != PackageManager.PERMISSION_GRANTED )
		{
			shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if( shouldShowRationale )
			{
				// Show an explanation to the user asynchronously, then request the permission
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int whichButton)
					{
						switch( whichButton )
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The request type doubles as the permission request code, which
								// onRequestPermissionsResult maps back to a sound type.
								ActivityCompat.requestPermissions(Audio368177.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								// Canceled
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Canceled
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audio368177.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingPermissionRequest);
			}
		}
		else
		{
			// An unknown request type sets nothing but is still cleared.
			switch( pendingPermissionRequest )
			{
				case RINGTONE_REQUEST:
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_REQUEST:
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_REQUEST:
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Generic confirmation dialog
	 *
	 * @param message
	 * @param okListener
	 * @param cancelListener
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same click listener serves both buttons, which is why the callers switch on
		// whichButton.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Request types 1 to 3 each serve three roles: context menu group id, runtime permission
	 * request code and pendingPermissionRequest value.
	 */
	private static final int RINGTONE_REQUEST = 1;
	private static final int NOTIFICATION_REQUEST = 2;
	private static final int ALARM_REQUEST = 3;
	/**
	 * Activity result code for the write settings screen, kept apart from the 1 to 3 range.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Explain why the write settings permission is needed and let the user proceed
	 */
	private void requestWriteSettingsPermission(int permissionRequest, int trackIndex)
	{
		// Stores the request, then asks the user before opening the system screen that grants this
		// package write settings access. The result returns to onActivityResult under
		// WRITE_SETTINGS_REQUEST. Declining or cancelling clears the stored request.
		this.pendingPermissionRequest = permissionRequest;
		this.pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int whichButton)
			{
				switch( whichButton )
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent askSetPermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri uri = Uri.parse("package:" + "com.dalrinor.ringtonemotorola");
						askSetPermissionIntent.setData(uri);
						startActivityForResult(askSetPermissionIntent, WRITE_SETTINGS_REQUEST);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						// Canceled
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				// Canceled
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Whether the app may write system settings (always true before Android 6.0)
	 *
	 * @return true if settings can be written
	 */
	private boolean canWriteSettings()
	{
		// From Android 6.0, writing system settings needs a special grant checked with
		// Settings.System.canWrite; earlier versions report true here.
		if( Build.VERSION.SDK_INT >=
				Build.VERSION_CODES.M )
		{
			if( Settings.System.canWrite(this) )
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return true;
		}
	}

	/**
	 * Check for telephony services; assumed present when no telephony manager is available
	 *
	 * @return true if the device has a phone radio
	 */
	private boolean hasTelephony()
	{
		// Starts true, so a device without a TelephonyManager counts as having telephony; only
		// PHONE_TYPE_NONE gives false.
		boolean hasTelephony = true;

		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if( telephonyManager != null )
		{
			// Check if device has Telephony services or not
			if( telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE )
			{
				hasTelephony = false;
			}
			else
			{
				hasTelephony = true;
			}
		}

		return hasTelephony;
	}

	////////////////////////////////////////////////////////////////////
	// BEGIN ACTION BAR MANAGEMENT
	////////////////////////////////////////////////////////////////////

	/**
	 * Stop the refresh progress indicator
	 */
	private void hideRefreshAction()
	{
		// Removes the spinner view from the refresh item and clears any deferred request, so a
		// later menu rebuild does not start it again.
		if( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressPending = false;
	}

	/**
	 * Start the refresh progress indicator, or remember to start it once the menu exists
	 */
	private void showRefreshAction()
	{
		// Without the menu item, the request is kept in startProgressPending and carried out in
		// onCreateOptionsMenu.
		if( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressPending = false;
		}
		else
		{
			startProgressPending = true;
		}
	}

	////////////////////////////////////////////////////////////////////
	// END ACTION BAR MANAGEMENT
	////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////
	// BEGIN SetRingtoneService BroadcastReceiver
	////////////////////////////////////////////////////////////////////

	/**
	 * Receive broadcasts from the set ringtone service
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if( "com.dalrinor.ringtonemotorola.SetRingtoneService.RINGTONE_SET".equals(action) )
			{
				// Nothing to do here
			}
			else if( "com.dalrinor.ringtonemotorola.SetRingtoneService.ERROR".equals(action) )
			{
				// Nothing to do here
			}
		}
	}

	////////////////////////////////////////////////////////////////////
	// END SetRingtoneService BroadcastReceiver
	////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////
	// BEGIN PlaylistManager BroadcastReceiver
	////////////////////////////////////////////////////////////////////

	/**
	 * Receive broadcasts from the playlist manager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// autoStartService is decided against the old playlist, before that playlist is
			// replaced below.
			if( "com.dalrinor.ringtonemotorola.Audio368177.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
			{
				// Hand the loaded list to the service if it has none or the same one
				boolean autoStartService = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				// Repeat and shuffle modes are read before the swap and copied onto the loaded
				// list, so the current settings replace those stored with the file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio368177_PlaylistManager.getCurrentPlaylist();
				if( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync up service playlist
					syncServicePlaylist(playlist);

					refreshAdapter();
					// Only this branch saves; expandPlaylist instead sends SAVE_AFTER_EXPANDING
					// with its request.
					savePlaylistFile();

					if( autoStartService )
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			}
			else if( "com.dalrinor.ringtonemotorola.Audio368177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
			{
				// We'll still need to expand it immediately
				expandPlaylist();
			}
			else if( "com.dalrinor.ringtonemotorola.Audio368177.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
			{
				boolean autoStartService = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Set playlist again with more info
				Playlist loadedPlaylist = Audio368177_PlaylistManager.getCurrentPlaylist();
				if( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync up service playlist
					syncServicePlaylist(playlist);

					refreshAdapter();

					if( autoStartService )
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

				// The spinner started by expandPlaylist ends here or on ERROR_EXPANDING.
				hideRefreshAction();
			}
			else if( "com.dalrinor.ringtonemotorola.Audio368177.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
			{
				// Nothing to do here
			}
			else if( "com.dalrinor.ringtonemotorola.Audio368177.PlaylistManager.broadcast.ERROR".equals(action) )
			{
				String status = intent.getStringExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.STATUS");
				if( status != null )
				{
					// valueOf throws IllegalArgumentException for a status name it does not know.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch( playlistStatus )
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							// Nothing to do here
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////
	// END PlaylistManager BroadcastReceiver
	////////////////////////////////////////////////////////////////////

	/**
	 * Give the service the loaded playlist, keeping the service's current track
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		// Gives the service the loaded list while keeping it on the item it is playing. A service
		// holding a different playlist is left alone. Otherwise, when the service's index is -1 or
		// points at another item, its current item is searched for in the loaded list, first as an
		// item and then by uri, and made current. Example: index -1 with the current item at
		// position 4 of the loaded list makes 4 current.
		if( audioService != null && loadedPlaylist != null )
		{
			Playlist serviceList = audioService.getPlaylist();
			if( serviceList != null )
			{
				Playlist.clearCache();

				if( !serviceList.matches(playlist) )
				{
					if( !serviceList.isSamePlaylist(loadedPlaylist) )
					{
						return;
					}

					int serviceTrackIndex = serviceList.getCurrentIndex();
					if( serviceTrackIndex == -1 || !AudioItem.isSame(serviceList.getItem(serviceTrackIndex), audioService.getCurrentItem()) )
					{
						// Look up the service's current item in the loaded list, by item and then by uri
						AudioItem currentItem = audioService.getCurrentItem();
						if( currentItem != null )
						{
							serviceTrackIndex = loadedPlaylist.indexOf(currentItem);
							if( serviceTrackIndex == -1 )
							{
								serviceTrackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							serviceTrackIndex = -1;
						}
					}

					if( loadedPlaylist.isValidIndex(serviceTrackIndex) )
					{
						loadedPlaylist.setCurrentIndex(serviceTrackIndex);
					}
				}

				// The service's listIndex is copied onto the loaded list whenever the service
				// already has a playlist.
				loadedPlaylist.listIndex = audioService.getListIndex();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Ask the playlist manager to load the saved playlist
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// Asks the manager to load the saved file if it is no older than maxAgeMillis; the
		// receiver registered in onStart handles the LOADED or NOT_LOADED broadcast that follows.
		Intent intent = new Intent("com.dalrinor.ringtonemotorola.Audio368177.PlaylistManager.action.LOAD", null, this, Audio368177_PlaylistManager.class);
		intent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.FILENAME", "Audio368177_playlist.json");
		intent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void refreshAdapter()
	{
		// Binds the playlist to the list by creating the adapter once and swapping its playlist
		// after that, then scrolls to the saved position and handles any pending autoplay.
		if( recyclerView == null )
		{
			return;
		}

		if( recyclerView.getAdapter() == null )
		{
			RecyclerView.Adapter adapter = new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio368177);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if( playlistAdapter != null )
			{
				playlistAdapter.setPlaylist(playlist);
			}
		}

		// Load list state if available
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if( prefs != null )
		{
			// listIndex is written by saveListPosition; 0 when none was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if( layoutManager != null )
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Handle a pending autoplay request
		if( playlist != null && audioService != null )
		{
			// A requested track plays only if the service is stopped or is paused on another list.
			// The request is consumed either way.
			if( autoPlayTrackIndex >= 0 )
			{
				boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if( audioService.isStopped() || (audioService.isPaused() && !isSameList) )
				{
					playTrackAt(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
			}
			else if( autoPlayOnStart )
			{
				boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if( audioService.isStopped() || (audioService.isPaused() && !isSameList) )
				{
					playTrackAt(0);
				}
			}
			else
			{
				return;
			}

			autoPlayOnStart = false;
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Reads the stored mode name from the preferences file that setRepeatMode writes,
		// defaulting to OFF; valueOf throws for an unknown name. The playlist and service
		// fallbacks apply only when no preferences object is returned.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.dalrinor.ringtonemotorola.SoundBoardActivity", MODE_PRIVATE);
		if( prefs != null )
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if( repeatMode == null )
		{
			if( playlist != null )
			{
				repeatMode = playlist.repeatMode;
			}
			else if( audioService != null )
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

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if( shuffleMode == null )
		{
			if( playlist != null )
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if( audioService != null )
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void expandPlaylist()
	{
		// Expand resource file to playlist instance
		Intent intent = new Intent("com.dalrinor.ringtonemotorola.Audio368177.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio368177_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio368177.this);
		expander.folder = "Audio368177/playlist_835200_495624_368177";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = Audio368177.this.getClass().getName();
		Audio368177_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.FILES_RES_ID", R.array.Audio368177_track_files);
		intent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio368177_track_titles);
		intent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio368177_track_descriptions);
		intent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio368177_track_types);
		intent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.FILENAME", "Audio368177_playlist.json");
		intent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start async expanding and refresh list afterwards
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Write the current playlist to the default playlist file
	 */
	private void savePlaylistFile()
	{
		// The playlist is handed over through the manager's static setter before the SAVE request
		// starts, since the intent carries only the file name.
		Intent intent = new Intent("com.dalrinor.ringtonemotorola.Audio368177.PlaylistManager.action.SAVE", null, this, Audio368177_PlaylistManager.class);
		intent.putExtra("com.dalrinor.ringtonemotorola.PlaylistManager.extra.FILENAME", "Audio368177_playlist.json");
		Audio368177_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Applies the mode to the service and to the playlist, and stores its name for getRepeatMode.
	 * The message, if any, is shown in one reused Toast whose text is replaced on each call.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Update service
		if( audioService != null )
		{
			audioService.setRepeatMode(repeatMode);
		}

		if( playlist != null )
		{
			playlist.repeatMode = repeatMode;
		}

		// Store repeat mode
		SharedPreferences sharedPreferences = getSharedPreferences("com.dalrinor.ringtonemotorola.SoundBoardActivity", MODE_PRIVATE);
		if( sharedPreferences != null )
		{
			SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
			if( preferencesEditor != null )
			{
				preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
				preferencesEditor.commit();
			}
		}

		// Notify user
		if( message != null && message.length() > 0 )
		{
			if( message != null && message.length() > 0 )
			{
				if( toast == null )
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if( toast != null )
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Makes the row current. When the adapter has that row and a service is bound, hands the
	 * playlist to the service and sends the play action for the row. recyclerView must exist,
	 * since its adapter is read without a null check on the view. If the binding was lost, the
	 * same play intent is used to bind again.
	 */
	private void playTrackAt(int playlistIndex)
	{
		if( playlist != null )
		{
			playlist.setCurrentIndex(playlistIndex);
		}

		// Get the current track
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(playlistIndex) : null;
		if( audioItem != null && audioService != null )
		{
			// Update playlist and start playing
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);

			// Start the service player
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalrinor.ringtonemotorola.extra.TRACK_INDEX", playlistIndex);
			startService(intent);

			// Makes showStatusText look the title view up again.
			trackTitleView = null;

			if( !serviceBound )
			{
				serviceBindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Feature switches for the share menu action and the four context menu entries; all are true
	 * here.
	 */
	private boolean showShareAction = true;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
}
