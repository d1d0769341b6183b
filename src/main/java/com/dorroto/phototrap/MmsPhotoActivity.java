/*
 * Imports photos that one camera sent by MMS into the app's photo folder for that camera, then
 * trims that folder. onCreate reads the camera name and "newcam" flag from the intent, looks up
 * the camera's phone number in preferences named after the camera, and starts MmsFetchTask on the
 * thread pool. The task walks the MMS provider's rows and saves the first decodable part of each
 * message from that number as a JPEG, either to a plain path or into a document tree whose URI
 * starts with "content". It records handled message ids in the "mmsid" set, then either asks for
 * the read-SMS permission (request 999) or sets a result and finishes. onDestroy runs
 * trimPhotoDirectory on a new thread, using the prefs and cameraName set in onCreate.
 */
package com.dorroto.phototrap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.system.Os;
import android.system.StructStatVfs;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class MmsPhotoActivity extends Activity {
    /**
     * Default preferences, set in onCreate before the task starts; both the task and the trim read
     * "photoDirConsole" from them.
     */
    SharedPreferences prefs;
    /**
     * Holds the system auto-rotate setting read in onCreate, so onDestroy can give orientation
     * back to the sensor.
     */
    boolean autoRotate;
    MmsFetchTask fetchTask;
    Intent intent;
    String phoneNumber;
    String cameraName;
    /**
     * When true, every message is processed, even if its id was already recorded.
     */
    private boolean newCamera;
    /**
     * Written by the background task and read in onPostExecute; it counts messages saved, not
     * parts.
     */
    private int savedCount;

    // Deletes the oldest photos of the camera when space is low or the kept-files limit is exceeded
    void trimPhotoDirectory() {
        // Low space means under 100 MB, counted as 1000*1000 bytes.
        boolean lowSpace=false;
        String photoDir = prefs.getString("photoDirConsole", "");
        // A "content" prefix marks a document-tree URI; anything else is treated as a file path.
        if(photoDir.startsWith("content")) {
            try (ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(Uri.parse(photoDir), "r")) {
                StructStatVfs stat = Os.fstatvfs(descriptor.getFileDescriptor());
                // Example: 20000 free blocks of 4096 bytes give 81,920,000 bytes, which is 81.92
                // MB, so lowSpace is set.
                float availableSpace=(float)(stat.f_bavail*stat.f_bsize)/1000/1000;
                if(availableSpace<100){
                    lowSpace = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            try {
                android.os.StatFs stat = new android.os.StatFs(photoDir);
                float availableSpace;
                // getAvailableBytes needs API 18; the older path multiplies block size by free
                // blocks.
                if(Build.VERSION.SDK_INT>=18) {
                    availableSpace = (float) stat.getAvailableBytes() / 1000 / 1000;
                }else{
                    // The cast widens the product to long, and the integer divisions drop the
                    // fraction before the value becomes a float.
                    availableSpace = (long) stat.getBlockSize() * stat.getAvailableBlocks() / 1000 / 1000;
                }
                if(availableSpace<100){
                    lowSpace = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Outside low space, a keepFilesNumber of 0, or none stored, turns count-based trimming
        // off for this camera.
        if(lowSpace || getSharedPreferences(cameraName, MODE_PRIVATE).getInt("keepFilesNumber", 0) != 0){
            if(photoDir.startsWith("content")) {
                // If the tree or camera folder lookup throws, the array stays empty, so nothing is
                // deleted.
                DocumentFile[] cameraFiles = new DocumentFile[0];
                try {
                    cameraFiles = DocumentFile.fromTreeUri(MmsPhotoActivity.this, Uri.parse(photoDir)).findFile(cameraName).listFiles();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (cameraFiles != null) {
                    int number = getSharedPreferences(cameraName, MODE_PRIVATE).getInt("keepFilesNumber", 0);
                    ArrayList<DocumentFile> files=new ArrayList<DocumentFile>(Arrays.asList(cameraFiles));
                    long t;
                    int pos,nSave;
                    int size = files.size();
                    // Under low space all files but one are kept, so each call deletes only the
                    // oldest; for example, 10 files give nSave 9. Otherwise keepFilesNumber 5 with
                    // 8 files gives three passes.
                    if (lowSpace && size>0) {
                        nSave=size-1;
                    }else{
                        nSave=number;
                    }
                    // each pass looks at one entry fewer, even when deleting failed
                    while (size > nSave) {
                        // Linear scan for the smallest lastModified; on a tie the earlier index
                        // wins.
                        t = files.get(0).lastModified();
                        pos = 0;
                        for (int j = 0; j < size; j++) {
                            if (files.get(j).lastModified() < t) {
                                t = files.get(j).lastModified();
                                pos = j;
                            }
                        }
                        // A directory is dropped from the list without being deleted, and still
                        // uses up a pass.
                        if (DocumentFile.fromSingleUri(MmsPhotoActivity.this, files.get(pos).getUri()).isDirectory()||DocumentFile.fromSingleUri(MmsPhotoActivity.this, files.get(pos).getUri()).delete()){
                            files.remove(pos);
                        }
                        files.trimToSize();
                        size--;
                    }
                }
            }else {
                // mkdirs lets listFiles return an empty array for a new camera folder instead of
                // null.
                File f = new File(photoDir+ File.separator + cameraName);
                f.mkdirs();
                File[] cameraFiles = f.listFiles();
                long t;
                int pos,nSave=getSharedPreferences(cameraName, MODE_PRIVATE).getInt("keepFilesNumber", 0);
                if (cameraFiles != null) {
                    ArrayList<File> files = new ArrayList<File>(Arrays.asList(cameraFiles));
                    // Same low-space rule as the document-tree branch: keep all but one.
                    if(lowSpace && files.size()>0) {
                        nSave=files.size()-1;
                    }
                    // Every pass removes one entry, so the loop runs exactly size minus nSave
                    // times.
                    while (files.size() > nSave) {
                        t = files.get(0).lastModified();
                        pos = 0;
                        for (int j = 0; j < files.size(); j++) {
                            if (files.get(j).lastModified() < t) {
                                t = files.get(j).lastModified();
                                pos = j;
                            }
                        }
                        // A directory, or a file that cannot be deleted, leaves the list all the same.
                        if(!files.get(pos).isDirectory()) files.get(pos).delete();
                        files.remove(pos);
                        files.trimToSize();
                    }
                }
            }
        }
    }

    /**
     * Yes cancels a running task, whose onCancelled then finishes, or finishes directly; No only
     * closes the dialog. Exceptions from show are swallowed, for example when the window can no
     * longer be shown.
     */
    protected void confirmExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.Theme_AppCompat_Light_Dialog);
        builder.setMessage(R.string.mmswarning);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(fetchTask.getStatus() ==AsyncTask.Status.RUNNING) {
                    fetchTask.cancel(true);
                }else{
                    finish();
                }
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        try {
            builder.show();
        } catch (Exception e) {

        }
    }
    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent data) {
        // 999 is the request sent to PermissionDialog from onPostExecute; on OK, recreate runs
        // onCreate again and starts a new fetch; any other result finishes.
        if (requestCode == 999) {
            if (resultCode == RESULT_OK){
                recreate();
            }else{
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.updatemms);

        if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            autoRotate = true;
        } else {
            autoRotate = false;
        }
        // Locks the screen to its current orientation while fetching; this is skipped on API level
        // 26.
        if(Build.VERSION.SDK_INT!=26){
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        intent=getIntent();
        cameraName=intent.getStringExtra("camname");
        newCamera=intent.getBooleanExtra("newcam",false);
        phoneNumber=getSharedPreferences(cameraName, MODE_PRIVATE).getString("phone","");
        // prefs must be set before the task starts, because doInBackground reads it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        fetchTask =new MmsFetchTask();
        // The thread pool executor lets the task run in parallel with other AsyncTasks; the
        // parameter order gives params[0] as the camera name and params[1] as the phone number.
        fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,cameraName,phoneNumber);
    }
    @Override
    protected void onDestroy() {
        // The trim lists and may delete many files, so it runs on its own thread; it runs on every
        // destroy, including after a cancel.
        new Thread(new Runnable() {
            @Override
            public void run() {
                trimPhotoDirectory();
            }
        }).start();
        // Orientation goes back to the sensor only if auto-rotate was on when the activity was
        // created.
        if(autoRotate){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        super.onDestroy();
    }

    public class MmsFetchTask extends AsyncTask<String, Integer, Void> {
        /**
         * Set when an exception escapes the outer try; onPostExecute then asks for the read-SMS
         * permission instead of finishing.
         */
        boolean failed;
        private Set<String> savedIds;
        @Override
        protected Void doInBackground(String... params) {
            // Zeroed before counting, because onPostExecute chooses the result from this value.
            savedCount=0;
            // ids of the MMS already handled for this camera
            savedIds= (getSharedPreferences(params[0], MODE_PRIVATE).getStringSet("mmsid", null));
            if(savedIds==null){
                savedIds=new HashSet<>();
            }
            // A copy: the set that preferences hold is not changed in place.
            savedIds=new HashSet<>(savedIds);
            // The skip test uses this snapshot, so it sees only ids recorded by earlier runs.
            ArrayList<String> savedIdsSnapshot=new ArrayList<String>(savedIds);//copy
            String mms_id = "";
            String mms_address = "";
            String mms_date = "";
            try {
                Cursor cursor;
                // Queries every MMS row, but only its id and date.
                Uri uri = Uri.parse("content://mms/");
                String[] projection = new String[]{"_id", "date"};

                cursor = getContentResolver().query(uri, projection, null, null, null);
                // moveToLast then moveToPrevious walk the rows from last to first.
                if (cursor.moveToLast()) {
                    do {
                        mms_id = cursor.getString(cursor.getColumnIndex("_id"));
                        mms_date = cursor.getString(cursor.getColumnIndex("date"));
                        // Inside a do-while, continue jumps to the moveToPrevious condition, so
                        // the cursor still advances.
                        if(!newCamera && savedIdsSnapshot.contains(mms_id)){
                            continue;
                        }
                        //do for a new camera or unsaved msg
                        savedIds.add(mms_id);
                        //get mms address
                        String selectionAdd = "msg_id=" + mms_id;
                        // Each message's addresses come from its own addr URI, filtered by msg_id.
                        String uriMMSAddr = MessageFormat.format("content://mms/{0}/addr", mms_id);
                        uri = Uri.parse(uriMMSAddr);
                        String[] projectionAdd = new String[]{"address"};
                        Cursor addrCursor = getContentResolver().query(uri, projectionAdd,
                                selectionAdd, null, null);
                        if (addrCursor.moveToFirst()) {
                            do {
                                mms_address = addrCursor.getString(addrCursor.getColumnIndex("address"));
                                if (mms_address == null) {
                                    continue;
                                }
                                // The address and the stored phone number are compared as exact
                                // strings.
                                if (mms_address.equals(params[1])) {
                                    // The parts of the message are fetched with mid bound to the
                                    // message id.
                                    Cursor mc = getContentResolver().query(
                                            Uri.parse("content://mms/part"),
                                            null,
                                            "mid=?",
                                            new String[]{mms_id},
                                            null);
                                    if (mc.moveToFirst()) {
                                        do {
                                            try {
                                                String mms_data_path = mc.getString(mc.getColumnIndex("_data"));
                                                if (mms_data_path == null) {
                                                    continue;
                                                }
                                                Bitmap bitmap;
                                                // BitmapFactory returns null for a part it can't
                                                // decode; compress then throws, and the catch below
                                                // moves on to the next part.
                                                try (InputStream part = getContentResolver().openInputStream(Uri.parse("content://mms/part/" + mc.getString(mc.getColumnIndex("_id"))))) {
                                                    bitmap = BitmapFactory.decodeStream(part);
                                                }
                                                // The date column holds epoch seconds; the
                                                // HH-mm_dd-MM-yyyy stamp in the file name is made
                                                // from it in milliseconds.
                                                long dateL = Long.valueOf(mms_date) * 1000;
                                                Date date = new Date(dateL);
                                                // The format uses the device's default locale and
                                                // time zone.
                                                SimpleDateFormat dateFormat = new SimpleDateFormat("HH-mm_dd-MM-yyyy");
                                                String dateText = dateFormat.format(date);
                                                String photoDir = prefs.getString("photoDirConsole", "");
                                                // The file path is
                                                // photoDir/camera/MMS_<id>_<stamp>.jpg;
                                                // FileOutputStream overwrites any file with the same
                                                // name.
                                                if (!photoDir.startsWith("content")) {
                                                    String fullPath = photoDir + File.separator + params[0];
                                                    String s = "MMS_" + mms_id + "_" + dateText + ".jpg";
                                                    File f = new File(fullPath, s);
                                                    FileOutputStream fOut = new FileOutputStream(f);
                                                    // The decoded bitmap is re-encoded as JPEG at
                                                    // quality 100.
                                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                                                    fOut.flush();
                                                    fOut.close();
                                                } else {
                                                    // In the tree branch, a file is written only when no
                                                    // file of that name exists yet; a missing camera
                                                    // folder makes findFile return null, and the
                                                    // exception is caught below.
                                                    if (DocumentFile.fromTreeUri(MmsPhotoActivity.this, Uri.parse(photoDir)).findFile(params[0]).findFile("MMS_" + mms_id + "_" + dateText + ".jpg") == null) {
                                                        DocumentFile df = DocumentFile.fromTreeUri(MmsPhotoActivity.this, Uri.parse(photoDir)).findFile(params[0]).createFile("*/*", "MMS_" + mms_id + "_" + dateText + ".jpg");
                                                        OutputStream outs;
                                                        outs = getContentResolver().openOutputStream(df.getUri());
                                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outs);
                                                        outs.flush();
                                                        outs.close();
                                                    }
                                                }
                                                // Added again in case a failure on an earlier part
                                                // of this message removed it.
                                                savedIds.add(mms_id);
                                                savedCount++;
                                                // stop after the first saved image of this message
                                                break;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                // Not recorded, so a later fetch tries it again.
                                                savedIds.remove(mms_id);
                                            }
                                        } while (mc.moveToNext());
                                    }
                                    mc.close();
                                }
                            }while(addrCursor.moveToNext());
                        }
                        addrCursor.close();
                    }while(cursor.moveToPrevious());
                }
                cursor.close();
                // The id set is written only after the walk completes; an exception skips this, so
                // ids from this run are not stored.
                getSharedPreferences(cameraName, MODE_PRIVATE).edit().putStringSet("mmsid", savedIds).apply();
            } catch (Exception e) {
                e.printStackTrace();
                failed=true;
            }
            return null;
        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled();
            finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            failed=false;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            if(failed){
                try {
                    // From API 23, a permission dialog opens with request 999, handled in
                    // onActivityResult; below that, only a toast is shown and the activity stays
                    // open.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        startActivityForResult(new Intent(MmsPhotoActivity.this, PermissionDialog.class).putExtra("permission", "readsms"), 999);
                    }else {
                        Toast.makeText(MmsPhotoActivity.this, R.string.nommsaccess,Toast.LENGTH_LONG).show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else{
                // RESULT_OK only when at least one message was saved.
                if(savedCount>0){
                    setResult(RESULT_OK,getIntent());
                }else{
                    setResult(RESULT_CANCELED,getIntent());
                }
                // The toast shows the count of saved messages.
                Toast.makeText(MmsPhotoActivity.this, savedCount + " " + getString(R.string.foundmms), Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }
    }
}
