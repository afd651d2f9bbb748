package com.briteBex;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks and the playback settings an expansion carries over.
 */
public class Playlist {
	public String id;
	public String name;
	public List<AudioItem> tracks = new ArrayList<>();
	public boolean shuffle;
	public boolean repeat;
	public int currentIndex;
	public long position;

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Loads a playlist from, or saves one to, the app's private file of a given name. The file
	 * holds the save time, then the playlist's fields and tracks.
	 */
	public static class PlaylistLoader {
		public enum State {
			READY, LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		/**
		 * Volatile because the managers set CANCELLED from the main thread while a load runs.
		 */
		public volatile State state = State.READY;
		/**
		 * When the file was saved.
		 */
		public long timestampMillis;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return state == State.LOADING;
		}

		public boolean isSaving() {
			return state == State.SAVING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}

		/**
		 * Throws FileNotFoundException, before the state changes, for a file not saved yet. Stops
		 * reading tracks once the state turns CANCELLED.
		 */
		public void load(Context context, String filename) throws IOException {
			try (DataInputStream in = new DataInputStream(
					new BufferedInputStream(context.openFileInput(filename)))) {
				setState(State.LOADING);
				timestampMillis = in.readLong();
				playlist = new Playlist(in.readUTF(), in.readUTF());
				playlist.shuffle = in.readBoolean();
				playlist.repeat = in.readBoolean();
				playlist.currentIndex = in.readInt();
				playlist.position = in.readLong();
				for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
					AudioItem track = new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(),
							in.readUTF());
					track.path = in.readUTF();
					playlist.tracks.add(track);
				}
			} catch (IOException e) {
				if (isLoading()) {
					setState(State.FAILED);
				}
				throw e;
			}
			setState(State.DONE);
		}

		/**
		 * The playlist that load read.
		 */
		public Playlist createPlaylist(Context context) {
			return playlist;
		}

		public void save(Context context, String filename) throws IOException {
			setState(State.SAVING);
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
					context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
				timestampMillis = System.currentTimeMillis();
				out.writeLong(timestampMillis);
				out.writeUTF(playlist.id);
				out.writeUTF(playlist.name);
				out.writeBoolean(playlist.shuffle);
				out.writeBoolean(playlist.repeat);
				out.writeInt(playlist.currentIndex);
				out.writeLong(playlist.position);
				out.writeInt(playlist.tracks.size());
				for (AudioItem track : playlist.tracks) {
					out.writeUTF(track.uri);
					out.writeUTF(track.title);
					out.writeUTF(track.description);
					out.writeUTF(track.type);
					out.writeUTF(track.path);
				}
			} catch (IOException e) {
				setState(State.FAILED);
				throw e;
			}
			setState(State.DONE);
		}

		/**
		 * A cancelled loader stays cancelled.
		 */
		private void setState(State newState) {
			if (state != State.CANCELLED) {
				state = newState;
			}
		}
	}

	/**
	 * Builds the expanded playlist: one track per entry of the string arrays, with this id, name
	 * and carried-over settings.
	 */
	public static class PlaylistExpander {
		public boolean shuffle;
		public boolean repeat;
		public int currentIndex;
		public long position;
		private final String id;
		private final String name;
		private final List<AudioItem> tracks = new ArrayList<>();
		/**
		 * Volatile because cancel comes from the main thread while expand runs on a worker
		 * thread.
		 */
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public boolean isPending() {
			return !started && !cancelled;
		}

		public boolean isRunning() {
			return started && !finished && !cancelled;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/**
		 * Stops adding tracks once cancelled.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			started = true;
			for (int i = 0; i < files.length && !cancelled; i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			finished = true;
			return this;
		}

		/**
		 * Null after a cancel.
		 */
		public Playlist build() {
			if (cancelled) {
				return null;
			}
			Playlist playlist = new Playlist(id, name);
			playlist.shuffle = shuffle;
			playlist.repeat = repeat;
			playlist.currentIndex = currentIndex;
			playlist.position = position;
			playlist.tracks.addAll(tracks);
			return playlist;
		}
	}
}
