package com.meldarex.sabou3;

/**
 * The player's side of the playlists: it keeps the playlist that the PlaylistManager last loaded
 * or expanded.
 */
public final class AudioService
{
	/**
	 * Written from the PlaylistManager's worker thread; volatile makes the new value visible to
	 * other threads.
	 */
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded)
	{
		playlist = expanded;
	}
}
