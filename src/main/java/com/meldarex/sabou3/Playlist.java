/*
 * Holds a playlist's fields and tracks, and the two ways to make one. PlaylistReader fills its
 * fields from a JSON file in the app's files folder or writes them there, and the
 * Playlist(PlaylistReader, Context) constructor takes them over. PlaylistExpander starts from a
 * copy of a track list, appends tracks from parallel arrays and builds a new Playlist. Both
 * helpers keep a volatile state that another thread can set to CANCELLED to stop them between
 * tracks.
 */
package com.meldarex.sabou3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, category, description, options and tracks.
 */
public class Playlist
{
	/**
	 * One track: the four values that the PlaylistManager's string arrays give for it.
	 */
	public static final class Track
	{
		/**
		 * PlaylistReader stores each of the four values under a JSON key of the same name.
		 */
		public final String file;
		public final String title;
		public final String description;
		public final String trackType;

		public Track(String file, String title, String description, String trackType)
		{
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	public final String id;
	public final String title;
	public final String category;
	public final String description;
	public final String options;
	/**
	 * The list passed in is kept as given, so a Playlist built from a reader or an expander shares
	 * that helper's list.
	 */
	public final List<Track> tracks;

	private Playlist(String id, String title, String category, String description, String options,
		List<Track> tracks)
	{
		this.id = id;
		this.title = title;
		this.category = category;
		this.description = description;
		this.options = options;
		this.tracks = tracks;
	}

	/**
	 * Builds the playlist that a reader read.
	 */
	public Playlist(PlaylistReader reader, Context context)
	{
		// The context is not used; every field comes from what the reader read, or from its empty
		// defaults if read never ran.
		this(reader.id, reader.title, reader.category, reader.description, reader.options,
			reader.tracks);
	}

	/**
	 * Reads a playlist from a file in the app's files folder, or writes one there, as JSON.
	 */
	public static class PlaylistReader
	{
		public enum ReadState
		{
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * read moves it from RUNNING to DONE or FAILED; read never sets CANCELLED itself, so only
		 * code holding this public field can.
		 */
		public volatile ReadState readState = ReadState.PENDING;
		/** when the playlist was written, in milliseconds since the epoch */
		public long timestamp;

		String id = "";
		String title = "";
		String category = "";
		String description = "";
		String options = "";
		/**
		 * Starts empty, and read appends to it.
		 */
		List<Track> tracks = new ArrayList<>();

		public PlaylistReader()
		{
		}

		/**
		 * A reader that writes playlist.
		 */
		public PlaylistReader(Playlist playlist)
		{
			id = playlist.id;
			title = playlist.title;
			category = playlist.category;
			description = playlist.description;
			options = playlist.options;
			// Shares the playlist's list, so write serializes exactly its tracks.
			tracks = playlist.tracks;
		}

		public boolean isCancelled()
		{
			return readState == ReadState.CANCELLED;
		}

		public void read(Context context, String filename) throws IOException
		{
			readState = ReadState.RUNNING;
			final File file = context.getFileStreamPath(filename);
			// A missing file fails at once with FileNotFoundException, before the try, so that
			// exception is not wrapped.
			if(!file.exists())
			{
				readState = ReadState.FAILED;
				throw new FileNotFoundException(file.getPath());
			}
			// Sized by the file's length; a file that turns out shorter makes readFully throw,
			// which ends in FAILED.
			final byte[] data = new byte[(int)file.length()];
			try(DataInputStream in = new DataInputStream(new FileInputStream(file)))
			{
				in.readFully(data);
				final JSONObject object = new JSONObject(new String(data, StandardCharsets.UTF_8));
				timestamp = object.getLong("timestamp");
				id = object.getString("id");
				title = object.getString("title");
				category = object.getString("category");
				description = object.getString("description");
				options = object.getString("options");
				final JSONArray array = object.getJSONArray("tracks");
				// A cancel between tracks stops the loop and leaves only the tracks read so far.
				for(int i = 0; i < array.length() && !isCancelled(); i++)
				{
					final JSONObject track = array.getJSONObject(i);
					tracks.add(new Track(track.getString("file"), track.getString("title"),
						track.getString("description"), track.getString("trackType")));
				}
			}
			catch(JSONException | IOException e)
			{
				// Any JSON or read error, such as a missing key, sets FAILED and becomes an
				// IOException that names the file and keeps the cause.
				readState = ReadState.FAILED;
				throw new IOException("Unreadable playlist " + filename, e);
			}
			// A cancelled read keeps CANCELLED instead of DONE.
			if(!isCancelled())
			{
				readState = ReadState.DONE;
			}
		}

		public void write(Context context, String filename) throws IOException
		{
			// The timestamp field is updated even if the write then fails.
			timestamp = System.currentTimeMillis();
			try(FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
			{
				final JSONArray array = new JSONArray();
				for(Track track : tracks)
				{
					array.put(new JSONObject().put("file", track.file).put("title", track.title)
						.put("description", track.description).put("trackType", track.trackType));
				}
				out.write(new JSONObject().put("timestamp", timestamp).put("id", id)
					.put("title", title).put("category", category).put("description", description)
					.put("options", options).put("tracks", array).toString()
					.getBytes(StandardCharsets.UTF_8));
			}
			catch(JSONException e)
			{
				// Only JSON errors are wrapped here; IOExceptions from the stream pass through
				// unchanged.
				throw new IOException(e);
			}
		}
	}

	/**
	 * Builds a playlist from another one's tracks with more tracks added.
	 */
	public static class PlaylistExpander
	{
		public enum ExpandState
		{
			PENDING, RUNNING, DONE, CANCELLED
		}

		public volatile ExpandState state = ExpandState.PENDING;
		public String title;
		public String category;
		public String description;
		public String options;

		private final String id;
		private final List<Track> tracks;

		public PlaylistExpander(String id, List<Track> tracks)
		{
			this.id = id;
			// Copies the given list, so adding tracks never changes the playlist it came from.
			this.tracks = new ArrayList<>(tracks);
		}

		public void cancel()
		{
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == ExpandState.CANCELLED;
		}

		/**
		 * Appends one track for each index of files.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
			String[] trackTypes)
		{
			// Only PENDING moves to RUNNING; a cancelled expander stays CANCELLED and adds
			// nothing.
			if(state == ExpandState.PENDING)
			{
				state = ExpandState.RUNNING;
			}
			// The loop runs to files.length, so every other array needs at least that many
			// entries: two files with one title throws ArrayIndexOutOfBoundsException.
			for(int i = 0; i < files.length && !isCancelled(); i++)
			{
				tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		/**
		 * @return the expanded playlist, or null when the expansion was cancelled.
		 */
		public Playlist build()
		{
			if(isCancelled())
			{
				return null;
			}
			// title, category, description and options are whatever the caller set, or null if
			// never set; the built playlist shares this expander's list.
			state = ExpandState.DONE;
			return new Playlist(id, title, category, description, options, tracks);
		}
	}
}
