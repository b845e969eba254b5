/*
 * Shows a set of bundled asset images in a swipeable pager, with one fragment per entry of the
 * photo file array, and lets the user show or hide captions, share the current image, or set it as
 * the wallpaper. To share, the asset is copied into internal storage and handed out through a
 * FileProvider content URI. To set the wallpaper, write-storage permission is checked first. The
 * asset is then copied into a public Pictures subfolder, matched to a MediaStore row and sent
 * through an ACTION_ATTACH_DATA chooser, or streamed straight into WallpaperManager as a fallback.
 * Caption visibility is a single activity flag that survives recreation and is pushed to live
 * fragments through the adapter's weak references. A receiver that lives from onCreate to
 * onDestroy shows a success toast after a direct wallpaper set.
 */
package com.zaltetec.wallpaper.rally.car.wallpaper;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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

public class Gallery185476_Content extends AndromoActivity implements
        ViewPager.OnPageChangeListener {

    /**
     * One static helper is shared by all instances of this activity and is used only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentNavigationHelper parentNavigationHelper = new AndromoActivity.ParentNavigationHelper();
    PhotoViewPager pager;
    PhotoPagerAdapter adapter;
    int pendingPosition = -1;
    /**
     * While true, onCreate jumps the pager to the "index_position" extra of the launching intent.
     */
    private boolean restorePosition = true;

    /**
     * Read once when the activity is constructed; it hides the wallpaper menu and context items,
     * and makes setWallpaperAt and setWallpaperViaIntent return without doing anything.
     */
    private boolean wallpaperSupported = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    /**
     * The same receiver object must be passed to registerReceiver in onCreate and to
     * unregisterReceiver in onDestroy.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperSetReceiver();
    /**
     * Set to true just before a direct WallpaperManager.setStream call, so the receiver shows its
     * toast only for that change; it is reset on IOException or after the toast.
     */
    private boolean wallpaperSetPending = false;
    /**
     * Starts as captionsEnabled; onCreate or onRestoreInstanceState overwrite it from the saved
     * "CaptionState" value.
     */
    private boolean captionsShown = captionsEnabled;
    private PhotoViewerConfig settings = null;
    /**
     * Assigned 2 in ensureStoragePermission; the rationale dialog's request uses it, and
     * onRequestPermissionsResult handles code 2.
     */
    private int permissionRequestCode;

    @Override
    protected boolean isParentReachable() {
        return parentNavigationHelper.isReachable(this, "material");
    }

    @Override
    protected int getDetailOverridesResId() {
        // Swaps each of the two unpinned detail styles for its pinned counterpart; any other style
        // id is returned unchanged.
        int detailOverridesResId = super.getDetailOverridesResId();
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        return detailOverridesResId;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery185476_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery185476_activity_title);

        // On recreation the caption flag comes from "CaptionState" and defaults to shown when the
        // key is absent; a fresh start uses captionsEnabled.
        if (savedInstanceState != null) {
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsShown = captionsEnabled;
        }

        // This must be assigned before the adapter builds any page, because getItem passes
        // settings to every new fragment.
        settings = PhotoViewerConfig.getInstance(this);

        // Registered before any menu action can set the wallpaper, so the ACTION_WALLPAPER_CHANGED
        // broadcast from a direct set is always received.
        registerReceiver(wallpaperChangeReceiver, new IntentFilter(
                Intent.ACTION_WALLPAPER_CHANGED));
        adapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);
        // Converts a 16 dp gap between pages to pixels; for example, a display density of 2.0
        // gives a margin of 32 px.
        pager.setPageMargin((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
                        .getDisplayMetrics()));
        pager.setAdapter(adapter);
        // The activity receives the page callbacks itself, and they keep caption visibility in
        // step as pages scroll into view.
        pager.setOnPageChangeListener(this);
        if (restorePosition) {
            Bundle extras = getIntent().getExtras();
            int position = -1;
            if (extras != null) {
                // A missing extras bundle or key leaves position at -1, and the pager stays on its
                // first page.
                position = extras.getInt("index_position", -1);
            }
            if (position != -1) {
                // Passing false jumps straight to the page without a scroll animation.
                pager.setCurrentItem(position, false);
            }
        }
        // The banner goes into contentAdLayout; onDelayedAdLoad loads it into the same container
        // again.
        AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout),
                AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate; unregistering a receiver that was never
        // registered would throw.
        unregisterReceiver(wallpaperChangeReceiver);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner into the same container that onCreate used.
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout),
                AdPlacement.CONTENT);
    }

    /**
     * Copies the asset at currentItem into getFilesDir() under a name taken from the clock,
     * keeping the original extension. For example, "a.jpg" copied when the clock reads 123456 ms
     * becomes "123456.jpg". The method returns null when sharing is off, when the position has no
     * file path, or when the copy or URI lookup fails.
     */
    private Intent createShareIntent(int currentItem) {
        if (shareEnabled) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            Uri bmpUri = null;
            String filePath = getPhotoFilePath(currentItem);
            if (!filePath.isEmpty()) {
                // The extension keeps its dot, so ".jpg" is added straight to the millisecond
                // count.
                String extension = filePath.substring(filePath.lastIndexOf("."));
                String uniqueFileName = System.currentTimeMillis() + extension;
                File file = new File(getFilesDir(), uniqueFileName);
                try (InputStream in = getAssets().open(filePath);
                        FileOutputStream out = new FileOutputStream(file)) {
                    byte[] buff = new byte[1024];
                    int read = 0;

                    // Copies in 1 KB chunks and stops when read returns 0 or -1.
                    while ((read = in.read(buff, 0, buff.length)) > 0) {
                        out.write(buff, 0, read);
                    }

                    // The authority has to match a FileProvider declared under packageName +
                    // ".provider", or getUriForFile throws and the catch returns null.
                    bmpUri = FileProvider.getUriForFile(getApplicationContext(),
                            getPackageName() + ".provider", file);
                } catch (Exception e) {
                    // Any failure to open, copy or resolve the URI makes this method return null,
                    // and whatever stream was opened is closed.
                    return null;
                }

                // Without the read grant, the app that receives the share could not open the
                // content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                return shareIntent;
            }
        }

        return null;
    }

    /**
     * Wraps the share intent in a chooser titled share_using; a null result from createShareIntent
     * is passed on as null.
     */
    private Intent createShareChooser(int currentItem) {
        if (shareEnabled) {
            Intent shareIntent = createShareIntent(currentItem);
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent,
                        getString(R.string.share_using));
            }
        }

        return null;
    }

    /**
     * Builds the path of the asset inside the fixed gallery folder. For example, entry "a.jpg"
     * gives "Gallery185476/gallery_832109_724619_185476/a.jpg". An out-of-range position or an
     * empty array entry gives "", and every caller tests for that with isEmpty.
     */
    private String getPhotoFilePath(int position) {
        String[] photoFiles = getResources().getStringArray(
                R.array.Gallery185476_photo_files);
        if (position < 0 || position >= photoFiles.length
                || "".equals(photoFiles[position])) {
            return "";
        }

        return "Gallery185476/gallery_832109_724619_185476"
                + "/" + photoFiles[position];
    }

    private void applyCaptionState(int position, boolean captionsShown,
            boolean animate) {
        // This guard makes the position + 1 call from onPageScrolled harmless on the last page.
        if (position < 0 || position >= adapter.getCount()) {
            return;
        }

        // The adapter's instantiateItem returns the fragment it already holds for the position or
        // creates one, and either way records it in fragmentRefs.
        PhotoViewerFragment fragment = (PhotoViewerFragment) adapter
                .instantiateItem(pager, position);
        if (fragment != null) {
            fragment.setCaptionsVisible(captionsShown, animate);
        }
    }

    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels) {
        // While dragging, both the current page and the page coming in from the right get the
        // current caption state, without animation.
        applyCaptionState(position, captionsShown, false);
        applyCaptionState(position + 1, captionsShown, false);
    }

    @Override
    public final void onPageSelected(int position) {
        // The pager's active photo view is cleared before the newly selected page gets the caption
        // state.
        pager.activePhotoView = null;
        applyCaptionState(position, captionsShown, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        // Not used.
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // Removes the inflated items for any feature that is turned off.
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperSupported) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            // The share item is added in code rather than inflated; it always shows as an action,
            // with the share icon.
            MenuItem shareMenuItem = menu.add(0, R.id.share,
                    0,
                    R.string.options_menu_share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem
                        .setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.set_as_wallpaper:
                // The wallpaper action always goes through the permission check, which either sets
                // the wallpaper now or waits for the permission result.
                ensureStoragePermission();
                return true;
            case R.id.captions:
                // The flag is flipped first; the visible page then changes with animation and
                // every other live fragment changes at once.
                captionsShown = !captionsShown;
                int currentItem = pager.getCurrentItem();
                applyCaptionState(currentItem, captionsShown, true);

                // Walks every position and touches only fragments whose weak reference is still
                // alive; pages built later read captionsShown in getItem.
                for (int i = 0; i < adapter.getCount(); i++) {
                    Fragment existing = null;
                    WeakReference<Fragment> fragmentRef = adapter.fragmentRefs.get(i);
                    if (fragmentRef != null) {
                        existing = fragmentRef.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) existing;
                    if (i != currentItem && fragment != null) {
                        fragment.setCaptionsVisible(captionsShown, false);
                    }
                }
                return true;
            case R.id.share:
                Intent shareIntent = createShareChooser(pager.getCurrentItem());
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * With the permission already granted, the current page is set as wallpaper at once. Otherwise
     * a rationale dialog is shown when the system asks for one, and the request is made only on
     * OK; if no rationale is needed, the request is made directly. Either request is answered in
     * onRequestPermissionsResult with code 2.
     */
    private void ensureStoragePermission() {
        permissionRequestCode = 2;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why the permission is needed
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // Request the storage write permission.
                                    ActivityCompat
                                            .requestPermissions(
                                                    Gallery185476_Content.this,
                                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                    permissionRequestCode);
                                }
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
            }
        } else {
            setWallpaperAt(pager.getCurrentItem());
        }
    }

    private void showPermissionRationale(String message,
            DialogInterface.OnClickListener listener) {
        // Both buttons use the same listener; it requests the permission only for BUTTON_POSITIVE,
        // so Cancel just closes the dialog.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            // The wallpaper is taken from the page that is current when the result arrives, not
            // when the request was made.
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, set the wallpaper
                    setWallpaperAt(pager.getCurrentItem());
                }
                break;
            }
            default: {
                // Any other request code is left to the base class.
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // The group id carries the action (1 is wallpaper, 3 is share) and every item id is 0, so
        // onContextItemSelected switches on getGroupId.
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperSupported) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The action always applies to the pager's current page, not to the view that was
        // long-pressed.
        int currentItem = pager.getCurrentItem();
        if (currentItem != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperSupported) {
                        ensureStoragePermission();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (shareEnabled) {
                        Intent shareIntent = createShareChooser(currentItem);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the base class; groups 1, 2 and 3 are consumed and
                    // return true.
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * On GINGERBREAD or later, or when DeviceCompat reports attach-data support, the wallpaper
     * goes through the intent path. Otherwise the asset is streamed straight into
     * WallpaperManager, and the pending flag lets the receiver confirm success.
     */
    private void setWallpaperAt(int position) {
        if (!wallpaperSupported) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || DeviceCompat.supportsAttachData()) {
            setWallpaperViaIntent(position);
        } else {
            String filePath = getPhotoFilePath(position);
            if (!filePath.isEmpty()) {
                try (InputStream resourceContents = getResources().getAssets()
                        .open(filePath)) {
                    // Set before setStream, so the flag is already true when the receiver handles
                    // the ACTION_WALLPAPER_CHANGED broadcast.
                    wallpaperSetPending = true;
                    WallpaperManager.getInstance(this).setStream(resourceContents);
                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperSetPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Saves the asset as wallpaper<n>.<ext> in public Pictures, then finds or inserts its
     * MediaStore row and opens an ACTION_ATTACH_DATA chooser on that content URI. If no activity
     * can handle the chooser, it opens the wallpaper picker if there is one, and otherwise streams
     * the asset into WallpaperManager. If no MediaStore URI is found, a failure toast is shown.
     */
    private void setWallpaperViaIntent(int position) {
        if (wallpaperSupported) {
            String filePath = getPhotoFilePath(position);
            if (!filePath.isEmpty()) {
                Uri imageFileUri = saveImageToPictures(position,
                        wallpaperSupported);
                Uri mediaStoreUri = getMediaStoreUri(this, new File(
                        imageFileUri.getPath()));
                if (mediaStoreUri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(mediaStoreUri, "image/*");
                    // The "mimeType" extra repeats the type for apps that read it from the extras.
                    intent.putExtra("mimeType", "image/*");
                    // Gives the chosen app read and write access to the MediaStore URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent,
                            getString(R.string.set_as_chooser_title));
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        // Fallback order: the system wallpaper picker first, then a direct set
                        // from the asset stream.
                        if (DeviceCompat.hasWallpaperPicker()) {
                            DeviceCompat.openWallpaperPicker(this);
                        } else {
                            try {
                                if (!filePath.isEmpty()) {
                                    try (InputStream resourceContents = getResources()
                                            .getAssets().open(filePath)) {
                                        wallpaperSetPending = true;
                                        WallpaperManager.getInstance(this)
                                                .setStream(resourceContents);
                                        getActivityTitleForAnalytics();
                                    } catch (IOException ex) {
                                        wallpaperSetPending = false;
                                        Toast.makeText(
                                                this,
                                                R.string.failed_to_set_wallpaper,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException ex) {
                                // Ignored.
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.failed_to_set_wallpaper,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Looks up the external images table for a row whose DATA equals the file's absolute path. If
     * a row is found, it returns EXTERNAL_CONTENT_URI with the id appended; for example, id 42
     * gives ".../images/media/42". If no row is found and the file exists, it inserts a row
     * holding only DATA and returns the insert result. Otherwise it returns null. The cursor is
     * closed on both paths.
     */
    private static Uri getMediaStoreUri(Context context, File imageFile) {

        String path = imageFile.getAbsolutePath();
        ContentResolver resolver = context.getContentResolver();
        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = { MediaStore.Images.Media._ID, };
        String selection = MediaStore.Images.Media.DATA + "=? ";
        String[] selectionArgs = new String[] { path };

        Cursor cursor = resolver.query(baseUri, projection, selection,
                selectionArgs, null);

        if (cursor != null && cursor.moveToFirst()) {
            // found
            int imageID = cursor.getInt(cursor.getColumnIndex(
                    MediaStore.Images.Media._ID));
            cursor.close();
            return Uri.withAppendedPath(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    String.valueOf(imageID));
        }
        if (cursor != null) {
            cursor.close();
        }

        // No row is inserted for a file that is not on disk, so a failed copy ends with null and
        // the caller's failure toast.
        if (imageFile.exists()) {
            // not found
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            return resolver.insert(baseUri, values);
        } else {
            return null;
        }
    }

    /**
     * Copies the asset at position into a public Pictures subfolder. With wallpaper true the base
     * name becomes "wallpaper" and the original extension is kept, so "photo.png" is saved as
     * wallpaper.png (or wallpaper1.png and so on). With wallpaper false the original name is kept.
     * A failed copy is logged and deleted; the URI is still returned, and then finds no file.
     */
    private Uri saveImageToPictures(int position,
            boolean wallpaper) {
        String filePath = getPhotoFilePath(position);
        File pictureFile = null;
        if (!filePath.isEmpty()) {
            Uri uri = Uri.parse(filePath);
            if (uri != null) {
                String fileNameSegment = uri.getLastPathSegment();
                // The extension is the text from the last dot onward, dot included.
                String extension = fileNameSegment.substring(fileNameSegment
                        .lastIndexOf("."));

                if (wallpaper) {
                    if (fileNameSegment == null
                            || "".equals(fileNameSegment)) {
                        fileNameSegment = "wallpaper";
                        extension = ".jpg";
                    } else {
                        extension = fileNameSegment.substring(fileNameSegment
                                .lastIndexOf("."));
                        fileNameSegment = "wallpaper";
                    }
                } else {
                    if (fileNameSegment == null
                            || "".equals(fileNameSegment)) {
                        fileNameSegment = "image";
                        extension = ".jpg";
                    }
                }

                File picturesDir;
                // From FROYO on, the public Pictures directory comes from the platform; before
                // that, the same path is built by hand under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    picturesDir = new File(
                            Environment
                                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator
                                    + "Rally Car Wallpaper");
                } else {
                    picturesDir = new File(Environment
                            .getExternalStorageDirectory()
                            + File.separator
                            + "Pictures"
                            + File.separator
                            + "Rally Car Wallpaper");
                }

                if (!picturesDir.exists()) {
                    // mkdirs also creates any missing parent folders.
                    picturesDir.mkdirs();
                }

                String directoryPath = picturesDir.getAbsolutePath();
                String photoUri = null;
                if (directoryPath != null) {
                    // uniqueFileUri picks a name not yet taken in the folder, so an earlier saved
                    // copy is never overwritten.
                    photoUri = uniqueFileUri(directoryPath, fileNameSegment,
                            extension);
                }
                Uri photo = null;
                if (photoUri != null) {
                    photo = Uri.parse(photoUri);
                    if (photo != null) {
                        pictureFile = new File(photo.getPath());
                    }
                }

                if (pictureFile != null) {
                    try {
                        // The asset is opened with openFd and copied byte for byte to the chosen
                        // file.
                        copyAssetToFile(getResources().getAssets()
                                .openFd(filePath), pictureFile);
                        Intent mediaScanIntent = new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photo);
                        // The scan broadcast asks the media scanner to index the new file.
                        sendBroadcast(mediaScanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        pictureFile.delete();
                    }
                }

                return photo;
            }
        }

        return null;
    }

    private static String uniqueFileUri(String directoryPath,
            String baseName, String extension) {
        String fileName = baseName + extension;
        int suffix = 0;
        for (File file = new File(directoryPath, fileName); file.exists(); file = new File(
                directoryPath, fileName)) {
            suffix += 1;
            fileName = baseName + suffix + extension;
        }

        return "file://" + directoryPath + File.separator + fileName;
    }

    /**
     * Copies through an 8 KB buffer until read returns -1. Errors are printed and rethrown to the
     * caller, and the finally block closes whichever streams were opened.
     */
    private static void copyAssetToFile(AssetFileDescriptor afdInput,
            File output)
            throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buf = new byte[8192];
            in = new BufferedInputStream(afdInput.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(output));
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
     * Shows the success toast only while a direct set is pending, then clears the flag; wallpaper
     * changes from other sources show no toast.
     */
    final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperSetPending) {
                Toast.makeText(context,
                        R.string.wallpaper_set_successfully,
                       Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

    /**
     * Builds one PhotoViewerFragment per entry of the photo file array. Each fragment gets the
     * asset path, the title and caption at the same index, the current caption flag and the shared
     * settings. It also keeps a weak reference per position so the activity can reach live
     * fragments without keeping them in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Entries are never removed; destroyItem clears the reference and instantiateItem replaces
         * it, so get() on a destroyed page returns null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            // The count is the length of the photo file array, so every position the pager asks
            // for is a valid index into it.
            return getResources()
                    .getStringArray(R.array.Gallery185476_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Resources resources = getResources();
            String[] photoFiles;
            String[] photoTitles;
            String[] photoCaptions;
            if (resources != null) {
                photoFiles = resources
                        .getStringArray(R.array.Gallery185476_photo_files);
                photoTitles = resources
                        .getStringArray(R.array.Gallery185476_photo_titles);
                photoCaptions = resources
                        .getStringArray(R.array.Gallery185476_photo_captions);

                // The titles and captions arrays are read at the same position, so each must be at
                // least as long as the file array, or the lookup throws.
                if (photoFiles != null && photoTitles != null
                        && photoCaptions != null) {
                    return PhotoViewerFragment
                            .newInstance(
                                    "Gallery185476/gallery_832109_724619_185476"
                                            + "/"
                                            + photoFiles[position],
                                    photoTitles[position],
                                    photoCaptions[position], captionsShown,
                                    settings);
                }
            }
            return null;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position,
                Object object) {
            super.destroyItem(container, position, object);

            // The reference is cleared but the map entry is kept, and the caption loop skips it
            // because get() returns null.
            WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment already held for the position or a new one; the
            // old reference is cleared before it is replaced.
            Object createdObject = super.instantiateItem(container, position);

            if (createdObject != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) createdObject;

                WeakReference<Fragment> fragmentRef = fragmentRefs
                        .get(position);
                if (fragmentRef != null) {
                    fragmentRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(
                        fragment));
            }
            return createdObject;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Saved under "CaptionState", the same key that onCreate and onRestoreInstanceState
            // read back.
            savedInstanceState.putBoolean("CaptionState", captionsShown);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The flag is restored before the base class restores view state, and it defaults to
            // shown when the key is missing.
            captionsShown = savedInstanceState.getBoolean("CaptionState",
                    true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isDetailActivity() {
        // Reports this screen as a detail activity to the base class.
        return true;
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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

}
