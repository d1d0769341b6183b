/*
 * Shows media items as cards, each with a name and a thumbnail. names and paths are parallel lists
 * read by position, and the row count comes from names. getView decodes thumbnails on the calling
 * thread. For a video it first writes one frame to a single cache file. The path "dummy" stands
 * for "no thumbnail" and is shown as an app icon.
 */
package com.dorroto.phototrap;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;

public class MediaListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<String> names;
    private ArrayList<String> paths;

    MediaListAdapter(Context context, ArrayList<String> names, ArrayList<String> paths) {
        this.context = context;
        this.names = names;
        this.paths = paths;
    }

    /**
     * Keeps the given lists rather than copying them. The caller must keep their positions
     * aligned.
     */
    public void updateData(ArrayList<String> names, ArrayList<String> paths) {
        this.names = names;
        this.paths = paths;
        notifyDataSetChanged();
    }

    /**
     * Returns the absolute path of cache/frame.jpg, holding a sync frame at or near time 0 saved
     * as JPEG quality 100. Returns "dummy" if the source cannot be opened, has no frame, or the
     * write fails. Each call overwrites the same file, so the returned path stays valid only until
     * the next call.
     */
    private String createVideoThumbnail(String path) {

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path.startsWith("content")) {
                retriever.setDataSource(context, Uri.parse(path));
            }
            else {
                retriever.setDataSource(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Released here because the finally block below is not reached from this branch.
            releaseRetriever(retriever);
            return "dummy";
        }

        File frameFile = new File(context.getCacheDir()+ File.separator + "frame.jpg");
        try (OutputStream outputStream = new FileOutputStream(frameFile)) {
            Bitmap frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            // This return runs the finally block, so the retriever is still released. The stream
            // is closed, which leaves an empty frame file.
            if (frame == null) return "dummy";
            frame.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return "dummy";
        } finally {
            releaseRetriever(retriever);
        }

        return frameFile.getAbsolutePath();
    }

    /**
     * An exception from release is logged and swallowed so it cannot replace the thumbnail result.
     */
    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.camera_list_item_cardview, parent, false);
        }

        TextView textView = convertView.findViewById(R.id.textView26);
        // Underscores are shown as spaces, for example "Front_Door" becomes "Front Door".
        textView.setText(names.get(position).replace("_", " "));

        ImageView imageView = convertView.findViewById(R.id.imageView15);
        // 64dp converted to pixels for the fallback icon; at density 2.0 this is 128 px.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, context.getResources().getDisplayMetrics());
        try {
            // An empty paths list makes every row show the large icon.
            if (paths.size() == 0 || paths.get(position).equals("dummy")) {
                imageView.setImageResource(R.drawable.appicon512);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(px, px);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                imageView.setLayoutParams(params);
            } else {

                imageView.setBackgroundResource(0);
                int thumbPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(thumbPx, thumbPx);
                params.setMargins(8,8,0,8);
                imageView.setLayoutParams(params);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                String path = paths.get(position);
                // Guessed only from the file name's extension. A null result means the path is
                // decoded as an image.
                String mimeType = URLConnection.guessContentTypeFromName(path);
                if (mimeType != null && mimeType.startsWith("video")) {
                    try {
                        path = createVideoThumbnail(path);
                    } catch (Exception e) {
                        e.printStackTrace();
                        path = "dummy";
                    }
                }
                if (path.equals("dummy")) {
                    params = new RelativeLayout.LayoutParams(px, px);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    imageView.setLayoutParams(params);
                    imageView.setImageResource(R.drawable.appicon);
                } else {
                    Bitmap thumbnail = null;

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // Video frames and plain paths are decoded as files. Only when the
                    // "photoDirConsole" preference begins with "content" is the path opened as a
                    // content URI.
                    if ((mimeType != null && mimeType.startsWith("video")) || !preferences.getString("photoDirConsole", "").startsWith("content")) {
                        thumbnail = BitmapFactory.decodeFile(path);
                    } else {
                        try {
                            InputStream imageStream = context.getContentResolver().openInputStream(Uri.parse(path));
                            thumbnail = BitmapFactory.decodeStream(imageStream);
                            imageStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // A null bitmap means decoding failed, so the row shows the small centred icon
                    // instead.
                    if (thumbnail != null) {
                        imageView.setImageBitmap(thumbnail);
                    } else {
                        imageView.setImageResource(R.drawable.appicon);
                        params = new RelativeLayout.LayoutParams(px, px);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        imageView.setLayoutParams(params);
                    }
                }
            }
        } catch (Exception e) {
            // Any other exception, such as a position beyond the end of paths, falls back to the
            // large centred icon.
            imageView.setImageResource(R.drawable.appicon512);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(px, px);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            imageView.setLayoutParams(params);
        }
        return convertView;
    }
}
