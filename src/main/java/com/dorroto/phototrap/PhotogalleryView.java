package com.dorroto.phototrap;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * Browses the photos and videos of one camera folder, newest first.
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
    Boolean listMode = false;
    boolean noThumbMode;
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
    ArrayList<String[]> selectedItems = new ArrayList<>();
    PopupWindow selectionHandler;
    boolean brightnessActive;
    Dialog deleteDialog;
    boolean isFinished;
    MediaPlayer mediaPlayer;
    SurfaceTexture surfaceTexture;

    void deletePhotos(int position, int count, boolean fromSelection, String order) {
    }

    void playVideo(TextureView texture, SurfaceTexture surface, Uri uri) {
    }

    class GalleryPagerAdapter extends PagerAdapter {
        final PhotogalleryView gallery = PhotogalleryView.this;

        @Override
        public int getCount() {
            return displayNames.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        void fitTexture(TextureView texture) {
        }
    }
}
