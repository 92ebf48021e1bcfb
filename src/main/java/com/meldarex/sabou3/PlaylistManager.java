package com.meldarex.sabou3;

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
 * An {@link IntentService} that loads, expands and saves playlists on a separate handler
 * thread and reports the results through local broadcasts.
 */
public class PlaylistManager extends IntentService {
	public static final String ACTION_LOAD =
			"com.example.sabou3.Audioplayer_1589842451_56273244f3.PlaylistManager.action.LOAD";

	public static final String ACTION_EXPAND =
			"com.example.sabou3.Audioplayer_1589842451_56273244f3.PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE =
			"com.example.sabou3.Audioplayer_1589842451_56273244f3.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL =
			"com.example.sabou3.Audioplayer_1589842451_56273244f3.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.example.sabou3.Audioplayer_1589842451_56273244f3.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.example.sabou3.Audioplayer_1589842451_56273244f3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.example.sabou3.Audioplayer_1589842451_56273244f3.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.example.sabou3.Audioplayer_1589842451_56273244f3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_ERROR =
			"com.example.sabou3.Audioplayer_1589842451_56273244f3.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME =
			"com.example.sabou3.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_PLAYLIST_ID =
			"com.example.sabou3.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.example.sabou3.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID =
			"com.example.sabou3.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID =
			"com.example.sabou3.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.example.sabou3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.example.sabou3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_STATUS =
			"com.example.sabou3.PlaylistManager.extra.STATUS";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.example.sabou3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// SharedPreferences
	private static final String PREFS_NAME =
		"com.example.sabou3.Audioplayer_1589842451_56273244f3.PlaylistManager";

	public static String getPrefsKeyPrefix()
	{
		// Callers can use this to build keys inside the same preferences namespace used for the
		// status.
		return PREFS_NAME + ".";
	}

	// the last loaded Playlist object, if any.
	private static Playlist sharedPlaylist = null;

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

