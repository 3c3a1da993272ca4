/*
 * Lets the user add content to a folder in one of three ways: take a photo or video, pick images,
 * audio, video or files from other screens, or return to the caller to record audio or create a
 * subfolder. The buttons are wired only after storage read permission is granted. Each started
 * screen reports back to onActivityResult under its own request code. Camera results become one
 * MediaItem, while picker results are gathered by collectItems and copied into folderPath by
 * FileCopyTask. When content was added for a known folder, the "update" preference is set, and
 * every result ends by finishing the activity.
 */
package com.garralin.folder;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garralin.folder.Utils.FileCopyTask;
import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.Utils.PermissionRequest;
import com.garralin.folder.database.MediaFolder;
import com.garralin.folder.database.MediaItem;
import com.garralin.folder.database.MediaList;
import com.garralin.folder.database.Folder;

import java.io.File;
import java.util.ArrayList;

public class AddItemActivity extends Activity
{
	/**
	 * currentDepth comes from the launching intent and maxDepth from preferences. A subfolder may
	 * be created only when maxDepth > 0 and currentDepth < maxDepth; for example, with maxDepth 3,
	 * depth 2 is allowed and depth 3 is refused.
	 */
	private int currentDepth, maxDepth;
	/**
	 * Set in the click handler just before the photo or video capture screen is launched.
	 * onActivityResult uses it when no Uri comes back, and its name becomes the target name when a
	 * recorded video is moved.
	 */
	private File capturedFile;
	/**
	 * The folder passed in the "folder" extra. Results are only marked as updates (and picker
	 * copies only started) when it is non-null; folderPath is the copy destination.
	 */
	private Folder folderInfo = null;
	private String folderPath = null;
	private MediaUtils fileHelper = new MediaUtils();

	/**
	 * Builds the list for picker results: codes 300, 400 and 500 read the selections kept in the
	 * folders of MediaSelectActivity.folderManager, code 600 reads the "selected_files" extra. Any other
	 * code, or nothing selected, gives an empty list.
	 */
	private MediaList collectItems(int requestCode, Intent data)
	{
		MediaList items = new MediaList();
		switch (requestCode)
		{
			case 300:
			case 400:
			case 500:
			{
				//加入多媒体列表项。
				if (MediaSelectActivity.folderManager != null)
				{
					// Every folder's selectedItems are added, so selections made in any folder of
					// the picker are gathered together.
					for (MediaFolder currentFolder : MediaSelectActivity.folderManager.folders)
					{
						if (currentFolder.selectedItems != null)
						{
							items.addAll(currentFolder.selectedItems.values());
						}
					}
				}
				break;
			}
			case 600:
			{
				if (data != null)
				{
					ArrayList<File> files = (ArrayList<File>)data.getSerializableExtra("selected_files");
					if (files != null && files.size() > 0)
					{
						for (File file : files)
						{
							MediaItem newItem = new MediaItem(file);
							newItem.loadMediaInfo(this);
							items.add(newItem);
						}
					}
				}
				break;
			}
		}
		return items;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		MediaItem capturedItem = null;
		MediaList items = null;
		boolean isUpdated = false, isSelected = false;
		// A cancelled or failed result skips all handling but still reaches finish() below.
		if (resultCode == RESULT_OK)
		{
			Uri uri;
			switch (requestCode)
			{
				case 100: //照相
				case 200: //录像
				{
					// A capture app that was given EXTRA_OUTPUT may return no intent or no Uri;
					// that case falls through to the capturedFile branch.
					uri = (data != null) ? data.getData() : null;
					if (uri != null)
					{
						String scheme = uri.getScheme();
						// A file Uri already holds the path. Any other Uri is resolved through the
						// content resolver by reading the data column of its first row.
						if (scheme != null && scheme.contains("file"))
						{
							capturedItem = new MediaItem(new File(uri.getPath()));
							isSelected = true;
						}
						else
						{
							Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null);
							if (cursor != null)
							{
								if (cursor.moveToFirst())
								{
									capturedItem = new MediaItem(new File(cursor.getString(0)));
									isSelected = true;
								}
								cursor.close();
							}
						}
						// When a returned Uri yields no path, an error is shown and the method
						// returns before the finish() at the end, so the activity stays open.
						if (!isSelected)
						{
							Toast.makeText(this, R.string.rec_video_error, Toast.LENGTH_LONG).show();
							return;
						}
					}
					else if (capturedFile != null && !capturedFile.getAbsolutePath().isEmpty())
					{
						// With no Uri, the file prepared before launch counts as the capture. If
						// it is absent, isSelected stays false, and collectItems with code 100 or
						// 200 returns an empty list, so nothing is added.
						capturedItem = new MediaItem(capturedFile);
						isSelected = true;
					}
					break;
				}
			}
			if (isSelected)
			{
				if (folderInfo != null)
				{
					//移动录制的视频文件。
					if (requestCode == 200)
					{
						// The video intent is launched without EXTRA_OUTPUT, so the recorder picks
						// its own location. The file is therefore moved into the folder under
						// capturedFile's name. Photos are written straight to capturedFile and
						// need no move.
						capturedItem.path = fileHelper.moveFile(this, new File(capturedItem.path), folderInfo.path, capturedFile.getName());
					}
					isUpdated = true;
				}
			}
			else
			{
				// Codes 300 to 600 take this branch, since no capture item was selected.
				items = collectItems(requestCode, data);
				if (items != null && items.size() > 0)
				{
					if (folderInfo != null)
					{
						FileCopyTask copier = new FileCopyTask(this, items, folderPath);
						copier.execute();
						// The flag is set once the copy has been started, not when it ends.
						isUpdated = true;
					}
				}
			}
			if (isUpdated)
			{
				// The "update" flag is only ever set to true here.
				SharedPreferences prefs = MediaUtils.getPrefs(this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("update", true);
				editor.apply();
			}
		}
		finish();
	}

