package com.briteBex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

/**
 * What the audio player screens do alike. A screen lists the tracks of its playlist, which its own
 * playlist manager loads from the screen's file or, the first time, expands from the screen's
 * arrays audioplayer_&lt;id&gt;_files, _titles, _descriptions and _track_types and saves. Tapping a
 * track plays it, downloading it first when it has no local file. A track's info action shows
 * dialog 3 while its tags are read and then dialog 2 with the fields the screen's helpers set.
 */
abstract class AudioplayerScreen extends Activity {

	private final String id;
	private final int layout;
	List<AudioItem> tracks = Collections.emptyList();
	/**
	 * The content of dialog 2, made again after freeTrackInfoDialog.
	 */
	private ScrollView trackInfoView;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
				setPlaylist(new Playlist(id, getTitle().toString()));
				Intent expand = new Intent(actionPrefix() + "action.EXPAND")
						.setComponent(loadIntent(fileName()).getComponent())
						.putExtra("com.briteBex.PlaylistManager.extra.FILENAME", fileName())
						.putExtra("com.briteBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
				for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
					expand.putExtra("com.briteBex.PlaylistManager.extra." + array + "_RES_ID", getResources()
							.getIdentifier("audioplayer_" + id + "_" + array.toLowerCase(), "array", getPackageName()));
				}
				startService(expand);
			} else {
				tracks = playlist().tracks;
				adapter.notifyDataSetChanged();
			}
		}
	};

	private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
		@Override
		public int getItemCount() {
			return tracks.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.track_row, parent, false)) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final AudioItem item = tracks.get(position);
			((TextView) holder.itemView.findViewById(R.id.track_title)).setText(item.title);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item.path.length() > 0) {
						play(item);
					} else {
						Downloads.download(AudioplayerScreen.this, item.uri, downloadListener(item));
					}
				}
			});
			holder.itemView.findViewById(R.id.track_info).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog(3);
					if (item.path.length() > 0) {
						TrackInfo.read(AudioplayerScreen.this, item.path, trackInfoCallback(item), trackInfoErrorRunnable());
					} else {
						runOnUiThread(showDialogRunnable(item));
					}
				}
			});
		}
	};

	AudioplayerScreen(String id, int layout) {
		this.id = id;
		this.layout = layout;
	}

	AudioplayerScreen(String id) {
		this(id, R.layout.audioplayer);
	}

	/** The screen's playlist manager's createLoadIntent. */
	abstract Intent loadIntent(String fileName);

	/** The screen's playlist manager's getActionPrefix. */
	abstract String actionPrefix();

	/** The screen's playlist manager's current playlist. */
	abstract Playlist playlist();

	abstract void setPlaylist(Playlist playlist);

	abstract Downloads.DownloadListener downloadListener(AudioItem item);

	abstract TrackInfoCallback trackInfoCallback(AudioItem item);

	/** Shows dialog 2 for a track with no local file. */
	abstract Runnable showDialogRunnable(AudioItem item);

	abstract Runnable trackInfoErrorRunnable();

	/** The fields dialog 2 shows. */
	abstract String[] trackInfoFields();

	private String fileName() {
		return "audioplayer_" + id + ".playlist";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout);
		RecyclerView list = findViewById(R.id.tracks);
		list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		list.setAdapter(adapter);
		IntentFilter filter = new IntentFilter(actionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(loadIntent(fileName()));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	/**
	 * The screen's download handler: on success the track keeps its path and plays, otherwise the
	 * message the download listener kept is shown.
	 */
	final void downloadFinished(AudioItem item, DownloadResult result, String message) {
		if (result.success) {
			item.path = result.path;
			play(item);
		} else {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	void play(AudioItem item) {
		startService(new Intent(this, AudioService.class)
				.putExtra("com.briteBex.extra.FROM_URI", item.uri)
				.putExtra("com.briteBex.extra.TO_PATH", item.path));
	}

	final void stopPlayback() {
		stopService(new Intent(this, AudioService.class));
	}

	final void freeTrackInfoDialog() {
		removeDialog(2);
		trackInfoView = null;
	}

	final void loadTrackInfoDialog() {
		if (trackInfoView == null) {
			trackInfoView = (ScrollView) getLayoutInflater().inflate(R.layout.track_info, null);
		}
		((TextView) trackInfoView.findViewById(R.id.track_info_text)).setText(lines(trackInfoFields()));
	}

	/** The fields one to a line, leaving out the empty ones. */
	static String lines(String... fields) {
		StringBuilder text = new StringBuilder();
		for (String field : fields) {
			if (field != null && field.length() > 0) {
				text.append(text.length() > 0 ? "\n" : "").append(field);
			}
		}
		return text.toString();
	}

	final void resetTrackInfoDialog() {
		if (trackInfoView != null) {
			trackInfoView.scrollTo(0, 0);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.reading_track_info));
			return progress;
		}
		if (id == 2) {
			loadTrackInfoDialog();
			return new AlertDialog.Builder(this).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		return super.onCreateDialog(id);
	}
}