	/**
	 * Creates an Intent that can be sent (using {@linkplain #startService}) to start this
	 * service to read the specified file in the background.
	 *
	 * @param context Context from which to create the Intent.
	 * @param filename the filename of the file to read.
	 * @return the Intent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
			PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the staleness check in loadPlaylist. Without this extra, onHandleIntent
		// would apply its one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are written from onStartCommand on the main thread and read on the worker
	 * thread. volatile keeps those writes visible to the other thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistReader playlistReader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Starts as UNKNOWN in memory only. Nothing is stored until the first setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Runs on the worker thread. Returns null when the file is missing, unreadable, stale, failed
	 * or cancelled. In every case the reason is left in status.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can cancel the read in progress.
		playlistReader = new Playlist.PlaylistReader();
		if(playlistReader != null)
		{
			try
			{
				// The time is taken before reading, so the age is measured against the moment the
				// load began and not when it finished.
				final long now = System.currentTimeMillis();
				// FileNotFoundException comes only from the reader's missing-file check. Every
				// other failure arrives as IOException.
				playlistReader.read(this, filename);
				// A cancelled read returns null here with status still at LOADING. onHandleIntent
				// then reports CANCELLED_LOADING.
				if(!playlistReader.isCancelled()
					&& playlistReader.readState != Playlist.PlaylistReader.ReadState.FAILED)
				{
					// Example: with the one-day default of 86,400,000 ms, a file written
					// 90,000,000 ms before the load began is STALE.
					final long age = now - playlistReader.timestamp;
					// A max age of zero or less turns the age check off. createLoadIntent passes 0
					// for that reason. A negative age means the file's timestamp lies in the
					// future, and that is also treated as stale.
					if(maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs))
					{
						// file too old
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// The playlist shares the reader's track list.
						playlist = new Playlist(playlistReader, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before the LOADED
						// broadcast that onHandleIntent sends later.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(playlistReader.readState == Playlist.PlaylistReader.ReadState.FAILED)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				// an expected condition; not an error per se
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// Null or empty input skips the write and ends with ERROR_SAVING and an error broadcast.
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The reader doubles as the writer and replaces the field. A cancel during the save
			// therefore marks only this writer, and write never checks that mark.
			playlistReader = new Playlist.PlaylistReader(playlist);
			if(playlistReader != null)
			{
				try
				{
					playlistReader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// broadcast a message indicating that the playlist was saved.
					broadcastPlaylistSaved(filename);
					return;
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		// Only reached when the input check failed or write threw, because success returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		// filename may be null or empty here. broadcastError adds it only when it is not null.
		broadcastError(filename, null);
	}

	/**
	 * Reads the persisted status, so other components can ask without a reference to the service.
	 * It returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
			contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException when the stored text names no PlaylistStatus
			// constant.
			result = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Every status change is stored as well as held in the field, so readStatus and the is*
	 * helpers see it from outside.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		saveStatusPref("STATUS", status);
	}

	private void saveStatusPref(final String key, final PlaylistStatus status)
	{
		final SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the value is on disk before the next step, such
				// as a broadcast, can prompt a reader to check it.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so setStatus has to run before each call.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public PlaylistManager() {
		super("PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled, since every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A reader that is done or failed keeps its state. Only one that is still pending or running
	 * is marked cancelled.
	 */
	@Override
    public void onDestroy()
	{
		// only interrupt the playlist reader if the status is not already set as SAVING.
			if((status!= PlaylistStatus.SAVING) && (playlistReader!=null) && (playlistReader.readState== Playlist.PlaylistReader.ReadState.PENDING||(playlistReader.readState== Playlist.PlaylistReader.ReadState.RUNNING)))
		{
            playlistReader.readState= Playlist.PlaylistReader.ReadState.CANCELLED;

		}
		// Only a pending or running expander is cancelled, so a finished one stays DONE.
		if(playlistExpander != null && ((playlistExpander.state== Playlist.PlaylistExpander.ExpandState.PENDING)||(playlistExpander.state== Playlist.PlaylistExpander.ExpandState.RUNNING)))
		{
			playlistExpander.cancel();
		}

        super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				// set status to loading.
				setStatus(PlaylistStatus.LOADING);
				// get the filename of the file to load.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// get the maximum acceptable age of the file, in milliseconds (one day by default).
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				// A null or empty name ends at once with ERROR_LOADING. The error broadcast
				// carries an empty name, but not a null one.
				if(filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
				}
				else
				{
					// set status to error and broadcast an error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// check if this service has been cancelled while playlist was being loaded.
				if(cancelled || (playlistReader != null && playlistReader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled()))
				{
					// set status to cancelled loading and broadcast an error.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// The error broadcast carries the filename but no playlist id.
					broadcastError(filename, null);
				}
				else
				{
					if(playlist != null)
					{
						{
							// broadcast a message indicating that the playlist was loaded, and
							// include the playlist's ID.
							if(playlist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only on success, so a failed
								// load keeps the previous one available for EXPAND and SAVE.
								setSharedPlaylist(playlist);
								// LOADED carries the filename and the id, but no status.
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
					else
					{
						// broadcast a message indicating that the playlist was not loaded.
						final Intent broadcastIntent = new Intent();
						// Status here is NOT_FOUND, STALE or ERROR_LOADING, and it goes out in
						// EXTRA_STATUS.
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				Playlist newPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// what playlist are we expanding?
				final Playlist oldPlaylist = getSharedPlaylist();
				if(oldPlaylist != null)
				{
					final String oldPlaylistId = oldPlaylist.id;
					// resource IDs of the string arrays that hold the track data.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save is requested only with a non-empty filename and the extra set to
					// true.
					final boolean saveAfterExpanding = (!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if(!cancelled)
					{
						if(oldPlaylist != null)
						{
							final Resources resources = this.getResources();
							if(resources != null)
							{
								// The expander starts from the old playlist's id and tracks, and
								// the resource arrays are appended to them.
								playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id,
									oldPlaylist.tracks);
								if(playlistExpander != null)
								{
									// read the track data from the string array resources.
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions =
										resources.getStringArray(descriptionsResId);
									final String[] trackTypes =
										resources.getStringArray(trackTypesResId);
									// carry over data from the old playlist.
									playlistExpander.title = oldPlaylist.title;
									playlistExpander.category = oldPlaylist.category;
									playlistExpander.description = oldPlaylist.description;
									playlistExpander.options = oldPlaylist.options;
									// expand the playlist.
									newPlaylist = playlistExpander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
								}
							}
						}
					}
					// The cancel flag and the expander's own one are checked after build, so a
					// cancel that arrives before or mid-expansion is reported instead of EXPANDED.
					if(cancelled || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						// expansion was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else
					{
						if(newPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the new playlist before the EXPANDED broadcast is
							// sent and before the shared playlist is replaced.
							AudioService.onPlaylistExpanded(newPlaylist);
						}
						else
						{
							// newPlaylist is null here only when no resources were available.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldPlaylistId);
						}
						if(newPlaylist != null)
						{
							// broadcast a message indicating that the playlist was expanded.
							if(newPlaylist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// the new expanded playlist replaces the old loaded playlist.
								setSharedPlaylist(newPlaylist);
								// broadcast the ID of the now expanded playlist, which replaced the
								// non-expanded playlist.
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// should the expanded playlist be saved?
							if(saveAfterExpanding)
							{
								// Runs after the EXPANDED broadcast, so status moves on to SAVING
								// and then to SAVED or ERROR_SAVING.
								savePlaylist(newPlaylist, filename);
							}
						}
					}
				}
				else
				{
					// set status to error and broadcast an error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Without a loaded playlist there is nothing to expand. The error carries
					// neither filename nor id.
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// SAVING is set here, ahead of savePlaylist, so isBusy reports true from the
				// moment the request is taken.
				setStatus(PlaylistStatus.SAVING);
				// get the filename of the file to save.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no shared playlist yet, this ends in ERROR_SAVING.
				savePlaylist(getSharedPlaylist(), filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Handles the cancel action: sets the "cancelled" flag, stops any running reader or
	 * expander and stops this service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel has to act here, on the main thread, because onHandleIntent would only see it
		// after the current work finished. super still queues the intent, and onHandleIntent
		// ignores it.
		if(intent != null)
		{
			if(ACTION_CANCEL.equals(intent.getAction()))
			{
				// These writes reach the worker thread through the volatile fields.
				cancelled = true;
				if(playlistReader!=null)
				{
					playlistReader.readState= Playlist.PlaylistReader.ReadState.CANCELLED;
				}
				if(playlistExpander!=null)
				{
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which also cancels any reader or expander that is
				// still active.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * These helpers read the stored status, which nothing here resets when the service stops. A
	 * service that ends without finishing still reads as LOADING or EXPANDING.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		// Expanding counts as loading too. isBusy covers saving and expanding, but not loading.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isBusy(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
