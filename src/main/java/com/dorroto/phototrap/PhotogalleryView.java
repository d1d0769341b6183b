/*
 * Shows one camera's media folder in a ViewPager or, in names-only mode, a ListView, and lets the
 * user switch layouts, select items, delete them and play videos. loadFiles fills the parallel
 * arrays from either a plain directory or a document tree, and the other methods index those
 * arrays, going through uriOf to reach the content. The flags fourPerPage, listMode and
 * noThumbMode decide perPage(), which GalleryPagerAdapter reads on every call, so showPage sets
 * the flags before the pager rebuilds its pages. Long-pressed grid cells collect in selectedItems,
 * which drives the delete popup and the delete dialog; the deletion itself runs in DeleteTask.
 */
package com.dorroto.phototrap;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * Browses the photos and videos of one camera folder, newest first: one per page, four per page,
 * six per page (list mode) or as a list of names (no-thumb mode). fileNames, displayNames,
 * filePaths, fileTimes and displayModified are parallel arrays; for a content tree, filePaths
 * holds document ids.
 */
public class PhotogalleryView extends Activity {
    String[] fileNames = new String[0];
    String[] displayNames = new String[0];
    String[] filePaths = new String[0];
    long[] fileTimes = new long[0];
    long[] displayModified = new long[0];
    String folderPath;
    boolean isContentUri;
    DocumentFile currentDocument;
    boolean fourPerPage;
    /**
     * Boxed, but it starts at false and is only given primitive values, so unboxing in perPage and
     * nextMode never meets null.
     */
    Boolean listMode = false;
    boolean noThumbMode;
    /**
     * Read once at creation; it picks the empty-folder background.
     */
    int orientation;
    ViewPager viewPager;
    GalleryPagerAdapter pagerAdapter;
    ListView listView;
    View progressLayout;
    TextView statusText;
    View controlsLayout;
    ImageView fullImageView;
    ImageView imageView2;
    ImageView thumbButton;
    PhotoTouchListener thumbTouchListener;
    PhotoTouchListener gestureListener;
    /**
     * Each entry is {name, index of its page's first item as text, column as text}, matched by
     * content in toggleSelection.
     */
    ArrayList<String[]> selectedItems = new ArrayList<>();
    /**
     * Offers to delete the selected items while a selection is shown (brightnessActive).
     */
    PopupWindow selectionHandler;
    /**
     * Set by toggleSelection to whether selectedItems holds anything.
     */
    boolean brightnessActive;
    Dialog deleteDialog;
    boolean isFinished;
    MediaPlayer mediaPlayer;
    SurfaceTexture surfaceTexture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photogallery);
        orientation = getResources().getConfiguration().orientation;
        viewPager = findViewById(R.id.viewpager);
        listView = findViewById(R.id.listView);
        progressLayout = findViewById(R.id.progress);
        statusText = findViewById(R.id.txtstatus);
        controlsLayout = findViewById(R.id.rl100);
        fullImageView = findViewById(R.id.fullimage);
        imageView2 = findViewById(R.id.imageView2);
        thumbButton = findViewById(R.id.thumb);
        String camName = getIntent().getStringExtra("camname");
        ((TextView) findViewById(R.id.txtname)).setText(camName);
        // A "path" extra means a plain directory; otherwise the camera's subfolder is looked up by
        // name in the tree saved under "photoDirConsole", and a missing subfolder leaves
        // folderPath empty so loadFiles lists nothing.
        if (getIntent().getStringExtra("path") != null) {
            folderPath = getIntent().getStringExtra("path");
        } else {
            isContentUri = true;
            DocumentFile camDir = DocumentFile.fromTreeUri(this, Uri.parse(PreferenceManager.getDefaultSharedPreferences(this).getString("photoDirConsole", ""))).findFile(camName);
            folderPath = camDir == null ? "" : camDir.getUri().toString();
        }
        // Must come before the list adapter below is built, since loadFiles replaces fileNames and
        // the adapter keeps the array it is given.
        loadFiles();
        thumbTouchListener = new PhotoTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts only on ACTION_UP and returns true so the view keeps the whole gesture,
                // giving one mode change per tap.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    nextMode();
                }
                return true;
            }
        };
        gestureListener = new PhotoTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The controls and rl102 flip together between visible and gone.
                    int shown = controlsLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
                    controlsLayout.setVisibility(shown);
                    findViewById(R.id.rl102).setVisibility(shown);
                }
                return true;
            }
        };
        thumbButton.setOnTouchListener(thumbTouchListener);
        pagerAdapter = new GalleryPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showDate();
            }
        });
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.listview_item, fileNames));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            noThumbMode = false;
            // The list position works as a page index because showPage switches to one item per
            // page.
            showPage(position, false, false);
        });
        findViewById(R.id.btndelete).setOnClickListener(v -> showDeleteDialog());
        Button deleteSelected = new Button(this);
        deleteSelected.setText(R.string.deleteselected);
        // With count equal to the selection size, one selected item means the first selected and
        // more mean every selected item.
        deleteSelected.setOnClickListener(v -> deletePhotos(0, selectedItems.size(), false, null));
        selectionHandler = new PopupWindow(deleteSelected, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (displayNames.length == 0) {
            viewPager.setBackgroundResource(orientation == Configuration.ORIENTATION_PORTRAIT ? R.drawable.nofotoport : R.drawable.nofotoland);
        }
        showDate();
    }

    /**
     * Lists the folder's photos and videos, newest first.
     */
    private void loadFiles() {
        // Each entry is {name, path or document id, lastModified as text}, kept together so
        // sorting keeps the arrays aligned.
        ArrayList<String[]> entries = new ArrayList<>();
        if (isContentUri) {
            if (!folderPath.isEmpty()) {
                currentDocument = DocumentFile.fromTreeUri(this, Uri.parse(folderPath));
                for (DocumentFile file : currentDocument.listFiles()) {
                    if (isMedia(file.getName())) {
                        entries.add(new String[]{file.getName(), DocumentsContract.getDocumentId(file.getUri()), String.valueOf(file.lastModified())});
                    }
                }
            }
        } else {
            File[] files = new File(folderPath).listFiles();
            // listFiles gives null when the folder is missing or not a directory, which is treated
            // as empty.
            for (File file : files == null ? new File[0] : files) {
                if (isMedia(file.getName())) {
                    entries.add(new String[]{file.getName(), file.getAbsolutePath(), String.valueOf(file.lastModified())});
                }
            }
        }
        entries.sort(new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                // Comparing b to a sorts newest first: times 200 and 100 come out as 200, 100.
                return Long.compare(Long.parseLong(b[2]), Long.parseLong(a[2]));
            }
        });
        int count = entries.size();
        fileNames = new String[count];
        filePaths = new String[count];
        fileTimes = new long[count];
        for (int i = 0; i < count; i++) {
            fileNames[i] = entries.get(i)[0];
            filePaths[i] = entries.get(i)[1];
            fileTimes[i] = Long.parseLong(entries.get(i)[2]);
        }
        displayNames = fileNames.clone();
        displayModified = fileTimes.clone();
    }

    private static boolean isMedia(String name) {
        // Null names from the tree are skipped; matches needs the whole lower-cased name to end in
        // the extension, so "A.JPG" passes and "a.jpg.bak" does not.
        return name != null && (isVideo(name) || name.toLowerCase().matches(".*\\.(jpe?g|png)"));
    }

    private static boolean isVideo(String name) {
        return name.toLowerCase().matches(".*\\.(mp4|3gp)");
    }

    private Uri uriOf(int index) {
        // Tree mode rebuilds a document URI from the tree and the stored id; file mode turns the
        // absolute path into a file URI.
        return isContentUri ? DocumentsContract.buildDocumentUriUsingTree(currentDocument.getUri(), filePaths[index]) : Uri.fromFile(new File(filePaths[index]));
    }

    private int perPage() {
        // fourPerPage wins over listMode; with neither set, names-only mode included, a page holds
        // one item.
        return fourPerPage ? 4 : listMode ? 6 : 1;
    }

    private void showDate() {
        // The first item on the current page: page 2 at four per page gives 8; past the end, as in
        // an empty folder, the date stays blank.
        int index = viewPager.getCurrentItem() * perPage();
        ((TextView) findViewById(R.id.txtdate)).setText(index < displayModified.length ? DateFormat.getDateTimeInstance().format(new Date(displayModified[index])) : "");
    }

    /**
     * Cycles one per page, four per page, six per page, names only.
     */
    private void nextMode() {
        // first is the current page times the current page size; each branch divides it by the
        // next layout's size to land on the page holding it.
        int first = viewPager.getCurrentItem() * perPage();
        if (noThumbMode) {
            noThumbMode = false;
            showPage(first, false, false);
        } else if (fourPerPage) {
            // Four to six: page 3 starts at item 12, which is six-per-page page 2 (items 12 to
            // 17).
            showPage(first / 6, false, true);
        } else if (listMode) {
            // Six to names only: fourPerPage is already false, so clearing listMode leaves perPage
            // at 1.
            noThumbMode = true;
            listMode = false;
            listView.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
            thumbButton.setImageResource(R.drawable.nothumbwhite);
        } else {
            // One to four: item 9 lands on page 2 (items 8 to 11).
            showPage(first / 4, true, false);
        }
    }

    private void showPage(int page, boolean four, boolean six) {
        // The flags are set before notifyDataSetChanged because getCount and instantiateItem read
        // perPage() while rebuilding, and the page is set after so it is checked against the new
        // count.
        fourPerPage = four;
        listMode = six;
        // noThumbMode stays as the caller left it; this only chooses between the list and the
        // pager.
        listView.setVisibility(noThumbMode ? View.VISIBLE : View.GONE);
        viewPager.setVisibility(noThumbMode ? View.GONE : View.VISIBLE);
        thumbButton.setImageResource(four ? R.drawable.thumb6white : six ? R.drawable.threelines : R.drawable.thumb4white);
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(page, false);
        showDate();
    }

    private void showDeleteDialog() {
        deleteDialog = new Dialog(this, R.style.DialogRoundedCornersWithTitle);
        deleteDialog.setTitle(R.string.delete);
        deleteDialog.setContentView(R.layout.deletedialog);
        boolean fromSelection = !selectedItems.isEmpty();
        // With a selection, count 1 means the first selected item; otherwise 0 means the item at
        // column 0 of the current page.
        int count = fromSelection ? 1 : 0;
        deleteDialog.findViewById(R.id.btndelthis).setOnClickListener(v -> {
            // The dialog closes before the delete task starts.
            deleteDialog.dismiss();
            deletePhotos(0, count, fromSelection, null);
        });
        // The before and after listeners get the same position, count and selection flag.
        deleteDialog.findViewById(R.id.btndelbefore).setOnClickListener(new DeleteBeforeListener(this, 0, count, fromSelection));
        deleteDialog.findViewById(R.id.btndelafter).setOnClickListener(new DeleteAfterListener(this, 0, count, fromSelection));
        deleteDialog.show();
    }

    /**
     * Deletes the item at column of the current page (count 0), the first selected item
     * (fromSelection, or count 1) or every selected item (count above 1); order "before" or
     * "after" extends the deletion to all older or newer items.
     */
    void deletePhotos(int position, int count, boolean fromSelection, String order) {
        // DeleteTask takes the arguments in another order: fromSelection, count, position, order.
        new DeleteTask(this, fromSelection, count, position, order).execute();
    }

    private void toggleSelection(View cell, int page, int column) {
        // E.g. page 1 at six per page, column 2 gives {fileNames[8], "6", "2"}.
        String[] item = {fileNames[page * perPage() + column], String.valueOf(page * perPage()), String.valueOf(column)};
        // A match by content is removed; if nothing was removed the item is newly selected.
        boolean removed = selectedItems.removeIf(selected -> Arrays.equals(selected, item));
        if (!removed) {
            selectedItems.add(item);
        }
        // Half transparency marks a selected cell.
        cell.setAlpha(removed ? 1f : 0.5f);
        brightnessActive = !selectedItems.isEmpty();
        // The popup is shown once, at the bottom of the pager, when a first item is selected and
        // dismissed when the last is cleared.
        if (brightnessActive && !selectionHandler.isShowing()) {
            selectionHandler.showAtLocation(viewPager, Gravity.BOTTOM, 0, 0);
        } else if (!brightnessActive) {
            selectionHandler.dismiss();
        }
    }

    /**
     * Expects mediaPlayer to exist and be idle; it draws on the given surface or else the
     * texture's current one. prepare() blocks the calling thread until ready, and failures are
     * only logged.
     */
    void playVideo(TextureView texture, SurfaceTexture surface, Uri uri) {
        try {
            mediaPlayer.setSurface(new Surface(surface != null ? surface : texture.getSurfaceTexture()));
            mediaPlayer.setDataSource(this, uri);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A PopupWindow still showing when the activity goes away would leak its window.
        selectionHandler.dismiss();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    /**
     * Builds each pager page from the current perPage(): one item's frame or a two-column grid of
     * cells.
     */
    class GalleryPagerAdapter extends PagerAdapter {
        final PhotogalleryView gallery = PhotogalleryView.this;

        @Override
        public int getCount() {
            // Ceiling division: 9 items at four per page give 3 pages; no items give no pages.
            return (displayNames.length + perPage() - 1) / perPage();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged drop and rebuild every page, which a layout
            // change needs because it alters what each page holds.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int page) {
            View pageView;
            if (perPage() == 1) {
                // With one item per page the page index is the item index.
                pageView = pageOf(page, 1);
            } else {
                GridLayout grid = new GridLayout(gallery);
                grid.setColumnCount(2);
                // Stops at the last item, so the final page may have fewer cells.
                for (int column = 0; column < perPage() && page * perPage() + column < displayNames.length; column++) {
                    View cell = pageOf(page * perPage() + column, perPage());
                    final int cellColumn = column;
                    // Tapping a cell opens that item one per page; a long press toggles its
                    // selection instead.
                    cell.setOnClickListener(v -> showPage(page * perPage() + cellColumn, false, false));
                    cell.setOnLongClickListener(v -> {
                        toggleSelection(v, page, cellColumn);
                        return true;
                    });
                    // Weight 1 with width 0 splits the width evenly between the two columns; the
                    // height is divided by the rows, 2 for four per page and 3 for six.
                    GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f));
                    params.width = 0;
                    params.height = container.getHeight() / (perPage() / 2);
                    grid.addView(cell, params);
                }
                pageView = grid;
            }
            container.addView(pageView);
            return pageView;
        }

        /**
         * The image of one item; a video also gets the TextureView it plays on.
         */
        private View pageOf(int index, int inSampleSize) {
            FrameLayout frame = new FrameLayout(gallery);
            ImageView image = new ImageView(gallery);
            TextureView texture = new TextureView(gallery);
            // The texture is added first and hidden, so the image draws over it until playback.
            texture.setVisibility(View.INVISIBLE);
            frame.addView(texture);
            frame.addView(image);
            if (isVideo(fileNames[index])) {
                image.setImageResource(R.drawable.video_white1);
                // The video URI rides on the image under R.id.implay for PlaybackClickListener,
                // which also gets the image and the texture.
                image.setTag(R.id.implay, uriOf(index));
                image.setOnClickListener(new PlaybackClickListener(this, image, texture));
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Twice the page size: 2 for one, 8 for four, 12 for six; BitmapFactory rounds
                // down to a power of two, so six per page decodes like four.
                options.inSampleSize = inSampleSize * 2;
                try (InputStream in = getContentResolver().openInputStream(uriOf(index))) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                    image.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Tapping toggles the controls only with one item per page; grid cells rely on
                // their click listeners.
                image.setOnTouchListener(perPage() == 1 ? gestureListener : null);
            }
            return frame;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        void fitTexture(TextureView texture) {
            // The texture fills its frame and stays centred.
            texture.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
    }
}
