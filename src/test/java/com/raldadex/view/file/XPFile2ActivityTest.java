/*
 * Runs XPFile2Activity on camera files and on phone files. On the camera side it pages 12 files at
 * a time, selects all, deletes, downloads into the album and replays a downloaded video. It also
 * keeps a selection across a list reload. On the phone side it lists the album folder, treats a
 * path that is no folder as empty, and shares and deletes through MediaStoreProvider. A helper
 * turns pages by clicking until the label matches, because the list stays busy for a second after
 * each page.
 */
package com.raldadex.view.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dv2.R;
import com.raldadex.view.download.X1DownloadActivity;
import com.weapons18.api.W18DVToolApi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import support.CameraRig;

/**
 * A tall 400 × 1200 dp screen for the grid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class XPFile2ActivityTest {

    private CameraRig rig;
    private XPFile2Activity screen;

    /**
     * The label reads "current/total", for example "1/2"; in edit mode the select_count text
     * follows it.
     */
    private String page() {
        return ((TextView) screen.findViewById(R.id.tv_page)).getText().toString();
    }

    /** Clicks until the list, busy loading for a second after each page, takes the click. */
    private void turn(int id, String expected) {
        // It clicks only while the label still differs, so a click that does take effect is not
        // followed by one that would move past the expected page.
        rig.until(() -> {
            if (!page().equals(expected)) screen.findViewById(id).performClick();
            return page().equals(expected);
        });
    }

    /**
     * Searches only the current page's list; returns -1 when the name is not on it.
     */
    private int indexOf(String name) throws JSONException {
        for (int i = 0; i < screen.gAdapter.getCount(); i++) {
            if (screen.gAdapter.getgListFile().getJSONObject(i).getString("name").equals(name)) return i;
        }
        return -1;
    }

    private void awaitExtInfos() {
        // At least one ext info per item on the page, so sizes and thumbnails are in place before
        // cells are read.
        rig.until(() -> screen.gAdapter.getgListFileExt().size() >= screen.gAdapter.getCount());
    }

    private static File album() {
        // The folder that the phone-side list reads and that downloads land in: media under the
        // external cache dir.
        return new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "media");
    }

    /** The phone's media store: it keeps each copy it is given under a path of its own. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * An in-memory database made in onCreate, so each provider starts with an empty table.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, _data TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The uri is ignored; every query goes to the one files table.
            return db.query("files", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Each insert gets a _data path of cacheDir/store/<display name>.
            values.put("_data", new File(getContext().getCacheDir(), "store/" + values.getAsString("_display_name")).getPath());
            // The returned uri carries the new row id.
            return ContentUris.withAppendedId(uri, db.insert("files", null, values));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                // Each open gives a fresh temporary file, so whatever the app writes lands in a
                // throwaway file.
                return ParcelFileDescriptor.open(File.createTempFile("store", null), ParcelFileDescriptor.parseMode(mode));
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Delete and update change nothing and report 0 rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Shares the selection and returns what the chooser was given. */
    private ArrayList<Uri> share() {
        // Sharing goes through a chooser wrapping ACTION_SEND_MULTIPLE; the test returns that
        // intent's stream list.
        screen.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        return send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void devicePagesSelectAllAndDelete() throws Exception {
        rig = new CameraRig("V316");
        // Ten new files are added, alternating the argument true and false. With the card's four,
        // that makes 14.
        for (int i = 0; i < 10; i++) rig.camera.newFile(i % 2 == 0);
        rig.connect();
        screen = Robolectric.buildActivity(XPFile2Activity.class).setup().get();
        // 14 files at 12 per page: page 1 holds 12 and the label is "1/2".
        rig.until(() -> page().equals("1/2") && screen.gAdapter.getCount() == 12);
        awaitExtInfos();
        View cell = screen.gAdapter.getView(0, null, screen.gGridViewBg);
        TextView size = cell.findViewById(R.id.item_file_size);
        assertEquals(View.VISIBLE, size.getVisibility());
        // File sizes are shown in K.
        assertTrue(size.getText().toString(), size.getText().toString().endsWith("K"));

        // Page 2 holds the remaining 14 − 12 = 2.
        turn(R.id.btn_page_nxt, "2/2");
        assertEquals(2, screen.gAdapter.getCount());
        turn(R.id.btn_page_pre, "1/2");
        turn(R.id.btn_page_tail, "2/2");
        turn(R.id.btn_page_head, "1/2");
        // Clicking the label opens a list of pages; position 1 is page 2. It is clicked repeatedly
        // until the busy list takes it.
        screen.findViewById(R.id.tv_page).performClick();
        ListView pages = ShadowDialog.getLatestDialog().findViewById(R.id.lv_params);
        rig.until(() -> {
            pages.performItemClick(null, 1, 1);
            return page().equals("2/2");
        });
        awaitExtInfos();

        screen.findViewById(R.id.btn_edit).performClick();
        screen.findViewById(R.id.btn_select_all).performClick();
        // Select all in edit mode appends select_count after "2/2 ".
        assertEquals("2/2 " + screen.getString(R.string.select_count), page());
        screen.findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // Deleting the two on page 2 leaves 12 on the card, which fits one page: "1/1".
        rig.until(() -> rig.camera.mediaFiles().size() == 12 && page().equals("1/1"));
        assertEquals(12, screen.gAdapter.getCount());
        rig.stop();
    }

    @Test
    public void deviceSelectionDownloadsIntoTheAlbum() throws Exception {
        rig = new CameraRig("V316");
        rig.connect();
        screen = Robolectric.buildActivity(XPFile2Activity.class).setup().get();
        // A fresh V316 card lists four files.
        rig.until(() -> screen.gAdapter.getCount() == 4);
        awaitExtInfos();
        int video = indexOf("2024_0101_100200.mp4");
        int photo = indexOf("2024_0101_100300.jpg");
        // The first download click starts picking. The second, with two files picked, opens
        // X1DownloadActivity and finishes the list.
        screen.findViewById(R.id.btn_download).performClick();
        screen.gGridViewBg.performItemClick(null, video, video);
        screen.gGridViewBg.performItemClick(null, photo, photo);
        screen.findViewById(R.id.btn_download).performClick();
        Intent download = shadowOf(screen).getNextStartedActivity();
        assertEquals(X1DownloadActivity.class.getName(), download.getComponent().getClassName());
        assertTrue(screen.isFinishing());

        X1DownloadActivity loader = Robolectric.buildActivity(X1DownloadActivity.class, download).setup().get();
        rig.until(() -> loader.isFinishing());
        Intent back = shadowOf(loader).getNextStartedActivity();
        assertEquals(XPFile2Activity.class.getName(), back.getComponent().getClassName());
        // The video brings its .sec file along, so three files land in the album.
        for (String name : new String[] {"2024_0101_100200.mp4", "2024_0101_100200.sec", "2024_0101_100300.jpg"}) {
            assertTrue(name, new File(album(), name).length() > 0);
        }

        // the downloaded video plays its own file, and its play button shows each time it is opened
        String downloaded = new File(album(), "2024_0101_100200.mp4").getPath();
        // A frame registered for the album path, so a thumbnail can be made from the downloaded
        // file.
        ShadowMediaMetadataRetriever.addFrame(downloaded, 1, Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
        // Two passes: the second reopens the list from the viewer's back intent and checks that
        // the play button shows again.
        for (int i = 0; i < 2; i++) {
            screen = Robolectric.buildActivity(XPFile2Activity.class, back).setup().get();
            rig.until(() -> screen.gAdapter.getCount() == 4);
            int item = indexOf("2024_0101_100200.mp4");
            // The item must carry local_path, marking it as downloaded, before it is opened.
            rig.until(() -> screen.gAdapter.getgListFile().optJSONObject(item).has("local_path"));
            screen.gGridViewBg.performItemClick(null, item, item);
            // Only created here; start and resume come after the sleep, so the thumbnail may
            // already be ready when the viewer resumes.
            ActivityController<X1ShowPhotoActivity> viewer =
                    Robolectric.buildActivity(X1ShowPhotoActivity.class, shadowOf(screen).getNextStartedActivity()).create();
            // a slow phone: the thumbnail may be ready before the viewer resumes
            CameraRig.sleep(500);
            viewer.start().resume().visible();
            ViewGroup pager = viewer.get().findViewById(R.id.hackview);
            rig.until(() -> pager.getChildCount() > 0 && pager.getChildAt(0).findViewById(R.id.video_tag).isShown());
            pager.getChildAt(0).findViewById(R.id.video_tag).performClick();
            // Playback uses the album file, not the card url.
            assertEquals(downloaded, shadowOf(viewer.get()).getNextStartedActivity().getStringExtra("video_path"));
            viewer.get().findViewById(R.id.back).performClick();
            // The viewer's back intent reopens the list for the next pass.
            back = shadowOf(viewer.get()).getNextStartedActivity();
        }
        rig.stop();
    }

    @Test
    public void aSelectedFileCanBeDroppedAfterTheListReloads() throws Exception {
        rig = new CameraRig("V316");
        rig.connect();
        screen = Robolectric.buildActivity(XPFile2Activity.class).setup().get();
        rig.until(() -> screen.gAdapter.getCount() == 4);
        awaitExtInfos();
        // Lets the second-long busy state after loading pass, so the clicks that follow are taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(R.id.btn_edit).performClick();
        screen.gGridViewBg.performItemClick(null, 0, 0);
        assertEquals(1, screen.gAdapter.getSelectedCnt());
        // the card's list comes again, as after a card event, and the selection is kept
        JSONArray before = screen.gAdapter.getgListFile();
        W18DVToolApi.refreshFileData();
        rig.until(() -> screen.gAdapter.getgListFile() != before && screen.gAdapter.getCount() == 4);
        // Clicking the same cell after the reload brings the count from 1 to 0, so the kept
        // selection matches the reloaded item.
        screen.gGridViewBg.performItemClick(null, 0, 0);
        assertEquals(0, screen.gAdapter.getSelectedCnt());
        rig.stop();
    }

    @Test
    public void anAlbumPathThatIsNoFolderListsNothing() throws Exception {
        // Collects exceptions that escape any thread, so a background crash fails the test instead
        // of being lost.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        album().getParentFile().mkdirs();
        // A plain file at the album path, so the album is no folder.
        assertTrue(album().createNewFile());
        rig = new CameraRig("V316");
        rig.connect();
        screen = Robolectric.buildActivity(XPFile2Activity.class).setup().get();
        rig.until(() -> screen.gAdapter.getCount() == 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Switching to the phone side must show "0/0" and an empty list.
        screen.findViewById(R.id.btn_file_phone).performClick();
        assertEquals("0/0", page());
        assertEquals(0, screen.gAdapter.getCount());
        // Restored before the assertion, so a failure does not leave the collecting handler
        // installed.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(crashes.toString(), 0, crashes.size());
        rig.stop();
    }

    @Test
    public void phoneAlbumPagesDeletesAndShares() throws Exception {
        album().mkdirs();
        File sample = new File("stubs/camera/sample");
        // 13 photos and 13 videos make 26 media files; with v00.sec the folder holds 27.
        for (int i = 0; i < 13; i++) {
            Files.copy(new File(sample, "photo.jpg").toPath(), new File(album(), String.format("p%02d.jpg", i)).toPath());
            Files.copy(new File(sample, "video.mp4").toPath(), new File(album(), String.format("v%02d.mp4", i)).toPath());
        }
        Files.copy(new File(sample, "video.mp4").toPath(), new File(album(), "v00.sec").toPath());
        rig = new CameraRig("V316");
        rig.stop();
        // Registered under MediaStore's authority, so the share and delete paths reach this
        // provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), XPFile2Activity.class)
                .putExtra(XPFile2Activity.TAG_FILE_PATH, XPFile2Activity.FILE_PATH_PHONE);
        screen = Robolectric.buildActivity(XPFile2Activity.class, intent).setup().get();
        // Opened on the phone side with the camera stopped, the device button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_file_device).getVisibility());
        // 26 media files at 12 per page give pages of 12, 12 and 2: "1/3". The .sec file is not a
        // list item.
        assertEquals("1/3", page());
        assertEquals(12, screen.gAdapter.getCount());
        turn(R.id.btn_page_nxt, "2/3");
        assertEquals(12, screen.gAdapter.getCount());
        turn(R.id.btn_page_tail, "3/3");
        assertEquals(2, screen.gAdapter.getCount());
        turn(R.id.btn_page_head, "1/3");
        java.lang.reflect.Field all = XPFile2Activity.class.getDeclaredField("gArrayAllFiles");
        all.setAccessible(true);
        String listed = all.get(screen).toString();
        // v00.sec must appear only inside a longer string, never as a quoted entry of its own;
        // v01.sec does not exist.
        assertTrue(listed, listed.contains("v00.sec") && !listed.contains("v01.sec") && !listed.contains("\"v00.sec\""));

        rig.until(() -> screen.gAdapter.getgListFileExt().size() > 1);
        screen.findViewById(R.id.btn_edit).performClick();
        screen.findViewById(R.id.btn_select_all).performClick();
        int selected = screen.gAdapter.getSelectedCnt();
        assertTrue(selected > 1);
        ArrayList<Uri> streams = share();
        // One uri per selected file, and sharing twice gives the same uris.
        assertEquals(selected, streams.size());
        assertEquals(streams, share());

        screen.findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // Only selected files are deleted: with 12 selected, 27 − 12 = 15 remain in the folder.
        rig.until(() -> album().list().length == 27 - selected);
        // The remaining media are rounded up to pages of 12: with 12 selected, (26 − 12 + 11) / 12
        // = 2, giving "1/2".
        rig.until(() -> page().equals("1/" + ((26 - selected + 11) / 12)));
        // Deleting does not close the screen.
        assertFalse(screen.isFinishing());
    }
}
