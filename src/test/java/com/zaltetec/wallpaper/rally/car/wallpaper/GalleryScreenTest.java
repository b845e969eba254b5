/*
 * Runs the same gallery tests under Robolectric once per row of galleries(). Each row pairs a
 * screen class with the gallery prefix that names its string arrays and asset folder. setUpDevice
 * resets process-wide state before each test: it registers a media provider for MediaStore's
 * authority, clears the recorded wallpaper, empties FileProvider's root cache and tears down
 * Glide. open builds a screen through its full start-up. The array and assetBytes helpers read the
 * expected titles, captions and photo bytes by the prefix, so each assertion compares what the
 * screen shows with that gallery's own resources.
 */
package com.zaltetec.wallpaper.rally.car.wallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import adnetwork.BannerView;

/**
 * The gallery jobs, each run on all three gallery screens.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = DeviceWallpaperService.class)
public class GalleryScreenTest {

    /**
     * name = "{1}" labels each run by its gallery string, such as Gallery185478, rather than by
     * row index.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> galleries() {
        return Arrays.asList(new Object[][] {
                { Gallery185476_Content.class, "Gallery185476" },
                { Gallery185478_Content.class, "Gallery185478" },
                { Gallery185480_Content.class, "Gallery185480" } });
    }

    /**
     * The screen class under test and its gallery prefix, both fixed per run by the constructor.
     */
    private final Class<? extends AndromoActivity> screen;
    private final String gallery;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open and kept so a test can recreate the screen it opened.
     */
    private ActivityController<? extends AndromoActivity> controller;

    /**
     * The runner calls this once per row of galleries(), passing the row's two entries in order.
     */
    public GalleryScreenTest(Class<? extends AndromoActivity> screen, String gallery) {
        this.screen = screen;
        this.gallery = gallery;
    }

    @Before
    public void setUpDevice() throws Exception {
        // Media lookups and inserts made by the screens reach a fresh DeviceMediaProvider, whose
        // path list starts empty for each test.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new DeviceMediaProvider());
        // The field is static, so without this the previous test's wallpaper bytes would still be
        // there for the direct-set test to read.
        DeviceWallpaperService.wallpaper = null;
        // FileProvider caches its roots for the process, and each test has other folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, so it is opened by reflection and read with a null
        // receiver.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Glide, too, is one per process: each test's app gets its own.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        // tearDown is not public, so it is reached by reflection and invoked with no receiver,
        // being static.
        tearDown.setAccessible(true);
        tearDown.invoke(null);
    }

    /**
     * Pass -1 to open the screen without the index_position extra; any other value is sent as that
     * extra.
     */
    private AndromoActivity open(int indexPosition) {
        Intent intent = new Intent(app, screen);
        if (indexPosition != -1) {
            intent.putExtra("index_position", indexPosition);
        }
        controller = Robolectric.buildActivity(screen, intent).setup();
        return controller.get();
    }

    /**
     * The array's name is the prefix plus the suffix, for example Gallery185478_photo_titles.
     * getIdentifier gives 0 when no such array exists, and getStringArray then throws
     * Resources.NotFoundException.
     */
    private String[] array(String suffix) {
        Resources resources = app.getResources();
        return resources.getStringArray(resources.getIdentifier(gallery + suffix, "array",
                app.getPackageName()));
    }

    private byte[] assetBytes(int position) throws Exception {
        // For Gallery185478, substring(7) drops the seven letters of Gallery and leaves 185478.
        // The path becomes Gallery185478/gallery_832109_724619_185478/ followed by the file name
        // at that position.
        try (InputStream in = app.getAssets().open(gallery + "/gallery_832109_724619_"
                + gallery.substring(7) + "/" + array("_photo_files")[position])) {
            // available() is taken as the asset's full size, and the assert requires one read to
            // fill it.
            byte[] bytes = new byte[in.available()];
            assertEquals(bytes.length, in.read(bytes));
            return bytes;
        }
    }

    /**
     * Every live page, more than one, shows its captions as given.
     */
    private static void assertCaptions(int visibility, AndromoActivity activity) {
        PhotoViewPager pager = (PhotoViewPager) activity.findViewById(R.id.pager);
        // Requiring more than one child makes sure neighbour pages kept by the pager are checked
        // as well, not only the page in view.
        assertTrue(pager.getChildCount() > 1);
        for (int i = 0; i < pager.getChildCount(); i++) {
            assertEquals(visibility,
                    pager.getChildAt(i).findViewById(R.id.caption_panel).getVisibility());
        }
    }

    private ContextMenuBuilder longPressPhoto(AndromoActivity activity) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu fills the builder the way a long press would. Because the fragment
        // registered the photo for a context menu, this goes through the activity's
        // onCreateContextMenu.
        GalleryPages.currentPage(activity).findViewById(R.id.photo).createContextMenu(menu);
        return menu;
    }

    private Intent nextStarted() {
        // Takes one recorded started intent off Robolectric's list, or returns null when none is
        // left, so each call uses up what it returns.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void indexPositionExtraOpensThatPageWithItsTitleAndCaption() {
        AndromoActivity activity = open(1);

        // The extra's value 1 selects the pager's second item, so each array's entry 1 is what the
        // page must show.
        assertEquals(1, ((PhotoViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        View page = GalleryPages.currentPage(activity);
        assertEquals(array("_photo_titles")[1], GalleryPages.text(page, R.id.photo_title));
        assertEquals(array("_photo_captions")[1], GalleryPages.text(page, R.id.photo_caption));
        // On a freshly opened screen the captions start shown.
        assertEquals(View.VISIBLE, page.findViewById(R.id.caption_panel).getVisibility());
    }

    @Test
    public void glideConfigurationDecodesPhotosAsArgb8888() throws Exception {
        AndromoActivity activity = open(-1);

        // Glide decodes off the main thread, so the test waits for the drawable before checking
        // the bitmap config that the app's Glide setup chose.
        GlideBitmapDrawable photo = (GlideBitmapDrawable) GalleryPages.awaitPhoto(
                GalleryPages.currentPage(activity));
        assertEquals(Bitmap.Config.ARGB_8888, photo.getBitmap().getConfig());
    }

    @Test
    public void captionsItemTogglesLivePagesAndSurvivesRecreation() {
        AndromoActivity activity = open(-1);
        assertCaptions(View.VISIBLE, activity);

        // One click hides the captions on every live page at once.
        shadowOf(activity).clickMenuItem(R.id.captions);
        assertCaptions(View.GONE, activity);

        // The recreated screen's pages come up hidden as well, so the caption state outlives the
        // activity instance; the next click shows them again.
        activity = controller.recreate().get();
        assertCaptions(View.GONE, activity);

        shadowOf(activity).clickMenuItem(R.id.captions);
        assertCaptions(View.VISIBLE, activity);
    }

    @Test
    public void upReturnsToTheLauncher() {
        AndromoActivity activity = open(-1);
        ActionBar actionBar = activity.getSupportActionBar();
        // Up is shown because the screen reports its parent as reachable, which
        // AndromoActivity.onCreate checks before enabling it.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // The click reaches AndromoActivity.onOptionsItemSelected, which starts the first parent
        // class name with FLAG_ACTIVITY_CLEAR_TOP and then finishes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);

        Intent up = nextStarted();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void detailScreenGetsThePinnedOverrides() {
        // getDetailOverridesResId resolves the theme's detailOverrides attribute, so the gallery
        // screens' theme must point it at DetailOverrides_PinnedNoImage.
        assertEquals(R.style.DetailOverrides_PinnedNoImage, open(-1).getDetailOverridesResId());
    }

    @Test
    public void networkReportLoadsExactlyOneBanner() {
        // Built with create() alone and not idled yet, so adLayout holds only what onCreate placed
        // there, possibly nothing.
        controller = Robolectric.buildActivity(screen, new Intent(app, screen)).create();
        LinearLayout adLayout = (LinearLayout) controller.get().findViewById(R.id.contentAdLayout);
        View first = adLayout.getChildAt(0);

        // Idling runs the posted main-thread work, which is expected to include the network's
        // ready report and so onDelayedAdLoad. AdHelper.loadBanner removes every view before
        // adding a new BannerView, which is why the count stays at 1 and the child is a new
        // object.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, adLayout.getChildCount());
        assertNotSame(first, adLayout.getChildAt(0));
        assertTrue(adLayout.getChildAt(0) instanceof BannerView);
        assertEquals(View.VISIBLE, adLayout.getChildAt(0).getVisibility());
    }

    @Test
    public void shareHandsOutThePhotoThroughTheFileProvider() throws Exception {
        AndromoActivity activity = open(1);

        shadowOf(activity).clickMenuItem(R.id.share);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(app.getString(R.string.share_using),
                chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI under the app's own authority, the package name plus
        // .provider, not a file path.
        assertEquals("content", stream.getScheme());
        assertEquals(app.getPackageName() + ".provider", stream.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            byte[] expected = assetBytes(1);
            // The buffer has one byte more than the asset, so the read must stop at
            // expected.length with room to spare, and the copied bytes must equal the asset.
            byte[] actual = new byte[expected.length + 1];
            assertEquals(expected.length, in.read(actual));
            assertArrayEquals(expected, Arrays.copyOf(actual, expected.length));
        }

        // The photo's context menu shares it the same way.
        ContextMenuBuilder menu = longPressPhoto(activity);
        // The last context-menu item is taken as share; the wallpaper item comes first, as the
        // wallpaper test checks.
        activity.onContextItemSelected(menu.getItem(menu.size() - 1));
        Intent contextChooser = nextStarted();
        assertEquals(Intent.ACTION_SEND,
                ((Intent) contextChooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // With no room to copy the photo, the share item starts nothing and the screen stays.
        File files = app.getFilesDir();
        // Emptied first because File.delete removes only an empty directory.
        for (File copy : files.listFiles()) {
            assertTrue(copy.delete());
        }
        // A plain file now sits where the files directory was, so nothing can be written under it.
        assertTrue(files.delete() && files.createNewFile());
        shadowOf(activity).clickMenuItem(R.id.share);
        assertNull(nextStarted());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void setAsWallpaperSavesThePhotoAndOffersTheSetAsChooser() throws Exception {
        // With the permission granted up front, set-as goes straight to saving with no dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AndromoActivity activity = open(1);
        // The copies are expected in this folder under the public Pictures directory.
        File folder = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Rally Car Wallpaper");

        shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);
        Uri first = assertSetAsChooser(nextStarted());
        // The first save is named wallpaper.jpg.
        assertArrayEquals(assetBytes(1), Files.readAllBytes(new File(folder, "wallpaper.jpg").toPath()));

        // The context menu's item saves it again, under the next free name and its own row.
        ContextMenuBuilder menu = longPressPhoto(activity);
        assertEquals(app.getString(R.string.photo_context_menu_wallpaper),
                menu.getItem(0).getTitle().toString());
        // The second save finds wallpaper.jpg taken and uses wallpaper1.jpg. DeviceMediaProvider
        // gives the new path id 2 against the first save's id 1, so the two URIs differ.
        activity.onContextItemSelected(menu.getItem(0));
        Uri second = assertSetAsChooser(nextStarted());
        assertArrayEquals(assetBytes(1), Files.readAllBytes(new File(folder, "wallpaper1.jpg").toPath()));
        assertNotEquals(first, second);
    }

    /**
     * Returns the ATTACH_DATA data URI so a caller can tell separate saves apart.
     */
    private Uri assertSetAsChooser(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
        assertEquals(MediaStore.AUTHORITY, attach.getData().getAuthority());
        return attach.getData();
    }

    @Test
    public void rationaleDialogAsksForThePermissionAndAGrantGoesOn() {
        // With a rationale due, set-as shows a dialog first instead of asking the system straight
        // away.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        AndromoActivity activity = open(-1);

        shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.file_save_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button dismisses the dialog without asking for the permission.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Code 2 is the request code the screen uses here, and the onRequestPermissionsResult
        // calls below pass the same code.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Robolectric records the system request as a started ACTION_REQUEST_PERMISSIONS intent;
        // taking it here keeps it from being read as the chooser later.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted().getAction());

        String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        // A denied result starts nothing.
        activity.onRequestPermissionsResult(2, permissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        assertNull(nextStarted());

        // The grant is made on the app as well as reported in the result array, so both agree when
        // the screen goes on to save.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, permissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertSetAsChooser(nextStarted());
    }

    @Test
    public void withoutAChooserTheWallpaperIsSetDirectlyOrThroughThePicker() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // checkActivities(true) makes startActivity throw ActivityNotFoundException for any intent
        // nothing resolves. No chooser target exists, so the screen sets the wallpaper itself.
        shadowOf(app).checkActivities(true);
        AndromoActivity activity = open(0);

        shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);
        // DeviceWallpaperService kept the bytes handed to setStream, which must equal photo 0's
        // asset.
        assertArrayEquals(assetBytes(0), DeviceWallpaperService.wallpaper);
        // setStream's WALLPAPER_CHANGED broadcast is delivered on idle, and the screen answers it
        // with the success toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.wallpaper_set_successfully),
                ShadowToast.getTextOfLatestToast());
        // A change that this screen did not start shows nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // The count stays at 1 after the outside broadcast.
        assertEquals(1, ShadowToast.shownToastCount());

        // An Amazon device opens the system wallpaper picker instead.
        ShadowBuild.setManufacturer("Amazon");
        // Checks are off while the new screen starts up and back on before the click, so only the
        // click's intent must resolve.
        shadowOf(app).checkActivities(false);
        activity = open(0);
        shadowOf(app).checkActivities(true);
        // A ResolveInfo for ACTION_SET_WALLPAPER makes the picker resolvable, so the click can
        // start it with checks on.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SET_WALLPAPER), new android.content.pm.ResolveInfo());
        shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);
        assertEquals(Intent.ACTION_SET_WALLPAPER, nextStarted().getAction());
    }

    @Test
    public void aDeviceThatCannotShowAWallpaperOffersNoWallpaperItems() {
        // This manufacturer and model are the pair that WallpaperSupport.isDisabled matches.
        ShadowBuild.setManufacturer("Amazon");
        ShadowBuild.setModel("Kindle Fire");
        AndromoActivity activity = open(-1);

        Menu options = new RoboMenu(activity);
        // Filling a fresh RoboMenu shows exactly what the screen adds to the options menu for this
        // device.
        activity.onCreateOptionsMenu(options);
        assertNull(options.findItem(R.id.set_as_wallpaper));
        assertNotNull(options.findItem(R.id.captions));
        assertNotNull(options.findItem(R.id.share));

        ContextMenuBuilder menu = longPressPhoto(activity);
        // Only the share item is left in the photo's context menu.
        assertEquals(1, menu.size());
        assertEquals(app.getString(R.string.photo_context_menu_share),
                menu.getItem(0).getTitle().toString());
    }

    /**
     * Test-side stand-in for the media provider of a device that this app targets (API 28), which
     * takes an image row holding _data: it finds rows by _data and inserts them.
     */
    public static final class DeviceMediaProvider extends ContentProvider {
        /**
         * Row ids are list positions plus one, so the first inserted path gets id 1 and no row has
         * id 0.
         */
        private final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media._ID });
            // selectionArgs[0] is taken as the _data path searched for; a query without selection
            // args throws here.
            int index = paths.indexOf(selectionArgs[0]);
            if (index != -1) {
                // A found path gives one row holding its id; otherwise the cursor is empty, and
                // the caller then inserts.
                cursor.addRow(new Object[] { index + 1 });
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The path is appended even if already present, so a duplicate insert gets a new id
            // while query keeps returning the first one's.
            paths.add(values.getAsString(MediaStore.Images.Media.DATA));
            return ContentUris.withAppendedId(uri, paths.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Deletes and updates change nothing and report zero rows, so the path list only grows
         * during a test.
         */
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