	/**
	 * One handler serves every button, dispatching on the view id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			Intent intent;
			switch (view.getId())
			{
				case R.id.add_camera: //照相功能
				{
					intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The target file is created before launch so that EXTRA_OUTPUT can point the
					// camera at it.
					capturedFile = fileHelper.createMediaFile(getBaseContext(), 2, folderPath);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(capturedFile));
					startActivityForResult(intent, 100);
					break;
				}
				case R.id.add_rec_audio: //录音功能
				{
					// Audio recording is not done here. The activity hands its own launching
					// intent back with RESULT_OK and the button id in "id", and the caller
					// performs the action.
					intent = AddItemActivity.this.getIntent();
					intent.putExtra("id", R.id.add_rec_audio);
					AddItemActivity.this.setResult(RESULT_OK, intent);
					finish();
					break;
				}
				case R.id.add_rec_video: //录像功能
				{
					intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
					capturedFile = fileHelper.createMediaFile(getBaseContext(), 4, folderPath);
					startActivityForResult(intent, 200);
					break;
				}
				case R.id.add_folder: //创建新文件夹
				{
					// This is the same depth rule that greys the folder icon in onGranted. The
					// icon stays clickable, so the rule is checked again here, and a refused tap
					// leaves the activity open.
					if (maxDepth <= 0 || currentDepth >= maxDepth)
					{
						Toast.makeText(AddItemActivity.this, R.string.error_depth_folder, Toast.LENGTH_LONG).show();
						break;
					}
					intent = AddItemActivity.this.getIntent();
					intent.putExtra("id", R.id.add_folder);
					AddItemActivity.this.setResult(RESULT_OK, intent);
					finish();
					break;
				}
				case R.id.add_image: //图片
				{
					intent = new Intent(AddItemActivity.this, MediaSelectActivity.class);
					intent.putExtra("type", 2);
					startActivityForResult(intent, 300);
					break;
				}
				case R.id.add_audio: //音频
				{
					intent = new Intent(AddItemActivity.this, MediaSelectActivity.class);
					intent.putExtra("type", 3);
					startActivityForResult(intent, 400);
					break;
				}
				case R.id.add_video: //视频
				{
					intent = new Intent(AddItemActivity.this, MediaSelectActivity.class);
					intent.putExtra("type", 4);
					startActivityForResult(intent, 500);
					break;
				}
				case R.id.add_file: //文件
				{
					intent = new Intent(AddItemActivity.this, FileExplorerActivity.class);
					intent.putExtra("mode", 1);
					// The file explorer starts at the root of external storage.
					intent.putExtra("folder", Environment.getExternalStorageDirectory().getAbsolutePath());
					startActivityForResult(intent, 600);
					break;
				}
			}
		}
	};

	/**
	 * Listeners are attached only in onGranted. If permission is denied, no button responds, and
	 * only the empty area (set in onCreate) closes the screen.
	 */
	PermissionRequest.PermissionCallback permissionCallback = new PermissionRequest.PermissionCallback()
	{
		@Override
		public void onGranted()
		{
			findViewById(R.id.add_camera).setOnClickListener(clickListener);
			findViewById(R.id.add_rec_audio).setOnClickListener(clickListener);
			findViewById(R.id.add_rec_video).setOnClickListener(clickListener);
			ImageView icon = (ImageView)findViewById(R.id.ivFolder);
			TextView title = (TextView)findViewById(R.id.tvFolder);
			// The folder entry is greyed when the depth limit is reached, but a listener is still
			// attached below.
			if (maxDepth <= 0 || currentDepth >= maxDepth)
			{
				icon.setImageResource(R.drawable.type_folder_disable);
				title.setTextColor(0xff9f9f9f);
			}
			else
			{
				icon.setImageResource(R.drawable.type_folder);
			}
			findViewById(R.id.add_folder).setOnClickListener(clickListener);
			findViewById(R.id.add_image).setOnClickListener(clickListener);
			findViewById(R.id.add_audio).setOnClickListener(clickListener);
			findViewById(R.id.add_video).setOnClickListener(clickListener);
			findViewById(R.id.add_file).setOnClickListener(clickListener);
		}
		@Override
		public void onDenied(ArrayList<String> deniedPermissions)
		{
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_item);
		//读取路径。
		Intent intent = getIntent();
		// The fields must be read before the permission request, because onGranted and the click
		// handler depend on the depth values and folderPath.
		folderInfo = (Folder)intent.getSerializableExtra("folder");
		folderPath = intent.getStringExtra("path");
		currentDepth = intent.getIntExtra("folder_depth", 0);
		// maxDepth defaults to 3 when the preference has never been stored.
		maxDepth = MediaUtils.getPrefs(this).getInt("folder_depth", 3);
		//KitKat及以上透明状态栏
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		// Tapping outside the button panel closes the screen without a result.
		findViewById(R.id.layoutEmpty).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});
		//申请存储读取权限。
		PermissionRequest permissionRequest = new PermissionRequest();
		permissionRequest.setTitleAndMessage(getString(R.string.folder_permission_explain), getString(R.string.folder_permission_request));
		permissionRequest.setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// The layout is set before the request, because onGranted looks up its views with
		// findViewById.
		permissionRequest.setCallback(permissionCallback).request(this);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Plays the slide-down exit animation after the back press finishes the activity.
		overridePendingTransition(R.anim.show_from_bottom, R.anim.hide_to_bottom);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
}
