/*
 * Holds the metadata of one file or media entry and builds a thumbnail bitmap for it. The File
 * constructor fills in name, size, time and a numeric type taken from the extension's MIME type.
 * loadMediaInfo then adds MediaStore ids, a decode sample size, album and duration according to
 * that type. getThumbnail reads those fields and tries the shared BitmapCache in memory and then
 * on disk. On a miss it decodes or fetches a bitmap and stores it, and it falls back to a bundled
 * icon. initThumbnailCache must run before caching has any effect, since every cache helper skips
 * a null cache.
 */
package com.garralin.folder.database;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.garralin.folder.R;
import com.garralin.folder.Utils.BitmapCache;
import com.garralin.folder.Utils.MediaUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;

public class MediaItem implements Serializable {

	public String fileId = "";
	public String name = "";
	public long lastModified = 0;
	public long size = 0;
	public int type = -1;
	public int state = 0;
	public String parentId = "";
	public String owner = "";
	public String path = "";
	public long proSize = -2;
	public boolean checked = false;
	public boolean loaded = false;
	public String mediaId = "";
	/**
	 * Power-of-two decode divisor set by loadMediaInfo; 0 means not yet computed, and getThumbnail
	 * then skips decoding the image.
	 */
	public int sampleSize = 0;
	public String artist = "";
	public long duration = -1;
	public long albumId = -1;

	/**
	 * Shared by every item; created or cleared by initThumbnailCache.
	 */
	public static BitmapCache thumbnailCache = null;

	public interface ItemListener {
		public void onItemChanged(MediaItem item);
	}

	public MediaItem() {
		// Default constructor
	}
	
	public MediaItem(MediaItem item) {
		copyFrom(item);
	}
	
	public MediaItem(File file) {
		name = file.getName();
		lastModified = file.lastModified();
		size = file.length();
		type = detectType(name, file);
		state = 10;
		path = file.getAbsolutePath();
	}

	/**
	 * Doubles the divisor while both dimensions stay above 512x384. For 4000x3000 the steps are 1
	 * (4000x3000), 2 (2000x1500), 4 (1000x750) and 8 (500x375), where the loop stops, so the
	 * result is 8. Because the loop needs both sides over the limit, a 600x300 image returns 1.
	 */
	public static int calculateSampleSize(long width, long height) {
		final int IMAGE_HEIGHT = 384;
		final int IMAGE_WIDTH = 512;

		int sampleSize = 1;
		if ((height > IMAGE_HEIGHT) || (width > IMAGE_WIDTH)) {
			while (((height / sampleSize) > IMAGE_HEIGHT) && ((width / sampleSize) > IMAGE_WIDTH)) {
				sampleSize = sampleSize * 2;
			}
		}
		return sampleSize;
	}

	// 0 = folder, 1 = plain file, otherwise the type derived from the MIME type
	public static int detectType(String name, File file) {
		// A directory is typed 0 only when its name has no dot; a dotted directory name goes
		// through the MIME lookup like a file. Any -1 from mediaTypeOf becomes 1.
		int result = 1;
		String extension = getExtension(name);
		if (!extension.isEmpty()) {
			final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			result = MediaUtils.mediaTypeOf(mimeType);
		} else {
			 
			if (file.isDirectory()) {
				result = 0;
			} else {
                result = 1;
            }
		}
		if (result == -1) {
			result = 1;
		}

		return result;
	}

	/**
	 * Returns the lower-cased text after the last dot, or an empty string when there is no dot;
	 * for a.TAR.GZ it is gz, and a name ending in a dot also gives an empty string.
	 */
	public static String getExtension(String name) {
		int position = name.lastIndexOf(".");
		String extension = "";

		if (position < 0) {
			// no extension
			extension = "";
		} else {
			// extract extension from file name
			extension = name.substring(position + 1, name.length());
			extension = extension.toLowerCase();
		}

		return extension;
	}

	/**
	 * Flattens the path into a key, e.g. /sdcard/a.jpg becomes _sdcard_a.jpg; an empty path gives
	 * null, and the cache helpers then do nothing.
	 */
	private String getCacheKey() {
		String key = null;
		if (!path.isEmpty()) {
			key = path.replace("/", "_");
		}
		return key;
	}

