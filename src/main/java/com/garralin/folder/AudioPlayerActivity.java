/*
 * Plays audio files from a folder, either as a browsable playlist or as a single looping-capable
 * item, chosen by the launching action. onCreate validates the action and the "folder_path" and
 * "item_path" extras, loads and sorts the folder's items, locates the target, wires the controls,
 * and calls playItem. playItem discards the previous MediaPlayer, refreshes the labels and seek
 * bar, starts a new player, and records the item as the folder's latest. progressUpdater re-posts
 * itself every second while playing, and completionListener picks the next step from repeatMode.
 * player, currentItem and timeText are shared by all handlers; releasePlayer clears timeText,
 * which ends the updater chain.
 */
package com.garralin.folder;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.adapter.AudioListAdapter;
import com.garralin.folder.database.FolderDao;
import com.garralin.folder.database.MediaItem;
import com.garralin.folder.database.MediaList;
import com.garralin.folder.database.Folder;

import java.io.File;

public class AudioPlayerActivity extends AppCompatActivity implements AudioListAdapter.OnItemSelectedListener
{
	/**
	 * The playlist is loaded in both modes, because the target item is looked up in it.
	 */
	private MediaList playlist = null;
	private MediaItem currentItem = null;
	private MediaPlayer player = null;
	private TextView timeText = null;
	private SeekBar seekBar = null;
	private ImageView playButton = null, repeatButton = null;
	private FolderDao folderDao = null;
	private MediaUtils timeFormatter = new MediaUtils();
	/**
	 * Fixed in onCreate by the action. It selects the layout and decides which views are used: the
	 * count, folder label, skip buttons and list in playlist mode, and the name and stop button in
	 * single mode.
	 */
	private boolean singleItemMode = false;
	/**
	 * The repeat button cycles 0 → 1 → 2 → 0 in playlist mode. In single mode it cycles 0 → 1 → 0,
	 * and mode 1 replays the one item.
	 */
	private int repeatMode = 0; //0 不重复 1 全部重复 2 单曲重复
	private Folder folderInfo = null;
	private RecyclerView listView = null;
	private AudioListAdapter adapter = null;

