/*
 * Shows the images of one directory in a swipeable full-screen pager, opened at the item given by
 * the intent and ordered by the given sort mode. Decoded, downscaled bitmaps are kept in a static
 * cache keyed by page position. Two things fill that cache: the pager fragments, which decode
 * their own page after a delay when it is missing, and a background preload task, which fills
 * positions within six of the current page and drops the ones just outside. Each page change
 * records the shown item as the folder's latest and restarts the preload task. Static fields carry
 * the item list, pager reference and cache into the nested classes, so onCreate clears the cache
 * and reloads the list before any page is built.
 */
package com.garralin.folder;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.garralin.folder.Utils.Logger;
import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.Utils.TouchImageView;
import com.garralin.folder.database.FolderDao;
import com.garralin.folder.database.MediaItem;
import com.garralin.folder.database.MediaList;
import com.garralin.folder.database.Folder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class ImageViewerActivity extends FragmentActivity {
    /**
     * Position of the selected page. The page listener writes it; the menu arrows and each preload
     * task read it to centre the cache window.
     */
    private int currentIndex = 0;

    /**
     * Only the newest task is kept here. A page change cancels the previous one before starting a
     * new one.
     */
    private static PreloadTask preloadTask = null;
    /**
     * Set in onCreate and cleared by the first fragment that opens the progress dialog, so only
     * that first load gets a delay scaled to image size.
     */
    private static boolean firstLoad = true;

    /**
     * Maps a page position to its decoded bitmap. Every access locks this object, because the UI
     * thread and background preload tasks both read and write it.
     */
    private static SparseArray<Bitmap> bitmapCache = new SparseArray<>();
    /**
     * Positions whose fragment view exists: added in onCreateView, removed in onDestroyView. The
     * memory check uses it to spare those bitmaps.
     */
    private static ArrayList<Integer> shownIndexes = new ArrayList<>();

    /**
     * The directory listing behind the pager, shared statically so the adapter, fragments and
     * tasks index the same positions.
     */
    private static MediaList items = null;
    /**
     * Weak, so this static field does not keep the pager alive. Fragments read it to navigate and
     * must handle null.
     */
    private static WeakReference<ViewPager> pagerRef = null;

    private Folder folderInfo = null;
    private FolderDao folderDao = null;
    /**
     * Each task's onPreExecute acquires it around the memory check and eviction, and releases it
     * in the finally block.
     */
    private final static Semaphore loadSemaphore = new Semaphore(1);
    private MediaUtils fileUtils = new MediaUtils();

    /**
     * Returns a power-of-two sample size that keeps the decode near 1280 pixels. Doubling goes on
     * only while both sides, divided by the doubled size, stay 1280 or more, so the smaller side
     * never drops below 1280 when it started above it. Example: 4000x3000 gives 2 (2000x1500),
     * because 3000/4 is only 750.
     */
    private static int computeSampleSize(long width, long height) {
        long targetSize = 1280L;

        int nSiz = 1;
        // Images with both sides at 1280 or less are decoded at full size.
        if (height > targetSize || width > targetSize) {
            // Both sides must stay at the target or above after doubling; a 5000x1000 image
            // therefore stays at 1.
            while (((height / (nSiz * 2)) >= targetSize) && ((width / (nSiz * 2)) >= targetSize)) {
                nSiz *= 2;
            }
        }

        return nSiz;
    }

    /**
     * Decodes the file and applies its EXIF orientation by passing it through a rotation matrix.
     * With bScaled it first reads only the bounds to pick a power-of-two sample size, so a
     * 4000x3000 photo is decoded at 2000x1500; otherwise it decodes at full size. Returns null if
     * decoding fails.
     */
    public static Bitmap loadBitmap(String sFilePath, boolean bScaled) {

        // 회전값을 얻어온다.
        Matrix matrix = null;
        // If the EXIF data can't be read, matrix stays null and the bitmap is returned unrotated.
        try {
            int degree = 0;
            ExifInterface exif = new ExifInterface(sFilePath);
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Orientations other than these three rotations, such as the flipped ones, leave the
            // degree at 0.
            if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
                degree = 90;
            else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
                degree = 180;
            else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
                degree = 270;

            // A matrix is built even for 0 degrees, so any file whose EXIF can be read goes
            // through createBitmap.
            matrix = new Matrix();
            matrix.postRotate(degree);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        Bitmap bitmap;
        if (bScaled) {
            BitmapFactory.Options option = new BitmapFactory.Options();
            // First pass reads only width and height, without allocating pixels.
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(sFilePath, option);

            int nSiz = computeSampleSize(option.outWidth, option.outHeight);

            // Second pass decodes the pixels at the chosen sample size.
            option.inJustDecodeBounds = false;
            option.inSampleSize = nSiz;
            bitmap = BitmapFactory.decodeFile(sFilePath, option);
        } else {
            bitmap = BitmapFactory.decodeFile(sFilePath);
        }

        // 회전값이 있으면 회전시킨 새로운 bitmap을 얻는다.
        return matrix != null && bitmap != null ? Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true) : bitmap;
    }

    /**
     * Reads only the bounds and returns the sample size loadBitmap would use. Fragments use it to
     * size the first page's delay.
     */
    private static int getSampleSize(String sFilePath) {
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sFilePath, option);

        return computeSampleSize(option.outWidth, option.outHeight);
    }

    /**
     * Reports a missing or unusable path and closes the viewer.
     */
    private void showPathError() {
        Toast.makeText(this, R.string.error_path_viewer, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Fades the navigation overlay in. The left arrow shows only when a previous page exists, the
     * right arrow only when a next one exists. When the fade ends, hideMenu starts the fade-out,
     * so the overlay only flashes.
     */
    private void showMenu() {
        final View vmenu = findViewById(R.id.layoutMenu);
        vmenu.setVisibility(View.VISIBLE);

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.slowly_appear);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ImageView ivLeft = (ImageView) findViewById(R.id.ivLeft);
                if (currentIndex == 0)
                    ivLeft.setVisibility(View.INVISIBLE);
                else
                    ivLeft.setVisibility(View.VISIBLE);

                ImageView ivRight = (ImageView) findViewById(R.id.ivRight);
                // currentIndex + 1 equal to the size means the last page.
                if (currentIndex + 1 == items.size())
                    ivRight.setVisibility(View.INVISIBLE);
                else
                    ivRight.setVisibility(View.VISIBLE);

                vmenu.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hideMenu();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        vmenu.setAnimation(anim);
    }

    /**
     * Fades the overlay out and makes it invisible when the fade ends. Unlike showMenu, it only
     * hides the end arrows and never makes an arrow visible.
     */
    private void hideMenu() {
        final View vmenu = findViewById(R.id.layoutMenu);
        // The overlay must be visible for the fade-out to be seen.
        vmenu.setVisibility(View.VISIBLE);

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.slowly_disappear);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (currentIndex == 0) {
                    ImageView ivLeft = (ImageView) findViewById(R.id.ivLeft);
                    ivLeft.setVisibility(View.INVISIBLE);
                }

                if (currentIndex + 1 == items.size()) {
                    ImageView ivRight = (ImageView) findViewById(R.id.ivRight);
                    ivRight.setVisibility(View.INVISIBLE);
                }

                vmenu.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                vmenu.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        vmenu.setAnimation(anim);
    }

    /**
     * Builds the list from the parent directory of item_path, sorts it, attaches the adapter and
     * selects the requested item. A missing folder_path or item_path shows the error and finishes.
     * The folder record found by folder_path receives the latest viewed item on each page change.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        MediaItem.initThumbnailCache(this);

        // The cache and shown set are static, so entries left by an earlier viewer are cleared
        // before new fragments read them.
        synchronized (bitmapCache) {
            bitmapCache.clear();
        }
        shownIndexes.clear();

        folderDao = new FolderDao(this);
        // Restores the size-based delay for the first page of this viewer.
        firstLoad = true;

        Intent intent = getIntent();

        String folderPath = intent.getStringExtra("folder_path");
        if (folderPath != null && !folderPath.isEmpty()) {
            // May be null; page changes then skip updating the latest item.
            folderInfo = folderDao.getFolderByPath(folderPath);

            String currentPath = intent.getStringExtra("item_path");
            if (currentPath != null && !currentPath.isEmpty()) {
                items = new MediaList();
                // The list holds the entries of the directory containing the opened item, not of
                // folder_path itself.
                items.loadDirectory(fileUtils.getParentPath(currentPath), 2);
                fileUtils.sortItems(items, intent.getIntExtra("sort", 0));
                int itemIndex;

                MediaItem item = items.findByPath(currentPath);
                // If the item isn't found, no adapter is attached; the menu is still hidden and
                // the activity stays open.
                if (item != null && item.path != null && !item.path.isEmpty()) {
                    ImagePagerAdapter adapter = new ImagePagerAdapter(getSupportFragmentManager());

                    ViewPager pager = (ViewPager) findViewById(R.id.vpPager);
                    pager.setAdapter(adapter);

                    itemIndex = items.indexOf(item);
                    if (itemIndex >= 0 && itemIndex < items.size()) {
                        pager.setCurrentItem(itemIndex);
                        currentIndex = itemIndex;
                    } else
                        showPathError();

                    // Stored after the adapter is set, so fragments can move the pager.
                    pagerRef = new WeakReference<>(pager);
                    pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageSelected(int position) {
                            // On a page change: remember the position, record the item as the
                            // folder's latest, then replace the preload task so the cache window
                            // follows the page.
                            currentIndex = position;

                            MediaItem item = items.get(position);
                            if (folderInfo != null) folderDao.updateLatest(folderInfo.path, item.path);

                            // Cancelling with true also interrupts the old task's thread; only the
                            // new task stays referenced.
                            if (preloadTask != null) {
                                preloadTask.cancel(true);
                                preloadTask = null;
                            }

                            preloadTask = new PreloadTask();
                            preloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }
                    });

                    // Initial preload around the opening page.
                    preloadTask = new PreloadTask();
                    preloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                // Plays the fade-out once, so the overlay ends up invisible.
                hideMenu();
            } else
                showPathError();
        } else
            showPathError();
    }

    @Override
    protected void onDestroy() {
        // The static preload task holds this activity, so it stops decoding here.
        if (preloadTask != null) {
            preloadTask.cancel(true);
            preloadTask = null;
        }

        // Recycles every cached bitmap. The cache is static, so otherwise the bitmaps would
        // outlive this activity.
        synchronized (bitmapCache) {
            for (int i = 0; i < bitmapCache.size(); i++) {
                Bitmap bitmap = bitmapCache.valueAt(i);
                if (bitmap != null)
                    bitmap.recycle();
            }
            bitmapCache.clear();
        }

        System.gc();
        super.onDestroy();
    }


    /**
     * One pager page. It shows the cached bitmap for its position at once; otherwise it schedules
     * loadRunnable with a delay and shows a shared progress dialog. The dialog stays until every
     * waiting page has loaded or been destroyed. Touch callbacks from TouchImageView close the
     * viewer or move one page.
     */
    public static class ImageFragment extends Fragment implements TouchImageView.TouchEventListener {
        private TouchImageView imageView;
        /**
         * Static, so one dialog serves all pages; the pages waiting on it are tracked in
         * pendingIndexes.
         */
        private static ProgressDialog progressDialog = null;
        /**
         * Boxed, so remove(imageIndex) on the index lists removes that value rather than the
         * element at that position.
         */
        private Integer imageIndex;
        private String imagePath;

        /**
         * Positions scheduled for a decode and not yet done. The dialog closes when this becomes
         * empty.
         */
        private static ArrayList<Integer> pendingIndexes = new ArrayList<>();
        // Decodes the page's image, caches it and closes the progress dialog once no page is pending
        Runnable loadRunnable = new Runnable() {
            @Override
            public void run() {
                // A null path skips decoding but still clears the pending entry below.
                if(imagePath != null) {
                    Bitmap bitmap = loadBitmap(imagePath, true);
                    synchronized (bitmapCache) {
                        bitmapCache.put(imageIndex, bitmap);
                    }
                    // A failed decode gives null, which leaves the page empty.
                    imageView.setImageBitmap(bitmap);
                }

                pendingIndexes.remove(imageIndex);
                if(progressDialog != null && pendingIndexes.isEmpty()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        };

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.item_image_viewer, container, false);
            Bundle arguments = getArguments();

            // Keys match those written by ImagePagerAdapter.getItem.
            imageIndex = arguments.getInt("com.garralin.folder.IMAGE_INDEX");
            imagePath = arguments.getString("com.garralin.folder.IMAGE_PATH");

            imageView = (TouchImageView) view.findViewById(R.id.ivImage);
            imageView.setTouchEventListener(this);

            Bitmap bitmap;
            synchronized (bitmapCache) {
                bitmap = bitmapCache.get(imageIndex);
            }
            if (bitmap != null)
                imageView.setImageBitmap(bitmap);
            else {
                // Not cached yet, so the page is marked pending and a delay is chosen. The first
                // page to open the dialog after onCreate waits 10, 1000 or 2000 ms for sample size
                // 1, 2 or larger. Later pages that open a new dialog wait 2000 ms; pages joining
                // an open dialog wait 10 ms.
                pendingIndexes.add(imageIndex);
                if(progressDialog == null) {
                    progressDialog = new ProgressDialog(imageView.getContext());
                    progressDialog.setMessage("Loading...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    if(firstLoad) {
                        // Larger images get a longer delay before decoding starts
                        int nSiz = getSampleSize(imagePath);
                        long delayTime;
                        // Example: a 4000x3000 photo has sample size 2 and waits 1000 ms.
                        if (nSiz <= 1)
                            delayTime = 10;
                        else if(nSiz == 2)
                            delayTime = 1000;
                        else
                            delayTime = 2000;

                        // The Handler binds to this thread's looper, so loadRunnable runs on the
                        // main thread.
                        new Handler().postDelayed(loadRunnable, delayTime);

                        firstLoad = false;
                    } else
                        new Handler().postDelayed(loadRunnable, 2000);
                } else
                    new Handler().postDelayed(loadRunnable, 10);
            }

            // Counted as shown even while still loading, so the memory check spares its bitmap.
            shownIndexes.add(imageIndex);

            return view;
        }

        /**
         * Touch callback: finishes the hosting activity.
         */
        @Override
        public void closeActivity() {
            getActivity().finish();
        }

        /**
         * Moves one page left or right from this page's own index. At either end, or once the
         * pager has been collected, it flashes the menu instead.
         */
        @Override
        public void navigatePage(boolean isLeft) {
            int moveIndex = imageIndex + (isLeft ? -1 : 1);

            final ViewPager pager = pagerRef.get();
            if (pager != null && moveIndex >= 0 && moveIndex < items.size())
                pager.setCurrentItem(moveIndex, true);
            else
                ((ImageViewerActivity) getActivity()).showMenu();
        }


        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Once removed, a later preload task's memory check may recycle this page's bitmap.
            shownIndexes.remove(imageIndex);
            // A page gone before its delayed decode waits no more, and the shared dialog closes
            // with the last one, before its window goes.
            pendingIndexes.remove(imageIndex);
            if (progressDialog != null && pendingIndexes.isEmpty()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Creates a new fragment for each position from the static items list.
     * FragmentStatePagerAdapter destroys off-screen pages and rebuilds them through getItem.
     */
    public class ImagePagerAdapter extends FragmentStatePagerAdapter {
        ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            ImageFragment fragment = new ImageFragment();
            Bundle args = new Bundle();
            // Out-of-range positions or empty paths get a fragment without arguments.
            if (position >= 0 && position < items.size()) {
                MediaItem item = items.get(position);
                if (!item.path.isEmpty()) {
                    args.putInt("com.garralin.folder.IMAGE_INDEX", position);
                    args.putString("com.garralin.folder.IMAGE_PATH", item.path);
                    fragment.setArguments(args);
                }
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return items.size();
        }
    }


    /**
     * Fills the cache for positions within six of the page selected when the task runs, and evicts
     * the two positions just outside that window. In onPreExecute it frees unshown bitmaps when
     * heap use is high. Its result is always null.
     */
    public class PreloadTask extends AsyncTask<Void, Integer, Bitmap> {
        // The cache is shared with the UI thread and with an earlier, cancelled task that may
        // still be decoding, so it is locked itself rather than this task.
        private void cacheNearby(int index) {
            synchronized (bitmapCache) {
                MediaItem item = items.get(index);
                // Decoding happens inside the lock, so UI-thread reads of the cache wait until it
                // finishes.
                if (item != null && item.path != null && bitmapCache.indexOfKey(index) <= 0 && item.path != null && !item.path.isEmpty()) {
                    Bitmap bitmap = bitmapCache.get(index);
                    if (bitmap == null) {
                        Logger.logInfo("AcitivyImageViewer", "캐시 이미지 추가 index = " + index);
                        Bitmap bitmapNew = loadBitmap(item.path, true);
                        bitmapCache.put(index, bitmapNew);
                    }
                }
            }
        }

        /**
         * Recycles and removes the cached bitmap for pos, if there is one.
         */
        private void evictCached(Integer pos) {
            synchronized (bitmapCache) {
                MediaItem item = items.get(pos);
                if (item != null && item.path != null && !item.path.isEmpty()) {
                    Bitmap bitmap = bitmapCache.get(pos);
                    if (bitmap != null) {
                        Logger.logInfo("AcitivyImageViewer", "캐시 이미지 삭제 index = " + pos);
                        bitmapCache.remove(pos);
                        bitmap.recycle();
                    }
                }
            }
        }

        /**
         * The window is clamped to the list. At currentIndex 2 in a list of 20 it covers 0 to 8
         * and evicts only 9; at 10 it covers 4 to 16 and evicts 3 and 17. Only those edge
         * positions are evicted, so entries further out stay until the memory check frees them.
         */
        protected Bitmap loadAround(Void... voids) {
            int nPre = 6;
            int nPost = 6;

            int nStartIndex = currentIndex - nPre;
            if (nStartIndex < 0)
                nStartIndex = 0;

            int nMaxIndex = currentIndex + nPost;
            if (nMaxIndex >= items.size())
                nMaxIndex = items.size() - 1;

            if (nStartIndex - 1 >= 0)
                evictCached(nStartIndex - 1);
            if (nMaxIndex + 1 < items.size())
                evictCached(nMaxIndex + 1);

            for (int i = nStartIndex; i <= nMaxIndex; i++) {
                // Checked between positions, so a cancel takes effect after the current decode.
                if (isCancelled())
                    break;

                cacheNearby(i);
            }

            return null;
        }

        /**
         * Runs on the UI thread before the background work starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The share of the maximum heap already reserved, not strictly in use. For example,
            // 192 of 256 MB gives 0.75, which triggers eviction below.
            float ratio = (float) Runtime.getRuntime().totalMemory() / (float) Runtime.getRuntime().maxMemory();
            synchronized (bitmapCache) {
                Logger.logInfo("AcitivyImageViewer", "현재 index =" + currentIndex + ", 캐쉬 이미지 개수 = " + bitmapCache.size() + ", 남은 공간 = " + ratio);
            }

            try {
                loadSemaphore.acquire();

                // When memory use is high, free cached bitmaps that no page is showing
                if (ratio > 0.7F) {
                    synchronized (bitmapCache) {
                        // Keys are gathered first and removed after the loop, because removing
                        // while iterating by index would skip entries.
                        ArrayList<Integer> arEvict = new ArrayList<>();
                        for (int i = 0; i < bitmapCache.size(); i++) {
                            int nKey = bitmapCache.keyAt(i);
                            // Bitmaps of pages with a live view are kept.
                            if (!shownIndexes.contains(nKey)) {
                                Bitmap bitmap = bitmapCache.get(nKey);
                                if (bitmap != null) {
                                    arEvict.add(nKey);
                                    bitmap.recycle();
                                }
                            }
                        }
                        for (int pos : arEvict)
                            bitmapCache.remove(pos);
                    }

                    System.gc();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                loadSemaphore.release();
            }
        }

        /**
         * Runs on the thread pool passed to executeOnExecutor.
         */
        @Override
        protected Bitmap doInBackground(Void... voids) {
            return loadAround(voids);
        }
    }
}