	private void saveToMemoryCache(Bitmap image) {
		String key = getCacheKey();

		if ((key != null) && !key.isEmpty() && (image != null)) {
			if (thumbnailCache != null) {
				thumbnailCache.put(key, image);
			}
		}

	}

	/**
	 * Only bitmaps decoded with a divisor above 4, which from calculateSampleSize means 8 or more,
	 * also go to disk; smaller ones stay in memory only.
	 */
	private void cacheWhenSampled(Bitmap image, int sampleSize) {
		if (sampleSize > 4) {
			saveToDiskCache(image);
		}
	}

	/**
	 * Checks memory first and reads the disk copy only on a miss; returns null when there is no
	 * key or no cache.
	 */
	private Bitmap loadCachedThumbnail() {
		Bitmap result = null;
		String key = getCacheKey();
		if ((key != null) && !key.isEmpty()) {
			if (thumbnailCache != null) {
				result = thumbnailCache.get(key);
				if (result == null) {
					result = thumbnailCache.loadFromDisk(key);
				}
			}
		}
		return result;
	}

	private void saveToDiskCache(Bitmap image) {

		String key = getCacheKey();

		if ((key != null) && !key.isEmpty() && (image != null)) {
			if (thumbnailCache != null) {
				thumbnailCache.saveToDisk(key, image);
			}
		}
	}

	/**
	 * A second call empties the existing cache rather than replacing it.
	 */
	public static void initThumbnailCache(Context context) {
		if (thumbnailCache != null) {
			thumbnailCache.clear();
		} else {
			thumbnailCache = new BitmapCache(context);
		}
	}
	
	/**
	 * Fills in the fields for the item's type and sets loaded once the lookup is done. For audio,
	 * loaded is set only after the duration was read. Types outside 1 to 4 leave every field
	 * untouched, loaded included.
	 */
	public void loadMediaInfo(Context context) {
		String key = "";
		Cursor cursor = null;
		Uri uri = null;
		boolean found;

		if ((path == null) || path.isEmpty()) {
			loaded = true;
			return;
		}

		switch (type) {
		case 1: // plain file
			loaded = true;
			break;
		case 2: // image
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

			// Looks the file up in MediaStore by exact path to get its _ID and stored dimensions
			// without opening the file.
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT }, MediaStore.Images.Media.DATA + " = ?", new String[] { path }, null);