	/**
	 * Can be called while something is already playing; the old player is released first so two
	 * players never coexist.
	 */
	private void playItem(MediaItem item)
	{
		if (player != null) releasePlayer();
		currentItem = item;
		if (!singleItemMode)
		{
			TextView countText = (TextView)this.findViewById(R.id.tvCount);
			// The count label is the 1-based position over the total; for example, the third of
			// ten items shows "3/10".
			countText.setText((playlist.indexOf(currentItem) + 1) + "/" + playlist.size());
		}
		else
		{
			TextView nameText = (TextView)this.findViewById(R.id.tvName);
			nameText.setText(item.name);
		}
		playButton.setImageResource(R.drawable.player_pause);
		// Media info is loaded on demand, so the duration is known before it sizes the seek bar.
		if (!currentItem.loaded) currentItem.loadMediaInfo(this);
		// timeText is looked up again, because releasePlayer above set it to null.
		timeText = (TextView)this.findViewById(R.id.tvPlayTime);
		timeText.setText(timeFormatter.formatTime(0L));
		timeText.postDelayed(progressUpdater, 1000L);
		// The seek bar's max is the item's duration, and its progress is later set from
		// getCurrentPosition, which MediaPlayer reports in milliseconds.
		seekBar.setMax((int)currentItem.duration);
		seekBar.setProgress(0);
		Uri uri = Uri.parse(currentItem.path);
		player = MediaPlayer.create(this.getApplicationContext(), uri);
		// An unreadable or unsupported file gives no player: the error is shown, and releasePlayer
		// clears timeText so the updater posted above ends.
		if (player == null)
		{
			Toast.makeText(this, R.string.error_play_player, Toast.LENGTH_LONG).show();
			releasePlayer();
			resetPlayButton();
			return;
		}
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnCompletionListener(completionListener);
		player.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
			{
				Toast.makeText(AudioPlayerActivity.this, R.string.error_play_player, Toast.LENGTH_LONG).show();
				// Returning false makes MediaPlayer call the completion listener next, so a
				// playback error advances according to repeatMode.
				return false;
			}
		});
		player.seekTo(0);
		player.start();
		// Stores this item as the folder's most recently played item. This step is skipped when
		// the folder is not known to FolderDao.
		if (folderInfo != null && folderInfo.path != null)
			folderDao.updateLatest(folderInfo.path, item.path);
		if (!singleItemMode && listView != null)
		{
			int index = playlist.indexOf(currentItem);
			if (index >= 0 && index < playlist.size())
			{
				listView.scrollToPosition(index); //移动到指定位置
			}
		}
		timeText.postDelayed(progressUpdater, 1000L);
	}

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The chain stops once playback pauses or ends, or once releasePlayer clears timeText.
			// Anything that resumes playback must post the updater again.
			if (timeText != null && player.isPlaying())
			{
				int position = player.getCurrentPosition();
				timeText.setText(timeFormatter.formatTime(position));
				timeText.postDelayed(progressUpdater, 1000L);
				seekBar.setProgress(position);
			}
		}
	};

	private void finishWithError()
	{
		Toast.makeText(this, R.string.error_path_player, Toast.LENGTH_LONG).show();
		this.finish();
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			if (player.isPlaying()) player.stop();
			player.release();
			player = null;
		}
		timeText = null;
	}

	private boolean playNext()
	{
		// For example, with five items, the last (index 4) gives index 5. Repeat-all wraps this to
		// 0; otherwise the method returns false and playback stops.
		int index = playlist.indexOf(currentItem) + 1;
		if (repeatMode == 1 && index >= playlist.size())
			index = 0;
		if (index >= 0 && index < playlist.size())
		{
			currentItem = playlist.get(index);
			playItem(currentItem);
			// This method is only reached in playlist mode, where the adapter exists, so the list
			// highlight follows the new item.
			adapter.setSelectedItem(currentItem);
			return true;
		}
		return false;
	}

	private boolean playPrevious()
	{
		// From the first item, index becomes -1. Repeat-all wraps it to the last item; otherwise
		// the method returns false.
		int index = playlist.indexOf(currentItem) - 1;
		if (repeatMode == 1 && index < 0)
			index = playlist.size() - 1;
		if (index >= 0 && index < playlist.size())
		{
			currentItem = playlist.get(index);
			playItem(currentItem);
			adapter.setSelectedItem(currentItem);
			return true;
		}
		return false;
	}

	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
	{
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			// In playlist mode, repeat-one replays the item and the other modes advance. Reaching
			// the end without repeat-all leaves the player stopped, with the button reset.
			if (!singleItemMode)
			{
				if (repeatMode == 2)
				{
					playItem(currentItem);
				}
				else if (!playNext()) //播放下一首
				{
					resetPlayButton();
				}
			}
			else //单曲播放模式
			{
				if (repeatMode != 0) //播放开关为打开
				{
					playItem(currentItem);
				}
				else
				{
					resetPlayButton();
				}
			}
		}
	};

	private void resetPlayButton()
	{
		if (seekBar != null) seekBar.setProgress(0);
		if (playButton != null)
			playButton.setImageResource(R.drawable.player_play);
	}

	@Override
	public void onItemSelected(MediaItem item)
	{
		// Called by the list adapter when the user taps a row; rows without a path are ignored.
		if (item == null || item.path == null || item.path.isEmpty()) return;
		currentItem = item;
		playItem(currentItem);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String action = intent.getAction();
		// An intent with no action cannot choose a mode, so the activity closes with an error.
		if (action == null || action.isEmpty())
		{
			finishWithError();
			return;
		}
		folderDao = new FolderDao(this);
		switch (action)
		{
			case "com.friedtools.folderworks.PLAY_FOLDER":
			{
				singleItemMode = false;
				setContentView(R.layout.activity_audio_player);
				break;
			}
			case "com.friedtools.folderworks.PLAY_ITEM":
			{
				singleItemMode = true;
				setContentView(R.layout.activity_audio_player_single);
				break;
			}
			default:
			{
				finishWithError();
				return;
			}
		}
		//分析数据包中的数据，重建播放列表，。
		String folderPath = null, targetPath = null;
		// The single-pass loop lets each failed check break past the remaining setup once
		// finishWithError has been called.
		do
		{
			folderPath = intent.getStringExtra("folder_path");
			if (folderPath == null || folderPath.isEmpty())
			{
				finishWithError();
				break;
			}
			// This may be null when the folder is not recorded; playItem then skips updateLatest.
			folderInfo = folderDao.getFolderByPath(folderPath);
			targetPath = intent.getStringExtra("item_path");
			if (targetPath == null || targetPath.isEmpty())
			{
				finishWithError();
				break;
			}
			playlist = new MediaList();
			playlist.loadDirectory(folderPath, 3);
			// The "sort" extra (default 0) sets the order that the count label and next/previous
			// use.
			timeFormatter.sortItems(playlist, intent.getIntExtra("sort", 0));
			// The target must be present in the loaded list; otherwise the activity closes with an
			// error.
			currentItem = playlist.findByPath(targetPath);
			if (currentItem == null || currentItem.path == null || currentItem.path.isEmpty())
			{
				finishWithError();
				break;
			}
			//设置控件
			if (!singleItemMode)
			{
				TextView folderText = (TextView)this.findViewById(R.id.tvFolder);
				folderText.setText(new File(folderPath).getName());
			}
			seekBar = (SeekBar)this.findViewById(R.id.sbTime);
			seekBar.incrementProgressBy(1);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() //设置播放时间条事件监听器
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
					// Dragging pauses playback. Releasing seeks to the bar's position, resumes,
					// and restarts the updater that the pause stopped.
					if (player != null) player.pause();
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					if (player == null) return;
					int progress = seekBar.getProgress();
					player.seekTo(progress);
					player.start();
					timeText.postDelayed(progressUpdater, 1000L);
				}
			});
			//设置播放/暂停按钮的事件监听器
			playButton = (ImageView)this.findViewById(R.id.ivPlay);
			playButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Resuming must post the updater again, because it stopped re-posting while
					// paused.
					if (player != null)
					{
						if (player.isPlaying())
						{
							player.pause();
							playButton.setImageResource(R.drawable.player_play);
						}
						else
						{
							player.start();
							timeText.postDelayed(progressUpdater, 1000L);
							playButton.setImageResource(R.drawable.player_pause);
						}
					}
				}
			});
			//循环播放
			repeatButton = (ImageView)this.findViewById(R.id.ivRepeat);
			repeatButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					switch (repeatMode)
					{
						case 0: //不重复 ==> 列表重复
						{
							repeatMode = 1;
							repeatButton.setImageResource(R.drawable.player_repeat);
							break;
						}
						case 1: //列表重复 ==> 单曲重复
						{
							// Single mode has no separate repeat-one state, so mode 1 returns to
							// 0.
							if (singleItemMode)
							{
								repeatMode = 0;
								repeatButton.setImageResource(R.drawable.player_repeat_disable);
							}
							else
							{
								repeatMode = 2;
								repeatButton.setImageResource(R.drawable.player_repeat_1);
							}
							break;
						}
						case 2: //单曲重复 ==> 不重复
						{
							repeatMode = 0;
							repeatButton.setImageResource(R.drawable.player_repeat_disable);
							break;
						}
					}
				}
			});
			if (singleItemMode)
			{
				ImageView stopButton = (ImageView)this.findViewById(R.id.ivStop);
				stopButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Closing the activity releases the player in onDestroy.
						AudioPlayerActivity.this.finish();
					}
				});
			}
			else
			{
				//下一首/上一首按钮的事件监听器
				ImageView forwardButton = (ImageView)this.findViewById(R.id.ivFF);
				ImageView backwardButton = (ImageView)this.findViewById(R.id.ivRV);
				forwardButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						if (playNext())
						{
							Toast.makeText(view.getContext(), R.string.play_next, Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(view.getContext(), R.string.play_next_error, Toast.LENGTH_SHORT).show();
						}
					}
				});
				backwardButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						if (playPrevious())
						{
							Toast.makeText(view.getContext(), R.string.play_prev, Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(view.getContext(), R.string.play_prev_error, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
			//播放列表视图
			if (!singleItemMode)
			{
				listView = (RecyclerView)this.findViewById(R.id.rvItem);
				listView.setHasFixedSize(true);
				LinearLayoutManager layoutManager = new LinearLayoutManager(this);
				layoutManager.setAutoMeasureEnabled(true);
				listView.setLayoutManager(layoutManager);
				// The adapter is given the playlist, this activity (which implements its
				// OnItemSelectedListener), and the starting item.
				adapter = new AudioListAdapter(this, playlist, this, currentItem);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
			//设置播放内容
			playItem(currentItem);
		}
		while (false);
	}

	@Override
	protected void onDestroy()
	{
		// The player is released here so that audio does not keep playing after the screen is
		// destroyed.
		if (player != null)
		{
			releasePlayer();
		}
		super.onDestroy();
	}
}
