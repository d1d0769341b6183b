/*
 * Robolectric tests of PhotogalleryView on a camera folder holding four media files one minute
 * apart, plus a notes.txt file that the gallery does not list. They check newest-first ordering,
 * deleting the shown item, older items, newer items or a selection, cycling the thumbnail views
 * and starting video playback. After each delete, the gallery's name arrays and time arrays must
 * stay aligned with each other and with the files left on disk. Views are measured at 720x1280 so
 * pages, grid cells and list rows exist.
 */
package com.dorroto.phototrap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private File folder;

    @Before
    public void setUp() throws Exception {
        folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Console/Gate");
        folder.mkdirs();
        String[] names = {"Alarm_1.jpg", "Alarm_2.jpg", "Alarm_3.mp4", "Alarm_4.jpg"};
        for (int i = 0; i < names.length; i++) {
            File file = new File(folder, names[i]);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[]{1, 2, 3});
            }
            // The modification times run from Alarm_1 at 1600000000000 up in 60000 ms steps, so
            // Alarm_4 is newest at 1600000180000.
            file.setLastModified(1600000000000L + i * 60000L);
        }
        new File(folder, "notes.txt").createNewFile();
    }

    private PhotogalleryView open() {
        // The intent carries the camera name and the folder path the gallery lists.
        Intent intent = new Intent("Photogallery").putExtra("camname", "Gate").putExtra("path", folder.getAbsolutePath());
        PhotogalleryView gallery = Robolectric.buildActivity(PhotogalleryView.class, intent).setup().get();
        layout(gallery);
        return gallery;
    }

    private static void layout(PhotogalleryView gallery) {
        View root = gallery.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    /**
     * Polls up to 300 times at 10 ms until the number of shown names differs from the count before
     * the delete. A final idle runs any updates posted after that.
     */
    private static void waitForDelete(PhotogalleryView gallery, int before) throws InterruptedException {
        for (int i = 0; i < 300 && gallery.displayNames.length == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void opensTheFolderNewestFirst() {
        PhotogalleryView gallery = open();
        assertArrayEquals(new String[]{"Alarm_4.jpg", "Alarm_3.mp4", "Alarm_2.jpg", "Alarm_1.jpg"}, gallery.fileNames);
        assertEquals(4, gallery.pagerAdapter.getCount());
        // The first time is Alarm_4's: 1600000000000 + 3 × 60000 = 1600000180000.
        assertEquals(1600000180000L, gallery.fileTimes[0]);
    }

    @Test
    public void deleteOneRemovesTheShownItem() throws Exception {
        PhotogalleryView gallery = open();
        // In newest-first order, position 2 is Alarm_2.jpg, the only file deleted by "delete
        // this".
        gallery.viewPager.setCurrentItem(2, false);
        gallery.findViewById(R.id.btndelete).performClick();
        gallery.deleteDialog.findViewById(R.id.btndelthis).performClick();
        waitForDelete(gallery, 4);
        assertArrayEquals(new String[]{"Alarm_4.jpg", "Alarm_3.mp4", "Alarm_1.jpg"}, gallery.fileNames);
        assertEquals(3, gallery.fileTimes.length);
        assertEquals(3, gallery.displayModified.length);
        assertTrue(!new File(folder, "Alarm_2.jpg").exists() && new File(folder, "Alarm_1.jpg").exists());
    }

    @Test
    public void deleteBeforeRemovesTheOlderItems() throws Exception {
        PhotogalleryView gallery = open();
        // Position 1 is Alarm_3.mp4. "Delete before" removes it and everything older, leaving only
        // Alarm_4.jpg; notes.txt stays on disk.
        gallery.viewPager.setCurrentItem(1, false);
        gallery.findViewById(R.id.btndelete).performClick();
        gallery.deleteDialog.findViewById(R.id.btndelbefore).performClick();
        confirm();
        waitForDelete(gallery, 4);
        assertArrayEquals(new String[]{"Alarm_4.jpg"}, gallery.fileNames);
        assertArrayEquals(new long[]{1600000180000L}, gallery.displayModified);
        assertArrayEquals(new String[]{"Alarm_4.jpg", "notes.txt"}, sorted(folder.list()));
    }

    @Test
    public void deleteAfterRemovesTheNewerItems() throws Exception {
        PhotogalleryView gallery = open();
        // From position 1, "delete after" removes Alarm_3.mp4 and the newer Alarm_4.jpg, so the
        // shown item goes too.
        gallery.viewPager.setCurrentItem(1, false);
        gallery.findViewById(R.id.btndelete).performClick();
        gallery.deleteDialog.findViewById(R.id.btndelafter).performClick();
        confirm();
        waitForDelete(gallery, 4);
        assertArrayEquals(new String[]{"Alarm_2.jpg", "Alarm_1.jpg"}, gallery.fileNames);
        assertArrayEquals(new long[]{1600000060000L, 1600000000000L}, gallery.fileTimes);
        assertArrayEquals(new String[]{"Alarm_1.jpg", "Alarm_2.jpg", "notes.txt"}, sorted(folder.list()));
    }

    private static void tapThumb(PhotogalleryView gallery) {
        // The thumb button responds to an ACTION_UP touch, and the relayout creates the children
        // of whichever view is now shown.
        gallery.thumbButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        layout(gallery);
    }

    @Test
    public void deleteSelectionKeepsNamesAndDatesAligned() throws Exception {
        PhotogalleryView gallery = open();
        tapThumb(gallery);
        // After one tap the pager's first page is a grid. Long-clicking cells 0 and 2 selects
        // Alarm_4.jpg and Alarm_2.jpg, and the selection popup's content click deletes both.
        ViewGroup grid = (ViewGroup) gallery.viewPager.getChildAt(0);
        grid.getChildAt(0).performLongClick();
        grid.getChildAt(2).performLongClick();
        gallery.selectionHandler.getContentView().performClick();
        waitForDelete(gallery, 4);
        assertArrayEquals(new String[]{"Alarm_3.mp4", "Alarm_1.jpg"}, gallery.fileNames);
        assertArrayEquals(new long[]{1600000120000L, 1600000000000L}, gallery.displayModified);
        assertArrayEquals(new String[]{"Alarm_1.jpg", "Alarm_3.mp4", "notes.txt"}, sorted(folder.list()));
        assertTrue(gallery.selectedItems.isEmpty());
    }

    @Test
    public void thumbButtonGoesFromTheListOfNamesBackToThePages() {
        PhotogalleryView gallery = open();
        // Three taps reach the list of names, and a fourth returns to the pages and hides the
        // list.
        for (int i = 0; i < 3; i++) tapThumb(gallery);
        assertEquals(View.VISIBLE, gallery.listView.getVisibility());
        tapThumb(gallery);
        assertEquals(View.VISIBLE, gallery.viewPager.getVisibility());
        assertEquals(View.GONE, gallery.listView.getVisibility());
    }

    @Test
    public void videoPageStartsPlayback() {
        Uri video = Uri.fromFile(new File(folder, "Alarm_3.mp4"));
        // Registering a 5000 ms media entry for this file's data source lets the shadow
        // MediaPlayer prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), video), new ShadowMediaPlayer.MediaInfo(5000, 0));
        PhotogalleryView gallery = open();
        gallery.viewPager.setCurrentItem(1, false);
        layout(gallery);
        ImageView image = videoImage(gallery.viewPager, video);
        image.performClick();
        TextureView texture = (TextureView) ((ViewGroup) image.getParent()).getChildAt(0);
        assertEquals(View.VISIBLE, texture.getVisibility());
        // Robolectric creates no real surface, so the test calls the availability callback itself,
        // which lets the gallery start playback.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        assertTrue(gallery.mediaPlayer.isPlaying());
    }

    private static ImageView videoImage(View view, Uri video) {
        // Depth-first search for the ImageView whose implay tag holds the video URI; returns null
        // if no view has it.
        if (view instanceof ImageView && video.equals(view.getTag(R.id.implay))) return (ImageView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView found = videoImage(((ViewGroup) view).getChildAt(i), video);
            if (found != null) return found;
        }
        return null;
    }

    private static String[] sorted(String[] names) {
        // File.list gives no defined order, so names are sorted in place before comparison.
        java.util.Arrays.sort(names);
        return names;
    }
}
