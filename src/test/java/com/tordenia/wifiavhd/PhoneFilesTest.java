/*
 * Robolectric tests of the phone-files screens: reaching the type chooser from the live view,
 * listing the record and snapshot folders in a grid and a list, and opening, renaming and deleting
 * files along with their thumbnails. phoneStorage() empties and recreates both folders before each
 * test, and each test writes its files before opening a screen, because the screen reads the
 * folder when it opens. types() and files() walk the same button path a user takes. Every activity
 * reached through follow() is added to opened, and close() shuts each one down after the test. The
 * helpers find grid cells by their label and read one pixel of a cell's image, which tells a
 * loaded thumbnail apart from the placeholder.
 */
package com.tordenia.wifiavhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;
import com.android.player.PlayerActivity;
import com.bravador.RTSPClient;
import com.dash.Const;
import com.ui.FileManagerActivity;
import com.ui.FileTypeManagerActivity;
import com.ui.PhotoShowActivity;
import com.ui.VideoViewDemo;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhoneFilesTest {

    /**
     * jpeg() fills every pixel with this colour, so a cell whose image comes out near it shows the
     * real thumbnail rather than the placeholder.
     */
    private static final int THUMB = Color.MAGENTA;
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private final File rec = new File(Const.PHONE_RECORD_PATH);
    private final File pics = new File(Const.PHONE_SNAPSHOT_PATH);

    @Before
    public void phoneStorage() {
        // Const's folders were fixed once per JVM; the rename looks under Environment's, as on a phone they agree
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(Const.download_path).getParent());
        // The thumbnail folder is emptied first because File.delete cannot remove a non-empty
        // directory; after that, emptying rec also removes the empty thumbnail folder, and file()
        // recreates it when a test needs it.
        for (File dir : new File[] {new File(rec, "thumbnail"), rec, pics}) {
            File[] files = dir.listFiles();
            // listFiles returns null when the folder does not exist yet, as on the first run, so
            // the loop is skipped.
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
            dir.mkdirs();
        }
    }

    @After
    public void close() {
        // Each controller runs pause, stop and destroy in that lifecycle order, so no screen
        // opened by one test is still alive in the next.
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
    }

    /**
     * The controller goes into opened so that close() shuts it down; the caller only gets the
     * activity.
     */
    private <T extends Activity> T follow(Activity from) {
        ActivityController<T> next = AppHost.follow(from);
        opened.add(next);
        return next.get();
    }

    /**
     * The live view's controller is shut down here because it is never added to opened, and
     * follow() is then handed its activity.
     */
    private FileTypeManagerActivity types() {
        AppHost.bindMessageService();
        ActivityController<RTSPClient> live = Robolectric.buildActivity(RTSPClient.class).setup();
        live.get().findViewById(R.id.phone_record_file).performClick();
        live.pause().stop().destroy();
        return follow(live.get());
    }

    /** The live view's phone-files button, then the type's button. */
    private FileManagerActivity files(int typeButton) {
        FileTypeManagerActivity types = types();
        types.findViewById(typeButton).performClick();
        FileManagerActivity files = follow(types);
        // Gives the screen 100 ms to fill its grid, since cell() only searches rows that are
        // already laid out.
        AppHost.run(100);
        return files;
    }

    /**
     * Creates missing parent folders so that names such as "thumbnail/A.jpg" work, and writes a
     * short four-byte body so the file exists and is not empty.
     */
    private static File file(File dir, String name) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(new byte[] {0, 0, 0, 24});
        }
        return f;
    }

    /**
     * The 320 by 180 size is checked later when a photo opens full size; file() creates the
     * folders and the file first, and the JPEG at quality 95 then overwrites its four bytes.
     */
    private static File jpeg(File dir, String name) throws Exception {
        Bitmap b = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        b.eraseColor(THUMB);
        File f = file(dir, name);
        try (OutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return f;
    }

    /**
     * Only rows currently attached to the grid are searched; a missing name throws an
     * AssertionError, so calling this alone asserts that the name is shown.
     */
    private static View cell(FileManagerActivity files, String name) {
        AbsListView grid = files.findViewById(R.id.gridView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (name.equals(((TextView) grid.getChildAt(i).findViewById(R.id.txt_file_name)).getText().toString())) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not in the grid");
    }

    /** The names the list view's rows show. */
    private static List<String> names(AbsListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return names;
    }

    /**
     * The position is passed as the row id as well, so the listener gets the same number either
     * way.
     */
    private static void click(AbsListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /**
     * The long-click listener is called directly, and the dialog it shows last is returned as the
     * options dialog.
     */
    private static Dialog longPress(FileManagerActivity files, int position) {
        AbsListView grid = files.findViewById(R.id.gridView);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Runs the app for 50 ms after the click so that the dialog's action and any dialog or toast
     * it brings up have happened before the test checks them.
     */
    private static void press(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        AppHost.run(50);
    }

    /**
     * JPEG compression shifts colours a little, so the sum of the three channel differences only
     * has to stay below 40; for example (250,3,252) against magenta (255,0,255) gives 5+3+3=11 and
     * counts as near.
     */
    private static boolean near(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) + Math.abs(Color.green(color) - Color.green(expected))
                + Math.abs(Color.blue(color) - Color.blue(expected)) < 40;
    }

    /**
     * Returns 0 while the cell has no drawable yet; the tests wait with runUntil until the value
     * changes from 0, then compare it.
     */
    private static int shown(View cell) {
        BitmapDrawable d = (BitmapDrawable) ((ImageView) cell.findViewById(R.id.img_phone_file)).getDrawable();
        return d == null ? 0 : d.getBitmap().getPixel(2, 2);
    }

    @Test
    public void typesOpenTheirFoldersAndBackReturnsToTheLiveView() {
        FileTypeManagerActivity types = types();
        types.findViewById(R.id.btn_phone_record).performClick();
        // Each getNextStartedActivity call takes the oldest intent not yet read, so both buttons'
        // intents are read in click order.
        Intent record = shadowOf(types).getNextStartedActivity();
        types.findViewById(R.id.btn_phone_pic).performClick();
        Intent picture = shadowOf(types).getNextStartedActivity();
        assertEquals(FileManagerActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("record", record.getStringExtra("type"));
        assertEquals(Const.PHONE_RECORD_PATH, record.getStringExtra("filePath"));
        assertEquals("picture", picture.getStringExtra("type"));
        assertEquals(Const.PHONE_SNAPSHOT_PATH, picture.getStringExtra("filePath"));

        // The title icon and the back key both start the live view, and only back also finishes
        // this screen.
        types.findViewById(R.id.title_icon).performClick();
        assertEquals(RTSPClient.class.getName(), shadowOf(types).getNextStartedActivity().getComponent().getClassName());
        types.onBackPressed();
        assertEquals(RTSPClient.class.getName(), shadowOf(types).getNextStartedActivity().getComponent().getClassName());
        assertTrue(types.isFinishing());
    }

    @Test
    public void gridShowsThumbnailsOrThePlaceholderAndNoDataWhenEmpty() throws Exception {
        // A gets a thumbnail in the thumbnail folder under the same base name; B has none, so its
        // cell has to fall back to the placeholder.
        file(rec, "A.mp4");
        jpeg(rec, "thumbnail/A.jpg");
        file(rec, "B.avi");
        FileManagerActivity records = files(R.id.btn_phone_record);
        assertEquals(records.getString(R.string.phone_record_file), AppHost.visibleTexts(records).get(0));
        assertEquals(View.GONE, records.findViewById(R.id.image_no_data).getVisibility());
        View a = cell(records, "A.mp4");
        View b = cell(records, "B.avi");
        assertEquals(2, ((AbsListView) records.findViewById(R.id.gridView)).getCount());
        assertTrue(AppHost.runUntil(() -> shown(a) != 0 && shown(b) != 0, 5000));
        assertTrue(near(shown(a), THUMB));
        assertTrue(near(shown(b), 0xFF1565C0)); // def_video_img

        FileManagerActivity photos = files(R.id.btn_phone_pic);
        // The photo folder was left empty, so the no-data image shows and the grid has no rows.
        assertEquals(View.VISIBLE, photos.findViewById(R.id.image_no_data).getVisibility());
        assertEquals(0, ((AbsListView) photos.findViewById(R.id.gridView)).getCount());
    }

    @Test
    public void photoOpensWithItsNameAsTitle() throws Exception {
        File photo = jpeg(pics, "IMG_0001.jpg");
        FileManagerActivity photos = files(R.id.btn_phone_pic);
        View cell = cell(photos, "IMG_0001.jpg");
        // The click is held back until the thumbnail has loaded, so the photo screen opens from a
        // fully drawn grid.
        assertTrue(AppHost.runUntil(() -> near(shown(cell), THUMB), 5000));
        click(photos.findViewById(R.id.gridView), 0);
        PhotoShowActivity show = follow(photos);

        assertEquals(photo.getPath(), show.getIntent().getStringExtra("filename"));
        assertEquals("IMG_0001.jpg", ((TextView) show.findViewById(R.id.title_text)).getText().toString());
        Bitmap shown = ((BitmapDrawable) ((ImageView) show.findViewById(R.id.img_pic)).getDrawable()).getBitmap();
        // The shown bitmap is as wide as the JPEG that was written, so the photo screen decodes
        // the file itself rather than a smaller copy.
        assertEquals(320, shown.getWidth());
    }

    @Test
    public void videoOpensInVideoViewDemoFromTheGridAndInThePlayerFromTheList() throws Exception {
        File video = file(rec, "REC_0001.avi");
        FileManagerActivity records = files(R.id.btn_phone_record);
        // The same recording opens in two different players: a grid click leads to VideoViewDemo
        // and a list click leads to PlayerActivity.
        click(records.findViewById(R.id.gridView), 0);
        VideoViewDemo demo = follow(records);
        VideoView surface = demo.findViewById(R.id.surface_view);
        assertEquals(video.getPath(), shadowOf(surface).getVideoPath());
        // The shadow VideoView does not prepare by itself, so the prepared callback is fired by
        // hand with a fresh MediaPlayer.
        shadowOf(surface).getOnPreparedListener().onPrepared(new android.media.MediaPlayer());

        click(records.findViewById(R.id.listView), 0);
        PlayerActivity player = follow(records);
        VideoView playing = player.findViewById(R.id.surface_view);
        assertEquals(video.getPath(), shadowOf(playing).getVideoPath());
        assertTrue(playing.isPlaying());
    }

    @Test
    public void longPressOffersRenameAndDeleteAndTheNameBoxDropsEmoji() throws Exception {
        file(rec, "A.mp4");
        FileManagerActivity records = files(R.id.btn_phone_record);
        Dialog options = longPress(records, 0);
        assertTrue(options.isShowing());
        List<String> texts = new ArrayList<>();
        for (int id : new int[] {R.id.positive_btn, R.id.Neutral_btn, R.id.negative_btn}) {
            texts.add(((TextView) options.findViewById(id)).getText().toString());
        }
        // The dialog's positive, neutral and negative buttons are rename, delete and cancel, which
        // is why the later tests press Neutral_btn to delete.
        assertEquals(List.of(records.getString(R.string.rename), records.getString(R.string.delete),
                records.getString(android.R.string.cancel)), texts);

        press(options, R.id.positive_btn);
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.edt_rename);
        // The name box starts with the file name minus its extension.
        assertEquals("A", name.getText().toString());
        // The text mixes plain letters, a space and a digit with emoji sequences; the box drops
        // the emoji, warns with a toast and keeps the rest in order.
        name.setText("Trip\uD83D\uDE00 \uD83C\uDDF9\uD83C\uDDFC1\uFE0F\u20E3\u2764\uFE0F\u540D");
        assertEquals(records.getString(R.string.not_support_typing_emoji), ShadowToast.getTextOfLatestToast());
        assertEquals("Trip 1\u540D", name.getText().toString());
    }

    @Test
    public void renameRefusesTheSameOrAnEmptyNameAndRenamesFileAndThumbnail() throws Exception {
        File a = file(rec, "A.mp4");
        File thumb = jpeg(rec, "thumbnail/A.jpg");
        File b = file(rec, "B.mp4");
        FileManagerActivity records = files(R.id.btn_phone_record);
        String another = records.getString(R.string.please_input_another_name);
        // The same name, an empty name and a blank name each get the "another name" toast, while
        // B, which already exists as B.mp4, gets rename_fail; none of the four changes any file.
        for (String refused : new String[] {"A", "", "  ", "B"}) {
            press(longPress(records, 0), R.id.positive_btn);
            Dialog rename = ShadowDialog.getLatestDialog();
            ((EditText) rename.findViewById(R.id.edt_rename)).setText(refused);
            press(rename, R.id.positive_btn);
            assertEquals(refused.equals("B") ? records.getString(R.string.rename_fail) : another,
                    ShadowToast.getTextOfLatestToast());
        }
        assertTrue(a.exists() && thumb.exists() && b.exists());

        press(longPress(records, 0), R.id.positive_btn);
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.edt_rename);
        name.setText("Trip");
        press(rename, R.id.positive_btn);

        assertEquals(records.getString(R.string.rename_success), ShadowToast.getTextOfLatestToast());
        // The recording and its JPEG are renamed together, and the grid shows the new name after
        // it reloads.
        assertFalse(a.exists() || thumb.exists());
        assertTrue(new File(rec, "Trip.mp4").exists() && new File(rec, "thumbnail/Trip.jpg").exists());
        AppHost.run(100);
        cell(records, "Trip.mp4");
    }

    @Test
    public void renameSplitsAtTheLastDotAndTakesANameWithoutOne() throws Exception {
        file(rec, "A.B.mp4");
        file(rec, "C");
        FileManagerActivity records = files(R.id.btn_phone_record);
        // Each pair holds the name the box should show and the name typed in: A.B.mp4 is split at
        // its last dot, and C, which has no dot, is shown whole and renamed without an extension.
        String[][] renames = {{"A.B", "Trip"}, {"C", "D"}};
        for (String[] rename : renames) {
            press(longPress(records, 0), R.id.positive_btn);
            Dialog dialog = ShadowDialog.getLatestDialog();
            EditText name = dialog.findViewById(R.id.edt_rename);
            assertEquals(rename[0], name.getText().toString());
            name.setText(rename[1]);
            press(dialog, R.id.positive_btn);
            assertEquals(records.getString(R.string.rename_success), ShadowToast.getTextOfLatestToast());
        }
        // The thumbnail folder is left out because file() never creates thumbnails in this test.
        assertEquals(List.of("D", "Trip.mp4"), List.of(rec.list()).stream().filter(n -> !n.equals("thumbnail")).sorted().toList());
    }

    @Test
    public void withoutExtrasTheRecordingsOfTheDefaultFolderShow() throws Exception {
        // A recording is placed in the folder the file screen falls back to, to check that an
        // intent without extras lists it.
        file(new File(Paths.get(Const.download_path).getParent().toFile(), "Smarp cam"), "Z.mp4");
        ActivityController<FileManagerActivity> files = Robolectric.buildActivity(FileManagerActivity.class).setup();
        opened.add(files);
        assertEquals(files.get().getString(R.string.phone_record_file), AppHost.visibleTexts(files.get()).get(0));
        cell(files.get(), "Z.mp4");
    }

    @Test
    public void deleteRemovesTheFileItsThumbnailAndTheRow() throws Exception {
        File a = file(rec, "A.mp4");
        File thumb = jpeg(rec, "thumbnail/A.jpg");
        file(rec, "B.mp4");
        FileManagerActivity records = files(R.id.btn_phone_record);
        // Neutral_btn is the delete button in the long-press dialog, so this deletes the first
        // cell with no further dialog.
        press(longPress(records, 0), R.id.Neutral_btn);

        assertFalse(a.exists() || thumb.exists());
        AbsListView grid = records.findViewById(R.id.gridView);
        assertEquals(1, grid.getCount());
        cell(records, "B.mp4");
    }

    @Test
    public void aRecordingDeletedFromTheGridLeavesTheListRight() throws Exception {
        // The names are timestamps, and after the first is deleted from the grid, the list shows
        // the other two in that order.
        String[] names = {"2026-12-16-10-00-00.avi", "2026-12-16-10-05-00.avi", "2026-12-16-10-10-00.avi"};
        for (String name : names) {
            file(rec, name);
        }
        FileManagerActivity records = files(R.id.btn_phone_record);
        press(longPress(records, 0), R.id.Neutral_btn);
        AbsListView list = records.findViewById(R.id.listView);
        assertEquals(List.of(names[1], names[2]), names(list));

        // The row's own delete button removes the file at once, and the list drops the row only
        // after the 100 ms run that follows.
        list.getChildAt(0).findViewById(R.id.del_btn).performClick();
        assertFalse(new File(rec, names[1]).exists());
        assertTrue(new File(rec, names[2]).exists());
        AppHost.run(100);
        assertEquals(List.of(names[2]), names(list));
    }

    @Test
    public void thumbnailsFollowNamesHoldingAviAndGoWithTheirRecording() throws Exception {
        // Both base names contain the letters "avi", and one file is also an .avi, so thumbnails
        // must match each recording's full base name rather than any name holding "avi".
        file(rec, "A.avi");
        jpeg(rec, "thumbnail/A.jpg");
        file(rec, "avid.mp4");
        jpeg(rec, "thumbnail/avid.jpg");
        FileManagerActivity records = files(R.id.btn_phone_record);
        press(longPress(records, 0), R.id.positive_btn);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edt_rename)).setText("david");
        press(rename, R.id.positive_btn);
        for (String name : new String[] {"avid.mp4", "david.avi"}) {
            View cell = cell(records, name);
            assertTrue(name, AppHost.runUntil(() -> near(shown(cell), THUMB), 5000));
        }

        // Position 1 is the renamed david.avi, and deleting it also removes its renamed thumbnail.
        press(longPress(records, 1), R.id.Neutral_btn);
        assertFalse(new File(rec, "david.avi").exists() || new File(rec, "thumbnail/david.jpg").exists());
    }
}
