/*
 * Immutable playlist of AudioItems plus two helpers. PlaylistFile saves and loads a playlist in a
 * binary layout, tracking progress in a volatile state that another thread can set to CANCELLED to
 * stop loading. Expander builds a new playlist from an existing item list plus new tracks,
 * skipping files already present, and can likewise be cancelled.
 */
package com.brarolio.lagunaifbandoffline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class Playlist {
	final String playlistId;
	final String sourceId;
	final String title;
	final String description;
	final String image;
	final List<AudioItem> items;

	private Playlist(String playlistId, String sourceId, String title, String description, String image, List<AudioItem> items) {
		this.playlistId = playlistId;
		this.sourceId = sourceId;
		this.title = title;
		this.description = description;
		this.image = image;
		// The list is stored as given, not copied.
		this.items = items;
	}

	Playlist(PlaylistFile file, Context c) {
		this(file.playlist.playlistId, file.playlist.sourceId, file.playlist.title,
			file.playlist.description, file.playlist.image, file.playlist.items);
	}

	static final class PlaylistFile {
		enum State { READING, WRITING, COMPLETE, FAILED, CANCELLED }

		volatile State state;
		long savedAt;
		private Playlist playlist;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Reads long savedAt, five UTF header fields in constructor order, an int count, then
		 * count items of four UTF strings. A cancel stops item reading early but still builds a
		 * playlist from the items read, leaving the state CANCELLED. A read error sets FAILED and
		 * is rethrown; the stream closes either way.
		 */
		void load(Context c, String filename) throws IOException {
			// Opened before the state changes, so a missing file throws with the state untouched.
			final DataInputStream in = new DataInputStream(new BufferedInputStream(c.openFileInput(filename)));
			state = State.READING;
			try {
				savedAt = in.readLong();
				final String[] fields = new String[5];
				for (int i = 0; i < fields.length; i++)
					fields[i] = in.readUTF();
				final int count = in.readInt();
				final List<AudioItem> items = new ArrayList<>();
				while ((items.size() < count) && !isCancelled())
					items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				playlist = new Playlist(fields[0], fields[1], fields[2], fields[3], fields[4], items);
				if (!isCancelled())
					state = State.COMPLETE;
			}
			catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
			finally {
				in.close();
			}
		}

		/**
		 * Writes the layout load reads, stamping savedAt with the current time; the caller owns
		 * and closes the stream.
		 */
		void write(DataOutputStream out) throws IOException {
			savedAt = System.currentTimeMillis();
			out.writeLong(savedAt);
			for (String field : new String[] {playlist.playlistId, playlist.sourceId, playlist.title, playlist.description, playlist.image})
				writeString(out, field);
			out.writeInt(playlist.items.size());
			for (AudioItem item : playlist.items) {
				writeString(out, item.file);
				writeString(out, item.title);
				writeString(out, item.description);
				writeString(out, item.trackType);
			}
		}

		/**
		 * Nulls are written as empty strings, so they read back as "" rather than null.
		 */
		private static void writeString(DataOutputStream out, String s) throws IOException {
			out.writeUTF((s == null) ? "" : s);
		}
	}

	static final class Expander {
		enum State { PENDING, RUNNING, COMPLETE, CANCELLED }

		public String sourceId;
		public String description;
		public String title;
		public String image;
		/**
		 * Only moveTo and cancel write this, both synchronized, so a cancel is not overwritten by
		 * RUNNING or COMPLETE.
		 */
		volatile State state = State.PENDING;
		private final String playlistId;
		private final List<AudioItem> items;

		Expander(String playlistId, List<AudioItem> items) {
			this.playlistId = playlistId;
			// Copied so expanding does not alter the caller's list.
			this.items = new ArrayList<>(items);
		}

		/**
		 * All four arrays must be at least files.length long. A file already in the list,
		 * including one added earlier in the same call, is skipped: files {a, b, a} on a list
		 * holding b adds only a. Stops adding once cancelled.
		 */
		Expander expandWith(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			moveTo(State.RUNNING);
			for (int i = 0; (i < files.length) && !isCancelled(); i++) {
				if (!contains(files[i]))
					items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			moveTo(State.COMPLETE);
			return this;
		}

		private boolean contains(String file) {
			for (AudioItem item : items) {
				if (item.file.equals(file))
					return true;
			}
			return false;
		}

		/**
		 * Header fields come from the public fields set beforehand; the playlist shares this
		 * expander's item list.
		 */
		Playlist build() {
			return new Playlist(playlistId, sourceId, title, description, image, items);
		}

		private synchronized void moveTo(State next) {
			if (!isCancelled())
				state = next;
		}

		synchronized void cancel() {
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}
}
