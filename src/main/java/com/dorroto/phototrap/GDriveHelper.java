/*
 * Handles Google sign-in and Drive uploads, and shows a progress notification for them. A
 * signed-in account goes through buildDriveService into a DriveUploader, which is kept in one of
 * two static fields. An init method then creates a folder under root and stores the folder ID in
 * shared preferences. Later, uploadToPhototrapFolder and uploadToArchive read that stored ID and
 * send a file path or content URI to the uploader. Uploads do nothing until the matching
 * init*Drive method has run. updateUploadNotification and cancelDriveNotification post and remove
 * one notification, tagged "gdrive" with id 32, built from a single reused builder.
 */
package com.dorroto.phototrap;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GDriveHelper {

    Context context;
    GoogleSignInClient driveSignInClient;
    GoogleSignInClient emailSignInClient;

    private NotificationManager notificationManager;
    /**
     * Built once per helper and reused on every update, so settings from earlier calls (content
     * intent, auto-cancel) carry into later notifications unless they are reset.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Static, so an uploader set up through one helper is visible to every instance; it stays null
     * until the matching init method runs.
     */
    public static DriveUploader phototrapDrive;
    public static DriveUploader archiveDrive;

    static GDriveHelper instance;

    public GDriveHelper (Context context) {
        this.context = context;
        if (notificationManager == null){
            // Notification channels exist from API 26. Low importance keeps progress updates
            // quiet. Below 26 the builder ignores the channel id.
            if (Build.VERSION.SDK_INT >= 26) {
                notificationManager = context.getSystemService(NotificationManager.class);
                NotificationChannel channel = new NotificationChannel("sendingMessages", "Sending Messages", NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(channel);
            }
            else {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
        }
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(context, "sendingMessages");
            notificationBuilder.setContentTitle(context.getString(R.string.uploadingtogdrive));
            notificationBuilder.setSmallIcon(R.drawable.cloudupload);
            // Repeated notify calls with this builder alert only the first time, so progress
            // refreshes stay silent.
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setGroup("sendingGroup");
            // An indeterminate bar until updateUploadNotification replaces it.
            notificationBuilder.setProgress(100, 0, true);
            Intent cancelIntent = new Intent("cancelUpload");
            // Swiping the notification away sends the same "cancelUpload" broadcast as the Cancel
            // action. Request codes 77 and 88 keep the two PendingIntents separate. FLAG_IMMUTABLE
            // is added only from API 23.
            notificationBuilder.setDeleteIntent(PendingIntent.getBroadcast(context, 77, cancelIntent, Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));
            notificationBuilder.addAction(R.drawable.cloudupload, context.getString(R.string.cancel), PendingIntent.getBroadcast(context, 88, cancelIntent, Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * Replaces any previous phototrapDrive, then starts creating the app-named folder in a
     * background task. The folder ID is saved only if creation succeeds.
     */
    public void initPhototrapDrive(GoogleSignInAccount account){
        Drive driveService = buildDriveService(context, account, "PhotoTrap");
        phototrapDrive = new DriveUploader(driveService, context);

        createPhototrapFolder(context.getString(R.string.app_name), "root");
    }

    /**
     * initArchiveDrive and initCarArchiveDrive share archiveDrive and the "VideoArchive"
     * preference key and differ only in the folder name, so the one that succeeded last decides
     * where uploadToArchive sends files.
     */
    public void initArchiveDrive(GoogleSignInAccount account){
        Drive driveService = buildDriveService(context, account, "PhotoTrap");
        archiveDrive = new DriveUploader(driveService, context);

        createArchiveFolder(context.getString(R.string.videoarchive), "root");
    }

    public void initCarArchiveDrive(GoogleSignInAccount account){
        Drive driveService = buildDriveService(context, account, "PhotoTrap");
        archiveDrive = new DriveUploader(driveService, context);

        createArchiveFolder(context.getString(R.string.cararchive), "root");
    }

    /**
     * Uses the same tag and id that updateUploadNotification posts with. On API 24+ it also
     * removes the id -99 notification that method reposts.
     */
    void cancelDriveNotification() {
        notificationManager.cancel("gdrive", 32);
        if (Build.VERSION.SDK_INT >= 24) {
            notificationManager.cancel(-99);
        }
    }

    /**
     * On failure nothing is written, so whatever folder ID was saved earlier stays in use.
     */
    public void createArchiveFolder(String folderName, String folderParent){
        archiveDrive.createFolder(folderName, folderParent)
            .addOnSuccessListener(new OnSuccessListener<String>() {
                @Override
                public void onSuccess(final String s) {
                    context.getSharedPreferences("gdrivearchivefolders", Context.MODE_PRIVATE).edit().putString("VideoArchive", s).apply();
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                }
            });
    }

    public void createPhototrapFolder(String folderName, String folderParent){
        phototrapDrive.createFolder(folderName, folderParent)
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(final String s) {
                        context.getSharedPreferences("gdrivefolders", Context.MODE_PRIVATE).edit().putString("Phototrap", s).apply();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        exception.printStackTrace();
                    }
                });
    }

    /**
     * The credential is limited to the DRIVE_FILE scope, which covers files this app creates or
     * opens. The account comes from the sign-in result.
     */
    public Drive buildDriveService(Context context, GoogleSignInAccount signedInAccount, String appName){
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton(DriveScopes.DRIVE_FILE));

        credential.setSelectedAccount(signedInAccount.getAccount());

        Drive googleDriveService = new Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                new com.google.api.client.json.gson.GsonFactory(),
                credential)
                .setApplicationName(appName)
                .build();
        return googleDriveService;
    }

    /**
     * Needs initEmailSignIn first, because emailSignInClient is null until then.
     */
    public Intent getEmailSignInIntent(){
        return emailSignInClient.getSignInIntent();
    }

    /**
     * Needs initDriveSignIn first, because driveSignInClient is null until then.
     */
    public Intent getDriveSignInIntent(){
        return driveSignInClient.getSignInIntent();
    }

    public void initDriveSignIn(){
        // Requests DRIVE_FILE at sign-in, the same scope buildDriveService puts on its credential,
        // so the returned account can be used for Drive.
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                .build();
        driveSignInClient = GoogleSignIn.getClient(context, googleSignInOptions);
    }

    public void initEmailSignIn(){
        // The true argument makes the server auth code also grant a refresh token.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestServerAuthCode("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com", true)
                .requestScopes(new Scope("email"))
                .build();
        emailSignInClient = GoogleSignIn.getClient(context, gso);
    }

    public void signOutDrive(){
        // The client is created on demand so sign-out works even when this instance never set up
        // sign-in. The toast appears when the task completes, whether or not sign-out succeeded.
        if (driveSignInClient == null) initDriveSignIn();
        driveSignInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Toast.makeText(context, R.string.drivedisconnected, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void signOutEmail(){
        if (emailSignInClient == null) initEmailSignIn();
        emailSignInClient.signOut();
    }

    void uploadToPhototrapFolder(String path){
        // The uploader takes a list of parent folder IDs; here it always holds the single stored
        // folder ID.
        List<String> folder = new ArrayList<>();
        String gdriveFolderID = context.getSharedPreferences("gdrivefolders", Context.MODE_PRIVATE).getString("Phototrap", "");
        folder.add(gdriveFolderID);

        if (phototrapDrive != null) {
            // Strings beginning with "content" are sent as URIs; anything else is uploaded as a
            // file path.
            if (path.startsWith("content")) {
                phototrapDrive.uploadFileFromUri(folder, path);
            }
            else {
                phototrapDrive.uploadFile(folder, path);
            }
        }
    }

    void updateUploadNotification(String text, int queued){
        // A null text means an upload is in progress. It restores the title, the indeterminate bar
        // and the Cancel action, and shows the queue count through R.string.left.
        if (text == null) {
            // Actions are cleared before Cancel is added again, otherwise each call would add one
            // more Cancel button.
            notificationBuilder.mActions.clear();
            notificationBuilder.setContentTitle(context.getString(R.string.uploadingtogdrive));
            notificationBuilder.setProgress(100, 0, true);
            notificationBuilder.addAction(R.drawable.cloudupload, context.getString(R.string.cancel), PendingIntent.getBroadcast(context, 88, new Intent("cancelUpload"), Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.left, queued)));
            notificationBuilder.setContentText(context.getString(R.string.left, queued));
        }
        else {
            // This value switches the notification to a quota failure. Tapping it opens the Google
            // storage page, and it has no progress bar or actions and shows the signed-in email in
            // R.string.gdrivefull.
            if (text.equals("uploadfailedquota")) {
                Intent playMarketIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://accounts.google.com/AccountChooser?service=lso&continue=https://one.google.com/storage/management"));
                notificationBuilder.setContentTitle(context.getString(R.string.uploadfailed2));
                notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 202, playMarketIntent, Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));
                notificationBuilder.setAutoCancel(true);
                // A zero maximum with indeterminate false hides the progress bar.
                notificationBuilder.setProgress(0,0,false);
                notificationBuilder.mActions.clear();
                text = context.getApplicationContext().getString(R.string.gdrivefull, GoogleSignIn.getLastSignedInAccount(context.getApplicationContext()).getEmail());
            }
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
            notificationBuilder.setContentText(text);
        }
        // Every call uses the same tag and id, so it replaces the earlier notification instead of
        // adding another.
        notificationManager.notify("gdrive", 32, notificationBuilder.build());
        if (Build.VERSION.SDK_INT >= 24) {
            // On API 24+ MainActivity.foregroundNotification is reposted under id -99 after each
            // update.
            notificationManager.notify(-99, MainActivity.foregroundNotification);
        }
    }

    //For Video Archive
    void uploadToArchive(String path){
        // Same steps as uploadToPhototrapFolder, but with the archive uploader and the folder ID
        // stored under "VideoArchive".
        List<String> folder = new ArrayList<>();
        String gdriveArchiveFolderID = context.getSharedPreferences("gdrivearchivefolders", Context.MODE_PRIVATE).getString("VideoArchive", "");
        folder.add(gdriveArchiveFolderID);
        if (archiveDrive != null) {
            if (path.startsWith("content")) {
                archiveDrive.uploadFileFromUri(folder, path);
            }
            else {
                archiveDrive.uploadFile(folder, path);
            }
        }
    }
}