			found = false;
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					key = Long.toString(cursor.getLong(0));
					sampleSize = calculateSampleSize(cursor.getLong(1), cursor.getLong(2));
					found = true;
				}
				cursor.close();
			}

			if (!found) {
				key = "";
				// Not indexed: only the bounds are decoded from the file to size the divisor, and
				// mediaId keeps its earlier value.
				BitmapFactory.Options decoderOptions = new BitmapFactory.Options();
				decoderOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, decoderOptions);
				sampleSize = calculateSampleSize(decoderOptions.outWidth, decoderOptions.outHeight);
			}

			// mediaId holds the MediaStore id as text, later parsed by getThumbnail for video.
			if (!key.isEmpty()) {
				mediaId = key;
			}
			loaded = true;

			break;
		case 3: // audio
			// mediaId, albumId and artist come from MediaStore through MediaUtils; getThumbnail
			// later uses albumId to fetch album art.
			AlbumEntry entry = MediaUtils.getMediaInfo(context, path);
			mediaId = entry.mediaId;
			albumId = entry.albumId;
			artist = entry.artist;

			File file = new File(path);
			if (file.exists()) {
				try {
					MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					try {
						retriever.setDataSource(path);
						// A missing duration tag makes parseLong throw; the catch leaves duration
						// and loaded as they were. A file that doesn't exist also leaves loaded
						// unset.
						duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
					} finally {
						retriever.release();
					}
					loaded = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			break;
		case 4: // video
			uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Video.VideoColumns._ID }, MediaStore.Video.Media.DATA + " = ?", new String[] { path }, null);

			found = false;
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					key = Long.toString(cursor.getLong(0));
					found = true;
				}
				cursor.close();
			}

			if (!found) {
				key = "";
			}

			if (!key.isEmpty()) {
				mediaId = key;
			}
			// loaded is set whether or not the video was found; with no id, getThumbnail extracts
			// a frame from the file instead.
			loaded = true;
			break;
		default:
			break;
		}
	}

	/**
	 * Copies every instance field; the static cache is shared, not copied.
	 */
	public void copyFrom(MediaItem item)
	{	
		fileId = item.fileId;
		name = item.name;
		lastModified = item.lastModified;
		size = item.size;
		type = item.type;
		state = item.state;
		parentId = item.parentId;
		owner = item.owner;
		path = item.path;
		proSize = item.proSize;
		checked = item.checked;
		loaded = item.loaded;
		mediaId = item.mediaId;
		sampleSize = item.sampleSize;
		artist = item.artist;
		duration = item.duration;
		albumId = item.albumId;
	}

	/**
	 * Returns a bitmap for the item's type, trying the cache, then the real content, then a
	 * bundled icon; for types outside 0 to 4 it returns null.
	 */
	public Bitmap getThumbnail(Context context) {
		Bitmap result = null;

		ParcelFileDescriptor descriptor = null;
		Resources resources = context.getResources();

		switch (type) {
		case 0: // folder
			result = BitmapFactory.decodeResource(resources, R.drawable.type_folder);
			break;
		case 1: // plain file
			// Matching uses contains, so an extension such as gzip also gets the zip icon.
			String extension = getExtension(path);
			if (!extension.isEmpty()) {
				if (extension.contains("zip")) {
					result = BitmapFactory.decodeResource(resources, R.drawable.type_zip);
				} else if (extension.contains("txt")) {
					result = BitmapFactory.decodeResource(resources, R.drawable.type_text);
				}
			}
			if (result == null) {
				result = BitmapFactory.decodeResource(resources, R.drawable.type_file);
			}
			break;
		case 2: // image
			result = loadCachedThumbnail();
			// Decoding needs the sampleSize from loadMediaInfo; until then the image icon is
			// returned.
			if ((result == null) && (sampleSize != 0) && !path.isEmpty()) {

				int rotate = 0, orientation = ExifInterface.ORIENTATION_NORMAL;

				Matrix matrix = null;
				try {
					ExifInterface exifReader = new ExifInterface(path);
					orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

					switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotate = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotate = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotate = 270;
						break;
					}
					// The matrix exists only when the EXIF data could be read; orientations other
					// than the three rotations give a 0-degree rotation.
					matrix = new Matrix();
					matrix.postRotate(rotate);
				} catch (IOException e) {
				}

				BitmapFactory.Options decoderOptions = new BitmapFactory.Options();
				decoderOptions.inJustDecodeBounds = false;
				decoderOptions.inSampleSize = sampleSize;

				result = BitmapFactory.decodeFile(path, decoderOptions);
				if (result != null) {
					if (matrix != null) {
						result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
					}
					saveToMemoryCache(result);
					// Always stored in memory, and on disk only when heavily downsampled.
					cacheWhenSampled(result, sampleSize);
				}
			}

			if (result == null) {
				result = BitmapFactory.decodeResource(resources, R.drawable.type_image);
			}
			break;
		case 3: // audio
			result = loadCachedThumbnail();
			// albumId stays -1 unless loadMediaInfo found album data; the artwork is then
			// requested by album id under the album art content URI.
			if ((result == null) && (albumId >= 0)) {
				Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
				Uri albumArtUri = ContentUris.withAppendedId(artworkUri, albumId);

				try {
					descriptor = context.getContentResolver().openFileDescriptor(albumArtUri, "r");
				} catch (FileNotFoundException exception) {
					descriptor = null;
				}
				if (descriptor != null) {
					result = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor(), null, null);
					try {
						descriptor.close();
					} catch (IOException e) {
					}
				}

				if (result != null) {
					saveToMemoryCache(result);
					saveToDiskCache(result);
				}
			}

			if (result == null) {
				result = BitmapFactory.decodeResource(resources, R.drawable.type_audio);
			}
			break;
		case 4: // video
			result = loadCachedThumbnail();
			if (result == null) {
				if (!mediaId.isEmpty()) {
					// The MediaStore thumbnail call needs a numeric id, so mediaId is parsed back
					// from its string form.
					result = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), Long.parseLong(mediaId), MediaStore.Images.Thumbnails.MINI_KIND, null);
				} else {
					result = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
				}
				if (result != null) {
					saveToMemoryCache(result);
					saveToDiskCache(result);
				}
			}

			if (result == null) {
				result = BitmapFactory.decodeResource(resources, R.drawable.type_rec_video);
			}
			break;

		default:
			break;
		}

		return result;
	}
}
