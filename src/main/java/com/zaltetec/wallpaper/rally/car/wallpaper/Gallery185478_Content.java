/*
 * Shows a gallery of photos bundled as assets in a swipeable pager, with one fragment per entry of
 * a string-array resource, and lets the user toggle captions, share the current photo or set it as
 * wallpaper. Paging callbacks and the captions menu item push the shared captionsVisible flag into
 * fragments through applyCaptionState and through weak references the adapter keeps to live
 * fragments. Sharing copies the asset into app-private storage and offers a FileProvider URI to a
 * chooser. Setting wallpaper checks storage permission first, then uses either an attach-data
 * chooser over a media store copy or a direct WallpaperManager stream, and a receiver confirms
 * direct sets with a toast.
 */
package com.zaltetec.wallpaper.rally.car.wallpaper;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zaltetec.wallpaper.rally.car.wallpaper.ads.AdPlacement;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers itself as the pager's page-change listener in onCreate, so the three ViewPager
 * callbacks below keep caption state in step while swiping.
 */
public class Gallery185478_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so one helper is shared by every instance; isParentReachable asks it about this
     * activity with the "material" argument.
     */
    private static AndromoActivity.ParentNavigationHelper activityHelper = new AndromoActivity.ParentNavigationHelper();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int lastPosition = -1;
    /**
     * Set to 2 before a permission request is made; onRequestPermissionsResult only acts on
     * request code 2.
     */
    private int permissionRequestCode;
    /**
     * When true, onCreate opens the pager at the "index_position" intent extra instead of the
     * first page.
     */
    private boolean restoreIndexFromExtras = true;
    /**
     * Read once when the instance is built; it gates the wallpaper menu item, the context menu
     * entry and both ways of setting wallpaper.
     */
    private boolean canSetWallpaper = !WallpaperSupport.isDisabled();
    private boolean canShare = true;
    private boolean captionsEnabled = true;
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperSetReceiver();
    /**
     * Set just before a direct setStream call and cleared on failure or by the receiver after its
     * toast, so wallpaper changes this activity did not start show no message.
     */
    private boolean wallpaperSetPending = false;
    /**
     * Field initialisers run in order, so captionsEnabled already holds true here; onCreate and
     * onRestoreInstanceState overwrite this value.
     */
    private boolean captionsVisible = captionsEnabled;
    /**
     * Null until onCreate loads it; getItem hands it to each new fragment, so the adapter must not
     * create pages before onCreate sets it.
     */
    private PhotoViewerConfig settings = null;

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Swaps the two unpinned detail styles for their pinned versions, so UnpinnedNoImage becomes
     * PinnedNoImage; any other style id passes through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();

        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
        }

        return detailOverridesResId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery185478_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Caption state and settings are resolved before the adapter exists, so the first fragments
     * getItem builds already get the restored flag. The receiver registered here is unregistered
     * in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery185478_activity_title);

        // A saved state without the "CaptionState" key falls back to showing captions.
        if (savedInstanceState != null)
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        else
            captionsVisible = captionsEnabled;

        settings = PhotoViewerConfig.getInstance(this);
        registerReceiver(wallpaperChangedReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        pager = findViewById(R.id.pager);
        // Converts a 16dp page gap to pixels for the current screen; at density 2.0 that is 32 px,
        // and the cast drops any fraction.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        if (restoreIndexFromExtras) {
            Bundle extras = getIntent().getExtras();
            int position = -1;

            // Without extras, or without the key, position stays -1 and the pager keeps its
            // default page; false jumps without a scroll animation.
            if (extras != null)
                position = extras.getInt("index_position", -1);

            if (position != -1)
                pager.setCurrentItem(position, false);
        }

        // The same banner load is repeated in onDelayedAdLoad for the contentAdLayout container.
        AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }

    /**
     * Copies the asset into the app's private files directory under a name made from the current
     * time in milliseconds plus the asset's extension (dot included), then wraps it in a
     * FileProvider URI whose authority is the package name plus ".provider". Returns null when
     * sharing is off, the position has no photo, or anything in the copy throws.
     */
    private Intent createShareIntent(int position) {
        Uri uri;

        if (canShare) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");

            String photo = getPhotoPath(position);

            if (!photo.isEmpty()) {
                String extension = photo.substring(photo.lastIndexOf("."));
                String name = System.currentTimeMillis() + extension;
                File file = new File(getFilesDir(), name);

                try (InputStream inputStream = getAssets().open(photo);
                        OutputStream outputStream = new FileOutputStream(file)) {
                    int size;
                    byte[] buffer = new byte[1024];

                    // Copies in 1 KB chunks until read reports no more bytes.
                    while ((size = inputStream.read(buffer, 0, buffer.length)) > 0) {
                        outputStream.write(buffer, 0, size);
                    }

                    uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);

                    // The read grant lets the app picked in the chooser open the content URI
                    // without its own access to the files directory.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);

                    return intent;
                } catch (Exception ex) {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Passes null through from createShareIntent, so callers only need one null check before
     * startActivity.
     */
    private Intent createShareChooser(int position) {
        Intent intent;

        if (canShare) {
            intent = createShareIntent(position);

            if (intent != null) {
                return Intent.createChooser(intent, getString(R.string.share_using));
            }
        }

        return null;
    }

    /**
     * Returns "" for an index outside the array or an empty entry, for example index 3 in a
     * three-entry array; every caller tests isEmpty before using the path, which is relative to
     * the assets root.
     */
    private String getPhotoPath(int position) {
        String[] photoList = getResources().getStringArray(R.array.Gallery185478_photo_files);

        if (position >= 0 && position < photoList.length && !"".equals(photoList[position]))
            return "Gallery185478/gallery_832109_724619_185478/" + photoList[position];

        return "";
    }

    /**
     * Goes through the adapter's instantiateItem, which returns the fragment it already holds for
     * that index or creates one, and which also refreshes the weak-reference entry. Indexes
     * outside 0..count-1 are ignored, so callers may pass position + 1 on the last page.
     */
    private void applyCaptionState(int index, boolean makeVisible, boolean immediate) {
        if (index >= 0 && index < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, index);

            if (fragment != null)
                fragment.setCaptionsVisible(makeVisible, immediate);
        }
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While swiping, the page at position and the one to its right are both on screen, so both
        // are given the current caption state.
        applyCaptionState(position, captionsVisible, false);
        applyCaptionState(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageSelected(int position) {
        // Drops the pager's reference to the photo view of the page being left before the new page
        // is set up.
        pager.activePhotoView = null;
        applyCaptionState(position, captionsVisible, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        // Items for disabled features are removed from the inflated menu; the share item is added
        // in code and always shown in the action bar with its icon.
        if (menu != null) {
            if (!captionsEnabled)
                menu.removeItem(R.id.captions);

            if (!canSetWallpaper)
                menu.removeItem(R.id.set_as_wallpaper);
        }

        if (canShare) {
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions:
                // Only the current page gets immediate set to true; other live fragments get
                // false. Pages not created yet pick the flag up later from getItem.
                captionsVisible = !captionsVisible;
                int currentIndex = pager.getCurrentItem();
                applyCaptionState(currentIndex, captionsVisible, true);

                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment fragment = null;
                    // Entries missing from the map or cleared in destroyItem give a null fragment
                    // and are skipped, as is the current index handled above.
                    WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);

                    if (fragmentRef != null)
                        fragment = fragmentRef.get();

                    PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;

                    if (i != currentIndex && photoFragment != null)
                        photoFragment.setCaptionsVisible(captionsVisible, false);
                }

                return true;

            case R.id.set_as_wallpaper:
                requestStoragePermissionAndSet();
                return true;

            case R.id.share:
                Intent intent = createShareChooser(pager.getCurrentItem());

                // A null chooser (sharing off or the copy failed) is ignored, but the item still
                // counts as handled.
                if (intent != null)
                    startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * With permission granted the wallpaper is set at once. Otherwise the system either wants a
     * rationale, shown in a dialog whose OK button starts the request, or the request is made
     * directly; the answer arrives in onRequestPermissionsResult with code 2.
     */
    private void requestStoragePermissionAndSet() {
        permissionRequestCode = 2;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (whichButton == DialogInterface.BUTTON_POSITIVE)
                            ActivityCompat.requestPermissions(Gallery185478_Content.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else
            setWallpaper(pager.getCurrentItem());
    }

    /**
     * Both buttons share one listener, so the listener must check which button was pressed; Cancel
     * only closes the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener callback) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2) {
            // A denial, or an empty result array when the request is interrupted, leaves the
            // wallpaper unchanged with no message.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setWallpaper(pager.getCurrentItem());
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Actions are told apart by group id (1 for wallpaper, 3 for share); every item id is 0, so
     * onContextItemSelected switches on getGroupId.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (canSetWallpaper)
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);

        if (canShare)
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int currentPage = pager.getCurrentItem();

        if (currentPage != -1) {
            switch (item.getGroupId()) {
                // Group 1 falls through into case 2, whose break ends the switch, and the method
                // then returns true.
                case 1:
                    if (canSetWallpaper)
                        requestStoragePermissionAndSet();

                case 2:
                    break;

                case 3:
                    if (canShare) {
                        Intent intent = createShareChooser(currentPage);

                        if (intent != null)
                            startActivity(intent);
                    }

                    break;

                // Groups not added by this activity are left to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    private void setWallpaper(int position) {
        if (canSetWallpaper) {
            String photo;

            // On API 9 and above, or when DeviceCompat reports support, the wallpaper goes through
            // the set-as chooser. The direct stream path below runs only when neither holds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || DeviceCompat.supportsAttachData()) {
                setAsWallpaperWithChooser(position);
                return;
            }

            // Set the wallpaper directly from the asset stream
            photo = getPhotoPath(position);

            // An empty path, meaning no photo at this index, leaves the wallpaper untouched with
            // no message.
            if (!photo.isEmpty()) {
                try (InputStream is = getResources().getAssets().open(photo)) {
                    // Set before setStream so the ACTION_WALLPAPER_CHANGED broadcast that follows
                    // makes the receiver show the success toast.
                    wallpaperSetPending = true;

                    WallpaperManager.getInstance(this).setStream(is);
                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperSetPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Copies the photo to the public Pictures folder as "wallpaper" plus its extension, looks up
     * or adds its media store entry, and offers that content URI to an ACTION_ATTACH_DATA chooser.
     * If no activity can be started, it opens the device wallpaper picker where DeviceCompat
     * reports one, and otherwise streams the asset to WallpaperManager directly.
     */
    private void setAsWallpaperWithChooser(int position) {
        if (canSetWallpaper) {
            String photo = getPhotoPath(position);

            if (!photo.isEmpty()) {
                Uri uri = savePhotoToPictures(position, canSetWallpaper);
                uri = getMediaStoreUri(this, new File(uri.getPath()));

                // getMediaStoreUri gives null when the file is neither indexed nor on disk, as
                // after a failed copy, and that case only shows the failure toast.
                if (uri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(uri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();

                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException ex) {
                        if (DeviceCompat.hasWallpaperPicker()) {
                            DeviceCompat.openWallpaperPicker(this);
                        } else {
                            try {
                                if (!photo.isEmpty()) {
                                    try (InputStream is = getResources().getAssets().open(photo)) {
                                        wallpaperSetPending = true;

                                        WallpaperManager.getInstance(this).setStream(is);
                                        getActivityTitleForAnalytics();
                                    } catch (IOException e) {
                                        wallpaperSetPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException npe) {
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Queries the image table by absolute path in the DATA column; a match gives
     * EXTERNAL_CONTENT_URI with the row id appended, so id 42 ends in "/42". With no match but an
     * existing file, it inserts a row holding only the path and returns the new URI; otherwise
     * null. The cursor is closed on every path.
     */
    private static Uri getMediaStoreUri(Context c, File pictureImageFile) {
        Cursor cursor;
        Uri returnUri = null;

        String filePath = pictureImageFile.getAbsolutePath();

        cursor = c.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            returnUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else if (pictureImageFile.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            returnUri = c.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        if (cursor != null) {
            cursor.close();
        }

        return returnUri;
    }

    private Uri savePhotoToPictures(int position, boolean asWallpaper) {
        String photo = getPhotoPath(position);

        if (!photo.isEmpty()) {
            Uri uri = Uri.parse(photo);
            File destinationFile = null;

            if (uri != null) {
                String fileName = uri.getLastPathSegment();
                String fileExtension = fileName.substring(fileName.lastIndexOf("."));

                if (asWallpaper) {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "wallpaper";
                        fileExtension = ".jpg";
                    } else {
                        fileExtension = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        fileExtension = ".jpg";
                    }
                }

                File destinationFolder;

                // On API 8 and above the public Pictures directory comes from Environment; older
                // releases build the same Pictures path under external storage by hand. The folder
                // is created on first use.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    destinationFolder = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), File.separator + "Rally Car Wallpaper");
                } else {
                    destinationFolder = new File(Environment.getExternalStorageDirectory() +
                            File.separator + "Pictures" + File.separator + "Rally Car Wallpaper");
                }

                if (!destinationFolder.exists()) {
                    destinationFolder.mkdirs();
                }

                String destinationFolderPath = destinationFolder.getAbsolutePath();

                if (destinationFolderPath != null) {
                    destinationFolderPath = uniqueFileUri(destinationFolderPath, fileName, fileExtension);
                }

                if (destinationFolderPath != null) {
                    uri = Uri.parse(destinationFolderPath);

                    if (uri != null) {
                        destinationFile = new File(uri.getPath());
                    }
                } else {
                    uri = null;
                }

                if (destinationFile != null) {
                    try {
                        // openFd only works for assets stored uncompressed in the package; for
                        // others it throws FileNotFoundException, an IOException, which the catch
                        // below handles.
                        copyAsset(getResources().getAssets().openFd(photo), destinationFile);
                        // Asks the media scanner to index the new file, so later media store
                        // queries for this path can find it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed copy is deleted, so the returned URI finds no file.
                        destinationFile.delete();
                    }
                }

                return uri;
            }
        }

        return null;
    }

    private static String uniqueFileUri(String destinationFolderPath, String newFileName, String extension) {
        int counter = 0;
        String fullName = newFileName + extension;

        if (!new File(destinationFolderPath, fullName).exists()) {
            return "file://" + destinationFolderPath + File.separator + fullName;
        }

        while (new File(destinationFolderPath, fullName).exists()) {
            counter++;

            fullName = newFileName + counter + extension;
            File file = new File(destinationFolderPath, fullName);

            if (!file.exists()) {
                return "file://" + destinationFolderPath + File.separator + fullName;
            }
        }

        return "file://" + destinationFolderPath + File.separator + fullName;
    }

    /**
     * Receives every system wallpaper change while the activity is alive, including ones from
     * other apps; the pending flag limits the toast to sets this activity started directly.
     */
    final class WallpaperSetReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (state != null) {
            // Read back under the same key in onCreate and onRestoreInstanceState, so the caption
            // toggle survives rotation and process restore.
            state.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // The caption flag is restored before the superclass handles the rest of the saved state.
        if (state != null)
            captionsVisible = state.getBoolean("CaptionState", true);

        super.onRestoreInstanceState(state);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Copies in 8 KB chunks until read returns -1. Errors are printed and rethrown so
     * savePhotoToPictures can delete the partial file; the input is closed before the output.
     */
    private static void copyAsset(AssetFileDescriptor src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new BufferedInputStream(src.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dst));

            byte[] buf = new byte[8192];
            int len;

            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * A state-saving pager adapter whose fragmentRefs maps page index to a weak reference of the
     * live fragment. instantiateItem fills the map and destroyItem clears entries, and the
     * captions toggle walks the map to reach every page that still exists.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            // The count is re-read from the resource array on each call.
            return getResources().getStringArray(R.array.Gallery185478_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Fragment fragment = null;
            Resources resources = getResources();

            if (resources != null) {
                String[] photos = resources.getStringArray(R.array.Gallery185478_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery185478_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery185478_photo_captions);

                // Titles and captions are read at the same index as photos, so both arrays must be
                // at least as long as the photo array. The current captionsVisible is passed, so
                // pages created after a toggle start in the toggled state.
                if (photos != null && photoTitles != null && photoCaptions != null)
                    fragment = PhotoViewerFragment.newInstance("Gallery185478/gallery_832109_724619_185478/" +
                            photos[position], photoTitles[position], photoCaptions[position], captionsVisible, settings);
            }

            return fragment;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clears the reference but keeps the key, so the captions loop gets null for this
            // index and skips it.
            WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);

            if (fragmentRef != null)
                fragmentRef.clear();
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object object = super.instantiateItem(container, position);

            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;
                // Any older reference for this index is cleared and replaced, so the map always
                // points at the fragment the adapter most recently returned.
                WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);

                if (fragmentRef != null)
                    fragmentRef.clear();

                fragmentRefs.put(position, new WeakReference<>(fragment));
            }

            return object;
        }
    }
}
