/*
 * Shows the photos of one gallery, read from the app's assets, in a swipeable pager, and lets the
 * user toggle captions, share the current photo or set it as wallpaper. onCreate builds a
 * PhotoPagerAdapter over the photo file array and jumps to the index passed in the launching
 * intent. The adapter creates one PhotoViewerFragment per page and keeps weak references to them,
 * so the activity can push the shared captionsVisible flag to pages that are already live. Sharing
 * copies the asset into internal storage and passes a FileProvider URI to a chooser. Setting a
 * wallpaper first checks external storage permission, then copies the asset into a public Pictures
 * folder and offers an attach-data chooser, with WallpaperManager as a fallback.
 */
package com.zaltetec.wallpaper.rally.car.wallpaper;

import android.Manifest;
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

public class Gallery185480_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Static, so one helper serves every instance of this activity; isParentReachable passes it
	 * this activity and the key "material".
	 */
	private static AndromoActivity.ParentNavigationHelper detailHelper = new AndromoActivity.ParentNavigationHelper();

	PhotoPagerAdapter adapter;
	PhotoViewPager pager;
	int selectedPosition = -1;
	/**
	 * Set to 2 in setAsWallpaper, and matched by case 2 in onRequestPermissionsResult; the two
	 * must stay equal or a granted permission never leads to applyWallpaper.
	 */
	private int storageRequestCode;
	/**
	 * Gates the jump in onCreate to the index passed in the launching intent.
	 */
	private boolean restorePosition = true;
	/**
	 * Evaluated once, when the activity is constructed; it removes the wallpaper menu entries and
	 * guards both wallpaper paths.
	 */
	private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
	private boolean shareEnabled = true;
	private boolean captionsAvailable = true;
	private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
	/**
	 * Raised just before WallpaperManager.setStream and lowered on failure or by
	 * WallpaperChangedReceiver, so the success toast appears only for a change this activity
	 * started.
	 */
	private boolean awaitingWallpaperSet = false;
	/**
	 * Only an initial value; onCreate overwrites it from the saved state or from
	 * captionsAvailable.
	 */
	private boolean captionsVisible = captionsAvailable;
	private PhotoViewerConfig settings = null;

	@Override
	protected boolean isParentReachable() {
		return detailHelper.isReachable(this, "material");
	}

	@Override
	protected int getDetailOverridesResId() {
		// Swaps each unpinned detail style for its pinned counterpart; any other style id is
		// returned unchanged.
		int overridesResId = super.getDetailOverridesResId();
		if (overridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			overridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else {
			if (overridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
				overridesResId = R.style.DetailOverrides_PinnedNoImage;
			}
		}

		return overridesResId;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery185480_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}	

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery185480_activity_title);
		if (savedInstanceState != null) {
			// A missing "CaptionState" key defaults to visible.
			this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		} else {
			this.captionsVisible = this.captionsAvailable;
		}

		this.settings = PhotoViewerConfig.getInstance(this);

		// Paired with unregisterReceiver in onDestroy; moving either call breaks the pairing.
		registerReceiver(this.wallpaperChangedReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));

		this.adapter = new PhotoPagerAdapter(getSupportFragmentManager());

		this.pager = findViewById(R.id.pager);
		// A 16dp gap between pages, converted to pixels; at a density of 2.0 this is 32px.
		this.pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F,
				getResources().getDisplayMetrics()));
		this.pager.setAdapter(this.adapter);
		this.pager.setOnPageChangeListener(this);

		// A missing extra or a value of -1 leaves the pager on page 0; false means the page is
		// shown without a scroll animation.
		if (this.restorePosition) {
			int selectedItemIndex = -1;
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				selectedItemIndex = extras.getInt("index_position", -1);
			}

			if (selectedItemIndex != -1) {
				this.pager.setCurrentItem(selectedItemIndex, false);
			}
		}
		// ADS
		AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
		
	}

	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(this.wallpaperChangedReceiver);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);

	}

	/**
	 * Returns null when sharing is off, the index has no photo, or the copy fails. The asset is
	 * copied into the internal files directory under a new name made of the current milliseconds
	 * plus the asset's extension, so asset "p/photo.jpg" becomes "<millis>.jpg".
	 */
	private Intent createShareIntent(int imageIndex) {
		Intent shareIntent = null;
		if (this.shareEnabled) {
            // Share sheet! Collect the resource where the photo is stored.
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");

            String path = getPhotoPath(imageIndex);
            if (!path.isEmpty()) {
                String photoExtension = path.substring(path.lastIndexOf("."));
                String photoFileName = String.valueOf(System.currentTimeMillis()) + photoExtension;
                File file = new File(getFilesDir(), photoFileName);
                // try-with-resources closes both streams whether the copy finishes or throws.
                try (InputStream photoStream = getAssets().open(path);
                        OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[1024];
                    int len;
                    // read returns -1 at the end of the asset, which ends the loop.
                    while ((len = photoStream.read(buf, 0, buf.length)) > 0) {
                        out.write(buf, 0, len);
                    }
                    // The authority is the package name plus ".provider" and must match the
                    // FileProvider the app declares, or getUriForFile throws and the catch below
                    // returns null.
                    Uri uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName()+".provider", file);
                    // Lets the app picked in the chooser read the content URI without holding
                    // storage permission.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                } catch (Exception ioe) {
                    shareIntent = null;
                }
			} else {
				shareIntent = null;
			}
		}

		return shareIntent;
	}

	/**
	 * A null from createShareIntent passes through, and callers skip startActivity.
	 */
	private Intent createChooserIntent(int imageIndex) {
		Intent chooserIntent = null;
		if (this.shareEnabled) {
			Intent shareIntent = createShareIntent(imageIndex);
			if (shareIntent != null) {
				chooserIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}

		return chooserIntent;
	}

	/**
	 * Maps a pager index to an asset-relative path under the gallery folder, for example an entry
	 * "p.jpg" becomes the folder prefix plus "p.jpg". An out-of-range index or an empty entry
	 * yields "", which every caller treats as no photo.
	 */
	private String getPhotoPath(int index) {
		String resource = "";
		String[] photoPaths = getResources().getStringArray(R.array.Gallery185480_photo_files);
		if (index >= 0 && index < photoPaths.length) {
			if (!"".equals(photoPaths[index])) {
				resource = "Gallery185480/gallery_832109_724619_185480/" + photoPaths[index]; // assets folder
			}
		}
		return resource;
	}

	/**
	 * The bounds check makes position + 1 on the last page a no-op. instantiateItem returns the
	 * fragment already held for that position or makes one, and it also refreshes fragmentRefs.
	 */
	private void updateFragment(int index, boolean showCaptions, boolean animate) {
		if (index >= 0 && index < this.adapter.getCount()) {
			PhotoViewerFragment fragment = (PhotoViewerFragment) this.adapter.instantiateItem(this.pager, index);
			if (fragment != null) {
				fragment.setCaptionsVisible(showCaptions, animate);
			}
		}

	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// While swiping, both the page at position and the page after it can be on screen, so both
		// get the current caption state without animation.
		updateFragment(position, this.captionsVisible, false);
		updateFragment(position + 1, this.captionsVisible, false);
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public final void onPageSelected(int position) {
		// Clears the pager's activePhotoView before the newly selected page is updated.
		this.pager.activePhotoView = null;
		updateFragment(position, this.captionsVisible, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {
			// Items are inflated first and then removed when their feature is off.
			if (!this.captionsAvailable) {
				menu.removeItem(R.id.captions);
			}
			if (!this.wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
        //add share button to the menu
        if (this.shareEnabled) {
            // Added in code with id R.id.share, which onOptionsItemSelected handles like the
            // inflated items.
            MenuItem item = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.captions:

			// Only the current page animates. Other pages held in fragmentRefs switch instantly.
			// Pages without a live fragment pick the flag up from getItem when they are recreated.
			this.captionsVisible = !this.captionsVisible;
			int currentIndex = this.pager.getCurrentItem();
			updateFragment(currentIndex, this.captionsVisible, true);

			for (int i = 0; i < this.adapter.getCount(); ++i) {
				Fragment pageFragment = null;
				// A missing key or a cleared reference leaves pageFragment null, and that position
				// is skipped.
				WeakReference<Fragment> fragmentRef = this.adapter.fragmentRefs.get(i);
				if (fragmentRef != null) {
					pageFragment = fragmentRef.get();
				}
				PhotoViewerFragment fragment = (PhotoViewerFragment) pageFragment;
				if (i != currentIndex && fragment != null) {
					fragment.setCaptionsVisible(this.captionsVisible, false);
				}
			}

			return true;
		case R.id.set_as_wallpaper:
			setAsWallpaper();
			return true;
        case R.id.share:
            // Shares whatever page is showing when the item is tapped.
            Intent intent = createChooserIntent(this.pager.getCurrentItem());
            if (intent != null) {
                startActivity(intent);
            }
            return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * When the permission is already held, the wallpaper is applied at once. Otherwise it is
	 * requested, preceded by a rationale dialog when the system asks for one, and the answer
	 * arrives in onRequestPermissionsResult.
	 */
	private void setAsWallpaper() {

		this.storageRequestCode = 2;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The same listener is passed twice, and any other button does nothing.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Gallery185480_Content.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									storageRequestCode);
						}

					}
				};
				String dialogMessage = getString(R.string.file_save_permission_request);
				showRationaleDialog(dialogMessage, dialogListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						storageRequestCode);
			}
		} else {
			applyWallpaper(this.pager.getCurrentItem());
		}

	}

	/**
	 * Both buttons use the same listener, so the listener must tell them apart by the which
	 * argument.
	 */
	private void showRationaleDialog(String message, final DialogInterface.OnClickListener dialogListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, dialogListener)
				.setNegativeButton(android.R.string.cancel, dialogListener)
				.create()
				.show();
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 2:
			// An empty result array, as after a cancelled request, or a denial does nothing.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				applyWallpaper(this.pager.getCurrentItem());
			}

			return;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	}

	/**
	 * The group id encodes the action (1 is wallpaper, 3 is share) while every item id is 0, so
	 * onContextItemSelected switches on the group.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (this.wallpaperEnabled) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}

		if (this.shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}

	}

	public boolean onContextItemSelected(MenuItem item) {
		int currentIndex = pager.getCurrentItem();
		// Falls back to the default handling when the pager reports no current page.
		if (currentIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case 1:
			if (this.wallpaperEnabled) {
				setAsWallpaper();
			}
			break;
		// No item is added with group 2, so this case only consumes the selection.
		case 2:
			break;
		case 3:
			if (this.shareEnabled) {
				Intent intent = createChooserIntent(currentIndex);
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * The chooser path runs on Gingerbread or later, or when the device reports attach-data
	 * support. Otherwise the asset is streamed straight to WallpaperManager. An empty path or a
	 * disabled feature does nothing.
	 */
	private void applyWallpaper(int imageIndex) {
		if (this.wallpaperEnabled) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || DeviceCompat.supportsAttachData()) {
                // Need Gingerbread or later to offer the chooserIntent.
                setAsWallpaperWithChooser(imageIndex);                
			} else {
				String path = getPhotoPath(imageIndex);
                if (!path.isEmpty()) {
                    try (InputStream photoStream = getResources().getAssets().open(path)) {
                        // Set before setStream so that the wallpaper-changed broadcast that
                        // follows a successful set is recognised by the receiver.
                        this.awaitingWallpaperSet = true;

                        WallpaperManager.getInstance(this).setStream(photoStream);

                        getActivityTitleForAnalytics();
                        
                    } catch (IOException e) {
                        // Cleared so that a later, unrelated wallpaper change shows no success
                        // toast.
                        awaitingWallpaperSet = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
			}
		}
	}

    /**
     * Copies the photo into Pictures as "wallpaper" plus its extension, finds or creates its
     * MediaStore row, and offers an ACTION_ATTACH_DATA chooser for that content URI. When no
     * activity can take the chooser, the device wallpaper picker is opened if there is one, or
     * else the asset is streamed to WallpaperManager. A null MediaStore URI shows the failure
     * toast.
     */
    private void setAsWallpaperWithChooser(int imageIndex) {
        if (this.wallpaperEnabled) {
            String photoPath = getPhotoPath(imageIndex);
            if (!photoPath.isEmpty()) {
                Uri imageUri = savePhotoToPictures(imageIndex, wallpaperEnabled);
                File imageFile = new File(imageUri.getPath());
                Uri photoUri = findMediaStoreUri(this, imageFile);
                if (photoUri != null) {
                    Intent attachDataIntent = new Intent(Intent.ACTION_ATTACH_DATA);  
                    attachDataIntent.setDataAndType(photoUri, "image/*");  
                    attachDataIntent.putExtra("mimeType", "image/*");
                    // Grants the chosen handler access to the MediaStore content URI.
                    attachDataIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooserIntent = Intent.createChooser(attachDataIntent, getString(R.string.set_as_chooser_title));
                    // The chooser starts in a new task.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooserIntent);                      
                    }   catch (ActivityNotFoundException anfe) {
                        if (DeviceCompat.hasWallpaperPicker()) {
                            DeviceCompat.openWallpaperPicker(this);
                        } else {
                            try {
                                // try default implementation
                                if (!photoPath.isEmpty()) {
                                    try (InputStream photoStream = getResources().getAssets().open(photoPath)) {
                                        this.awaitingWallpaperSet = true;
                                        WallpaperManager.getInstance(this).setStream(photoStream);

                                        getActivityTitleForAnalytics();
                                        
                                    }   catch (IOException e) {
                                        this.awaitingWallpaperSet = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }   catch (NullPointerException npe) {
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
     * Queries external images for a row whose DATA column equals the absolute path. On a hit, the
     * row id is appended to the collection URI, so id 42 gives EXTERNAL_CONTENT_URI/42. On a miss,
     * a row holding only that path is inserted, but only if the file exists; otherwise the result
     * is null.
     */
    private static Uri findMediaStoreUri(Context context, File imageFile) {
        Uri result = null;
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()){
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            result = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else {
            if (imageFile.exists()){
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                result = context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        // Closed on both branches before returning.
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }


    /**
     * With forWallpaper the base name is always "wallpaper". The URI is assigned before copying,
     * so it is still returned when the copy throws; the failed copy is deleted, so the URI finds no
     * file.
     */
    private Uri savePhotoToPictures(int imageIndex, boolean forWallpaper) {
        Uri result = null;

        String photoAssetFile = getPhotoPath(imageIndex);
        if (!photoAssetFile.isEmpty()) {
            // Used only to take the last path segment, so "G/g/p.png" gives "p.png" and the
            // extension ".png", dot included.
            Uri resourceUri = Uri.parse(photoAssetFile);
            if (resourceUri != null) {
                String resourceFileName = resourceUri.getLastPathSegment();
                String photoExtension = resourceFileName.substring(resourceFileName.lastIndexOf("."));

                String photoFileName;
                if (!forWallpaper) {
                    if (resourceFileName != null && !"".equals(resourceFileName)) {
                        photoFileName = resourceFileName;
                    } else {
                        // photo name resolution failed, use generated name
                        photoFileName = "image";
                        photoExtension = ".jpg";
                    }
                } else {
                    if (resourceFileName != null && !"".equals(resourceFileName)) {
                        photoExtension = resourceFileName.substring(resourceFileName.lastIndexOf("."));
                    } else {
                        photoExtension = ".jpg";
                    }
                    photoFileName = "wallpaper";
                }

                File destinationDir = null;
                // From Froyo onward the public Pictures directory plus a "Rally Car Wallpaper"
                // subfolder is used; older releases build the same path by string concatenation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    destinationDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Rally Car Wallpaper");
                } else {
                    destinationDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Rally Car Wallpaper");
                }

                if (!destinationDir.exists()) {
                    // Creates the folder along with any missing parents.
                    destinationDir.mkdirs();
                }

                String destinationPath = destinationDir.getAbsolutePath();
                if (destinationPath != null) {
                    String photoFileUri = uniqueFileUri(destinationPath, photoFileName, photoExtension);

                    if (photoFileUri != null) {
                        result = Uri.parse(photoFileUri);
                    }

                    File imageFile = null;
                    if (result != null) {
                        imageFile = new File(result.getPath());
                    }

                    if (imageFile != null) {
                        try {
                            // openFd throws for an asset stored compressed; that IOException lands
                            // in the catch below, which removes the destination file.
                            AssetFileDescriptor afd = getResources().getAssets().openFd(photoAssetFile);

                            copyAssetToFile(afd, imageFile);

                            // Asks the media scanner to index the new file so that it shows up in
                            // MediaStore and gallery apps.
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                        } catch (IOException e) {
                            e.printStackTrace();
                            imageFile.delete();
                        }

                    }
                }
            }
        }

        return result;

    }

	private static String uniqueFileUri(String fileDir, String filename, String extension) {
		File file;
		String fullName;
		int i;
		fullName = filename + extension;
		file = new File(fileDir, fullName);
		i = 0;
		while (file.exists()) {
			i++;
			fullName = filename + i + extension;
			file = new File(fileDir, fullName);
		}
		return "file://" + fileDir + File.separator + fullName;
	}

	/**
	 * Copies in 8 KB chunks through buffered streams. A read or write failure is logged and
	 * rethrown, and the finally block closes the input and then the output. A failure while
	 * closing is also rethrown, so the caller always sees an IOException when something goes
	 * wrong.
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetFd, File file)
			throws IOException {
		InputStream inputStream = null;
		OutputStream out = null;
		try {
			final byte[] buffer = new byte[8192];
			inputStream = new BufferedInputStream(assetFd.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(file));
			int count;
			while ((count = inputStream.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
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
	 * Stored under "CaptionState", the key that both onCreate and onRestoreInstanceState read.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			outState.putBoolean("CaptionState", this.captionsVisible);
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Set before super so that fragments restored by the superclass and pages created
			// afterwards see the saved state.
			this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * These lifecycle overrides only delegate to the superclass.
	 */
	public void onStart() {

		super.onStart();
	}

	public void onStop() {

		super.onStop();
	}

	public void onPause() {

		super.onPause();
	}

	public void onResume() {

		super.onResume();
	}

	public void onBackPressed() {

		super.onBackPressed();
	}


    /** Broadcast receiver
     *
     */
	final class WallpaperChangedReceiver extends BroadcastReceiver {

		/**
		 * Reads and resets the outer activity's flag. Any wallpaper change received while the flag
		 * is raised counts as success.
		 */
		final public void onReceive(Context context, Intent intent) {
			if (awaitingWallpaperSet) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				awaitingWallpaperSet = false;
			}

		}
	}

    /** Photo pager adapter
     *
     */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Maps a position to its fragment through a weak reference, so the map does not keep
		 * destroyed fragments alive. Entries are replaced in instantiateItem and cleared, but left
		 * in the map, in destroyItem.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs;

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
			this.fragmentRefs = new HashMap<>();
		}

		final public int getCount() {
            // Reads the array length again on each call, so the page count always equals the
            // number of photo file entries.
            return getResources().getStringArray(R.array.Gallery185480_photo_files).length;
		}

		/**
		 * Builds each page from the file, title and caption arrays at the same position, so the
		 * title and caption arrays need at least as many entries as the file array. The current
		 * captionsVisible value and the shared settings are passed to the fragment.
		 */
		final public Fragment getItem(int position) {
            Fragment viewerFragment = null;

            Resources resources = getResources();
    		if (resources != null) {
    			String[] photoFiles = resources.getStringArray(R.array.Gallery185480_photo_files);
    			String[] photoTitles = resources.getStringArray(R.array.Gallery185480_photo_titles);
    			String[] photoCaptions = resources.getStringArray(R.array.Gallery185480_photo_captions);
    			if (photoFiles != null && photoTitles != null && photoCaptions != null) {
    				String photoPath = "Gallery185480/gallery_832109_724619_185480/" + photoFiles[position];

                    viewerFragment = PhotoViewerFragment.newInstance(photoPath,
    						photoTitles[position], photoCaptions[position], captionsVisible,
    						settings);
    			}
    		}

			return viewerFragment;
		}

		final public void destroyItem(ViewGroup container, int position, Object fragment) {
			super.destroyItem(container, position, fragment);

			// Clears the reference but keeps the key, so a lookup for this position later yields a
			// cleared reference.
			WeakReference<Fragment> fragmentRef = this.fragmentRefs.get(position);
			if (fragmentRef != null) {
				fragmentRef.clear();
			}
		}

		final public Object instantiateItem(ViewGroup container, int position) {
			// super returns the fragment already held for this position or creates one through
			// getItem; the cast assumes every page is a PhotoViewerFragment.
			Object fragmentObj = super.instantiateItem(container, position);

			if (fragmentObj != null) {
				// Keep a weak reference to each page's fragment so that its
				// caption state can be changed later.
				PhotoViewerFragment fragment = (PhotoViewerFragment) fragmentObj;

				WeakReference<Fragment> fragmentRef;
				fragmentRef = this.fragmentRefs.get(position);
				if (fragmentRef != null) {
					// Drop the reference to any earlier fragment at this position
					fragmentRef.clear();
				}

				this.fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}

			// Return the instantiated fragment obj
			return fragmentObj;
		}
	}
}
