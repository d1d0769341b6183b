/*
 * Downloads camera photos that arrive as email attachments. A background task connects to the IMAP
 * inbox, reusing IMAPListener's store and inbox when they are open. It gathers the UIDs of unseen
 * messages from the camera's sending address, plus any left over from earlier runs, and all
 * messages when a camera is being added. It saves each message's attachments into the camera's
 * folder, either as a plain path or through a storage-access tree URI, and after every saved
 * attachment trimOldPhotos may delete the oldest file. The pending UIDs are written to the
 * camera's SharedPreferences as work goes on, and failures end in a dialog, a login screen or a
 * finish with a result code.
 */
package com.dorroto.phototrap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.system.Os;
import android.system.StructStatVfs;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;

import com.sun.mail.imap.IMAPFolder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Set;

import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.MimeUtility;
import javax.mail.search.FlagTerm;
import javax.mail.search.SearchTerm;

/**
 * The screen's only work is the single MailDownloadTask started in onCreate; the activity finishes
 * once that task completes or is cancelled.
 */
public class updatedbWithSmtp extends Activity {
	ArrayList<String> savedFileNames;
	LinkedList<MailDownloadTask.MailSummary> savedMails;
	/**
	 * Counts messages whose download and SEEN flagging both succeeded in this run; onPostExecute
	 * returns RESULT_OK only when it is above zero. It differs from the task's downloadCount,
	 * which counts saved attachments.
	 */
	private int downloadedCount;
	String smtpToMail="",smtpToPassword="";
	/**
	 * Store and folder are either borrowed from IMAPListener or opened here; every close below
	 * checks IMAPListener's fields first, so a borrowed connection is left open.
	 */
	Store store;
	Session session;
	String camName;
	String retryCamName, fallbackCamName;
	/**
	 * Holds IMAP UIDs taken from folder.getUID, not sequence numbers, and is mirrored into the
	 * camera's "messagesSmtp" string set by persistPendingMessages.
	 */
	private ArrayList<Integer> pendingMessageNumbers;
	MailDownloadTask downloadTask;
	String sendingEmail="";
	IMAPFolder folder;
	Intent intentMain;
	boolean userCancelled,resultFlag,returnToCaller;
	/**
	 * Shared by all saves in one run and reset at the start of doInBackground, so each name clash
	 * gets a new numeric prefix.
	 */
	int duplicateCounter;
	/**
	 * Path or content URI string of the file most recently started; trimOldPhotos measures free
	 * space through it and onCancelled may delete it as an incomplete file. It is set to null
	 * before each message.
	 */
	private String lastSavedPath;
	private String errorMessage, imapServer,imapPort;
	/**
	 * Set in onPreExecute from the intent action "addcam"; it makes the task scan every message
	 * instead of only unseen ones.
	 */
	private boolean addCamMode=false,autoRotateEnabled;
	Thread runnableSendingPhotos;

/**
 * Runs on its own thread after each saved attachment. It first decides whether free space is low,
 * measured in decimal megabytes through lastSavedPath for a content tree and through the photo
 * directory otherwise. Then, if the camera has a keep limit or space is low, it deletes the single
 * oldest entry by lastModified, so each call frees at most one file.
 */
void trimOldPhotos(String camNamePar){
	boolean emptyMemFlag=false;
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	if(prefs.getString("photoDirConsole","").startsWith("content")){
		// fstatvfs reports free blocks and block size; for example, 20,000 available blocks of
		// 4096 bytes give 81.92 MB, under the 100 MB phone threshold, so the warning appears and
		// deletion is forced.
		try (android.os.ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(Uri.parse(lastSavedPath), "r")) {
			StructStatVfs stat = Os.fstatvfs(descriptor.getFileDescriptor());
			if(prefs.getString("storageConsole","internal").equals("private")||prefs.getString("storageConsole","internal").equals("internal")){
				if(stat.f_bavail*stat.f_bsize/1000f/1000f<100){
					emptyMemFlag=true;
				}
				if(emptyMemFlag){
					showLowStorageNotification("phone");
				}
			}else if(prefs.getString("storageConsole","internal").equals("sd")){
				// SD storage behind a content tree uses a lower 50 MB threshold.
				if(stat.f_bavail*stat.f_bsize/1000f/1000f<50){
					emptyMemFlag=true;
				}
				if(emptyMemFlag){
					showLowStorageNotification("sd");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}else{
		try{
			StatFs stat=new StatFs(prefs.getString("photoDirConsole",""));
			if(prefs.getString("storageConsole","internal").equals("private")||prefs.getString("storageConsole","internal").equals("internal")){
				// getAvailableBytes exists only from API 18; older releases multiply block size by
				// free blocks, cast to long first so the product cannot overflow an int.
				if(Build.VERSION.SDK_INT>=18){
					if((float)stat.getAvailableBytes()/1000f/1000f<100){
						emptyMemFlag=true;
					}
				}else{
					if((long)stat.getBlockSize()*(long)stat.getAvailableBlocks()/1000/1000<100){
						emptyMemFlag=true;
					}
				}
				if(emptyMemFlag){
					showLowStorageNotification("phone");
				}
			}else if(prefs.getString("storageConsole","internal").equals("sd")){
				// On the plain-path route the SD card threshold stays at 100 MB, the same as for
				// the phone.
				if(Build.VERSION.SDK_INT>=18){
					if((float)stat.getAvailableBytes()/1000f/1000f<100){
						emptyMemFlag=true;
					}
				}else{
					if((long)stat.getBlockSize()*(long)stat.getAvailableBlocks()/1000/1000<100){
						emptyMemFlag=true;
					}
				}
				if(emptyMemFlag){
					showLowStorageNotification("sd");
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	SharedPreferences prefsCam = getSharedPreferences(camNamePar, Context.MODE_PRIVATE);
	int keepFilesCount=prefsCam.getInt("keepFilesNumber",0);
	// A keepFilesNumber of 0 means no count limit, so unless space is low nothing is deleted.
	if(keepFilesCount>0||emptyMemFlag){
		if(prefs.getString("photoDirConsole","").startsWith("content")){
			DocumentFile documentP = DocumentFile.fromTreeUri(this, Uri.parse(prefs.getString("photoDirConsole","")))
					.findFile(camNamePar);
			DocumentFile[] documentFileList = documentP.listFiles();
			ArrayList<DocumentFile> documentLogFilesArray = null;
			if(documentFileList!=null){
				documentLogFilesArray=new ArrayList<>(Arrays.asList(documentFileList));
			}
			if(documentLogFilesArray!=null){
				// With a limit, deletion happens only when the folder holds more entries than
				// allowed; for example, a limit of 3 with 4 files removes one. Low space deletes
				// regardless of the count.
				if(emptyMemFlag||(documentLogFilesArray.size()>keepFilesCount)){
					long oldest=documentLogFilesArray.get(0).lastModified();
					int i=0;
					// A linear scan finds the smallest lastModified; on ties the first entry found
					// is kept as oldest.
					for(int q=0;q<documentLogFilesArray.size();q++){
						if(documentLogFilesArray.get(q).lastModified()<oldest){
							oldest=documentLogFilesArray.get(q).lastModified();
							i=q;
						}
					}
					// A directory found as the oldest entry is never deleted, only dropped from
					// the local list.
					if(documentLogFilesArray.get(i).isDirectory()||documentLogFilesArray.get(i).delete()){
						documentLogFilesArray.remove(i);
					}
					documentLogFilesArray.trimToSize();
				}
			}
		}else{
			File f=new File(prefs.getString("photoDirConsole","")+"/"+camNamePar);
			// mkdirs makes sure the camera folder exists before it is listed; if listFiles still
			// returns null, trimming is skipped.
			f.mkdirs();
			File[] listFile = f.listFiles();
			ArrayList<File> logFilesArray=null;
			if(listFile!=null){
				logFilesArray=new ArrayList<>(java.util.Arrays.asList(listFile));
			}
			if(logFilesArray!=null){
				if(emptyMemFlag||(logFilesArray.size()>keepFilesCount)){
					long oldest = logFilesArray.get(0).lastModified();
					int i=0;
					for(int q=0;q<logFilesArray.size();q++){
						if(logFilesArray.get(q).lastModified()<oldest){
							oldest = logFilesArray.get(q).lastModified();
							i=q;
						}
					}
					boolean res;
					if(logFilesArray.get(i).isDirectory()){
						res=true;
					}else{
						res = logFilesArray.get(i).delete();
					}
					if(res){
						logFilesArray.remove(i);
					}
					logFilesArray.trimToSize();
				}
			}
		}
	}
}

    /**
     * On Android 8.0 and later a notification needs its channel, so the low-importance channel is
     * created first, and creating it again with the same id does no harm. The fixed id 32 makes
     * repeated warnings replace one notification instead of stacking.
     */
    private void showLowStorageNotification(String storageType) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("lowMemChan", getString(R.string.lowmemnotifname), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "lowMemChan");
        notificationBuilder.setSmallIcon(R.drawable.voskl);
        if (storageType.equals("phone")) {
            notificationBuilder.setContentTitle(getString(R.string.lowstoragephone));
        } else {
            notificationBuilder.setContentTitle(getString(R.string.lowstoragesd));
        }
        notificationBuilder.setContentText(getString(R.string.replacingoldest));
        notificationBuilder.setAutoCancel(true);
        Notification notification = notificationBuilder.build();
        notificationManager.notify(32, notification);
    }
	
	/**
	 * Back closes the screen directly only after the task has finished; while it runs, the user
	 * must confirm the abort in showStopDialog.
	 */
	@Override
	public void onBackPressed(){
		if(downloadTask.getStatus()==AsyncTask.Status.FINISHED){
			finish();
		}else{
			showStopDialog();
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState){
        // Dims whatever lies behind this window; the attributes are set before the layout is
        // inflated.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.dimAmount = 0.25f;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        getWindow().setAttributes(params);
        super.onCreate(savedInstanceState);
		// The system auto-rotate setting is recorded so onDestroy can give orientation back to the
		// sensor after it is locked here.
		if(android.provider.Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0)==1){					
			autoRotateEnabled=true;
		}else{
			autoRotateEnabled=false;
		}
		if(android.os.Build.VERSION.SDK_INT==android.os.Build.VERSION_CODES.O){//orientation is not locked on Android 8.0
			
		}else{
        // Locks the current orientation so that turning the device does not recreate the activity
        // while the task is running.
        if(getResources().getConfiguration().orientation==android.content.res.Configuration.ORIENTATION_PORTRAIT){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
		}
        setContentView(R.layout.updatesmsandsmtp);
		intentMain=getIntent();
		camName=intentMain.getStringExtra("camname");
		// The receiving mailbox credentials are global rather than per camera; the password is
		// used only when no OAuth token is stored.
		smtpToMail=getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("smtpToMail","");
		smtpToPassword=getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("smtpToPassword","");
		pendingMessageNumbers=new ArrayList<>();
        downloadTask = new MailDownloadTask();
		// A freshly created task is never running, so this always starts it; the thread pool
		// executor lets it run beside other AsyncTasks instead of queuing behind them.
		if(downloadTask.getStatus()!=AsyncTask.Status.RUNNING){
			downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,camName);
		}
    }

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Merges any numbers not yet downloaded into the stored set, so a later run can pick them
		// up. A user abort has cleared the set and keeps it clear.
		if (!userCancelled) persistPendingMessages(false);
		// When a camera is being added and it also uses MMS, the next setup screen opens; in every
		// other case the orientation lock is released if auto-rotate was on.
		if(addCamMode&&getSharedPreferences(camName, Context.MODE_PRIVATE).getBoolean("mms",false)){
			Intent intent=new Intent(this, MmsPhotoActivity.class);
			intent.putExtra("camname",camName);
			intent.putExtra("newcam", true);
			startActivity(intent);
		}else{
			if(autoRotateEnabled){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			}
		}	
	}
	
	/**
	 * With appendMode true, the stored set is replaced by exactly the pending UIDs, or removed
	 * when none remain, since putting null removes the key; doInBackground calls this after each
	 * finished message. With false, the pending UIDs are merged into what is stored, and an empty
	 * list leaves storage untouched. For example, stored {5, 7} with pending [9] becomes {9} when
	 * replacing but {5, 7, 9} when merging.
	 */
	private void persistPendingMessages(boolean appendMode) {
		SharedPreferences.Editor ed=getSharedPreferences(camName, Context.MODE_PRIVATE).edit();
		if(pendingMessageNumbers != null) {
			if (!appendMode) {
				Set<String> set = getSharedPreferences(camName, Context.MODE_PRIVATE).getStringSet("messagesSmtp",null);
				if (pendingMessageNumbers.size() > 0) {
					if (set != null) {
						// The set returned by getStringSet must not be modified, so it is copied
						// before anything is added.
						set = new HashSet<>(set);
						for (int r = 0; r < pendingMessageNumbers.size(); r++) {
							set.add(String.valueOf(pendingMessageNumbers.get(r)));
						}
						ed.putStringSet("messagesSmtp", set).apply();
					} else {
						Set<String> numbers = new HashSet<>();
						for (int r = 0; r < pendingMessageNumbers.size(); r++) {
							numbers.add(String.valueOf(pendingMessageNumbers.get(r)));
						}
						ed.putStringSet("messagesSmtp", numbers).apply();
					}
				}
			} else {
				if (pendingMessageNumbers.size() == 0) {
					ed.putStringSet("messagesSmtp", null).apply();
				} else {
					Set<String> numbers = new HashSet<>();
					for (int r = 0; r < pendingMessageNumbers.size(); r++) {
						numbers.add(String.valueOf(pendingMessageNumbers.get(r)));
					}
					ed.putStringSet("messagesSmtp", numbers).apply();
				}
			}
		}
	}

	/**
	 * Asks before aborting a running download; only Yes stops the task.
	 */
	protected void showStopDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.Theme_AppCompat_Light_Dialog);
		builder.setMessage(R.string.smtpwarning);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					((TextView)findViewById(R.id.txtaddcam)).setText(R.string.interruptingwait);
					if(downloadTask.getStatus()==AsyncTask.Status.FINISHED){
						finish();
					}
					// userCancelled is set before cancel(true) so that onCancelled takes the quiet
					// branch and onDestroy skips saving UIDs; cancel(true) also interrupts the
					// worker thread.
					userCancelled=true;
					downloadTask.cancel(true);
					if(runnableSendingPhotos!=null){
						if(!runnableSendingPhotos.isInterrupted()){
							runnableSendingPhotos.interrupt();
						}
					}
					runnableSendingPhotos=null;
					// Clearing the stored UIDs means the aborted batch is not resumed from this
					// list, though messages still unseen on the server are found again by the next
					// unseen search.
					getSharedPreferences(camName, Context.MODE_PRIVATE).edit().putStringSet("messagesSmtp",null).apply();
					// Closing the folder and store is network I/O, which Android forbids on the
					// main thread. It also unblocks a background read that is in progress. Only
					// the ones opened here are closed; the listener's stay open.
					new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									if (IMAPListener.inbox == null) folder.forceClose();
									if (IMAPListener.store == null) store.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
				}
			});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Declining leaves the task running untouched.
					userCancelled=false;
				}
			});
		builder.show();	
	}
	
	
	 /**
	  * Runs the whole fetch off the main thread. onPreExecute resets the flags and sets the mode;
	  * doInBackground connects, gathers UIDs and downloads them one at a time; then onPostExecute
	  * or onCancelled ends the activity. Every background failure is signalled by cancelling the
	  * task, often with one of the flags set, and onCancelled reads those flags to choose its
	  * message.
	  */
	 public class MailDownloadTask extends AsyncTask<String, Integer, Void> {
		 
		 SharedPreferences prefs;
		 /**
		  * Set in doInBackground just before cancelling; onCancelled checks authError first, then
		  * noConnection, then connectError.
		  */
		 boolean noConnection,authError,connectError;
		 /**
		  * Counts attachments saved by this task across all messages; it drives the progress text,
		  * the final toast and the keep-limit stop in doInBackground.
		  */
		 int downloadCount=0;
		 
		 public class MailSummary implements Serializable {
             public MailSummary(int messageNumberParam,
                         String subject,
                         String from,
                         String to,
                         String date,
                         String folderNameParam,
                         boolean read,
                         ArrayList<String> savedNames) {
             }
			 
			 public void copyAttachments(ArrayList<String> savedNames) {
                 ArrayList<String> new_array=new ArrayList<String>(savedNames);
             }
         }
		
		/**
		 * Walks the array from last to first and returns what it has so far if the task is
		 * cancelled. Only multipart messages are opened, and within them only named parts with an
		 * attachment disposition are saved. Each goes to a document tree or a plain folder
		 * depending on whether photoDirConsole is a content URI. savedFileNames is cleared for
		 * every message, so it lists only that message's files.
		 */
		private LinkedList<MailSummary> downloadMessages(Message[] messages,ArrayList<String> savedFileNames) throws IOException, MessagingException {
            LinkedList<MailSummary> mailSummaries = new LinkedList<MailSummary>();
            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            for (int m = messages.length - 1; m >= 0; m--) {
		         if(downloadTask.isCancelled()){
					 return mailSummaries;
				 }
				 savedFileNames.clear();
                 if (messages[m].isMimeType("multipart/*")) {
                     Multipart mp = (Multipart) messages[m].getContent();
                     MailSummary mailSummary=new MailSummary(messages[m].getMessageNumber(),
														messages[m].getSubject(),
														messages[m].getFrom()[0].toString(),
														null,
														String.valueOf(messages[m].getSentDate().getTime()/1000),
														null,
														false,
														null);
					 for (int k = 0; k < mp.getCount(); k++) {
                         Part part = mp.getBodyPart(k);
                         // Unnamed plain-text parts are the mail body and are skipped.
                         if ((part.getFileName() == null || part.getFileName() == "") && part.isMimeType("text/plain")) {
                         } else {
                             // Named parts are saved only when their disposition is "attachment",
                             // in any letter case, so inline parts stay behind.
                             if ((part.getFileName() != null && !part.getFileName().equals(""))
                                     && part.getDisposition()!=null
                                     && "attachment".equalsIgnoreCase(part.getDisposition())) {
								 if(prefs.getString("photoDirConsole","").startsWith("content")){
									 // The file name is MIME-decoded first, so an encoded-word
									 // header yields the readable name.
									 savedFileNames.add(saveAttachmentToDocument(MimeUtility.decodeText(part.getFileName()),part.getInputStream()));
								 }else{
									 savedFileNames.add(saveAttachmentToFile(MimeUtility.decodeText(part.getFileName()),part.getInputStream()));
								 }
								 downloadCount++;
                                 publishProgress(downloadCount);
								 // Trimming gets a new thread per attachment so that listing and
								 // deleting files does not hold up the download.
								 new Thread(new Runnable() {
										 @Override
										 public void run() {
											 trimOldPhotos(camName);
										 }
									 }).start();
                             }
                         }
                     }
					 mailSummary.copyAttachments(savedFileNames);
					 mailSummaries.add(mailSummary);
                 }
             }
             return mailSummaries;
         }
		 
         /**
          * Any early return after cancel leads to onCancelled instead of onPostExecute; the camera
          * comes from the camName field, not from params.
          */
         @Override
         protected Void doInBackground(String... params) {
			 if(downloadTask.isCancelled()){
				 return null;
			 }
			 duplicateCounter=0;
			 ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			 boolean wifi = true, mobile = true;
			 // A network counts as missing unless it reports CONNECTED, so both flags start true
			 // and are cleared; the task gives up with noConnection only when mobile and Wi-Fi are
			 // both down.
			 if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED)
				 mobile = false;
			 if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED)
				 wifi = false;
			 if (mobile & wifi) {
				 noConnection = true;
				 downloadTask.cancel(true);
				 return null;
			 }
			 savedMails = new LinkedList<MailSummary>();
			 savedFileNames = new ArrayList<>();
			 sendingEmail = getSharedPreferences(camName, Context.MODE_PRIVATE).getString("sendingemail", "");
			 imapServer=getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("imapServer", "");
			 imapPort=getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("imapPort","993");
			 // An open store from IMAPListener is reused; otherwise one is opened here, with OAuth
			 // when a token is stored and with the password otherwise.
			 Store storeLocal = IMAPListener.store;
			 if (storeLocal != null) {
				 store = storeLocal;
			 } else {
				 String accessToken;
				 accessToken = getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("gmailtoken", "");
				 if (!accessToken.equals("")) {
					 if(imapServer == null || imapServer.equals("")) {
						 imapServer = "imap." + smtpToMail.substring(smtpToMail.indexOf("@") + 1);
					 }
					 try {
						 store = IMAPListener.connectStore(imapServer,
								 Integer.parseInt(imapPort),
								 smtpToMail,
								 accessToken,false);
					 } catch (Exception e) {
						 e.printStackTrace();
						 errorMessage = e.getMessage();
						 authError = true;
						 downloadTask.cancel(true);
						 return null;
					 }
				 } else {
					 Properties p = new Properties();
					 p.setProperty("mail.store.protocol", "imaps");
					 // Setting partialfetch to false makes JavaMail fetch each body part whole
					 // rather than in chunks.
					 p.setProperty("mail.imaps.partialfetch", "false");
					 session = Session.getInstance(p, null);
					 store = null;
					 try {
						 store = session.getStore("imaps");
					 } catch (NoSuchProviderException e) {
						 e.printStackTrace();
						 connectError = true;
						 downloadTask.cancel(true);
					 }
					 try {
						 store.connect(imapServer, Integer.parseInt(imapPort), smtpToMail, smtpToPassword);
					 } catch (Exception e) {
						 e.printStackTrace();
						 authError = true;
						 downloadTask.cancel(true);
						 return null;
					 }
				 }
			 }
			 // The listener's open inbox is reused in the same way as its store.
			 IMAPFolder listenerInbox = IMAPListener.inbox;
			 if (listenerInbox != null) {
				 folder = listenerInbox;
			 } else {
				 try {
					 folder = (IMAPFolder) store.getFolder("Inbox");
					 // READ_WRITE is needed because every downloaded message is flagged SEEN.
					 folder.open(Folder.READ_WRITE);
				 } catch (Exception e) {
					 downloadTask.cancel(true);
					 return null;
				 }
			 }
			 Message[] messages;
			 if (folder.isOpen()) {
				 try {
					 // Adding a camera scans the whole inbox; a normal run takes only unseen mail
					 // plus the UIDs that an earlier run left in "messagesSmtp".
					 if (addCamMode) {
						 messages = folder.getMessages();
					 } else {
						 Set<String> set = getSharedPreferences(camName, Context.MODE_PRIVATE).getStringSet("messagesSmtp", null);
						 // Stored strings are parsed back to ints and skipped if already in the
						 // list.
						 if (set != null && set.toArray().length > 0) {
							 for (int k = 0; k < set.toArray().length; k++) {
								 int val = Integer.valueOf(set.toArray()[k].toString());
								 if (!pendingMessageNumbers.contains(val)) {
									 pendingMessageNumbers.add(val);
								 }
							 }
						 }
						 SearchTerm searchTerm = new FlagTerm(new Flags(Flags.Flag.SEEN), false);
						 messages = folder.search(searchTerm);
					 }
				 } catch (Exception e) {
					 e.printStackTrace();
					 downloadTask.cancel(true);
					 return null;
				 }
			 } else {
				 connectError = true;
				 // A folder that is not open counts as a connection error.
				 downloadTask.cancel(false);
				 return null;
			 }
			 try {
				 FetchProfile fp = new FetchProfile();
				 fp.add(FetchProfile.Item.ENVELOPE);
				 fp.add(FetchProfile.Item.FLAGS);
				 fp.add(FetchProfile.Item.CONTENT_INFO);
				 fp.add(UIDFolder.FetchProfileItem.UID);
				 fp.add("X-mailer");
				 // Envelope, flags, content info and UIDs are prefetched for the whole batch, so the
				 // per-message reads below need no round trip each.
				 folder.fetch(messages, fp);
				 for (int k = 0; k < messages.length; k++) {
					 String sender = messages[k].getFrom()[0].toString();
					 try {
						 sender = sender.substring(sender.indexOf("<") + 1, sender.indexOf(">"));
					 } catch (Exception e) {}
					 int uid = (int) folder.getUID(messages[k]);
					 boolean isNew = !pendingMessageNumbers.contains(uid);
					 // An empty sendingemail accepts mail from any sender; otherwise only the
					 // camera's address counts, and UIDs that are already pending are not added
					 // twice.
					 boolean fromCamera = (sendingEmail.equals("") || sendingEmail.equals(sender));
					 if (isNew & fromCamera) {
						 pendingMessageNumbers.add(uid);
					 }
				 }
				 // Progress 0 switches the status text to the download counter before any file
				 // arrives.
				 publishProgress(0);
				 SharedPreferences prefsCam = getSharedPreferences(camName, Context.MODE_PRIVATE);
				 int keepFilesCount = prefsCam.getInt("keepFilesNumber", 0);
				 downloadedCount = 0;
				 Message[] oneMessage;
				 // The list is reversed so that the UIDs appended last are downloaded first.
				 Collections.reverse(pendingMessageNumbers);
				 for (Iterator<Integer> it = pendingMessageNumbers.iterator();it.hasNext();) {
					 if (downloadTask.isCancelled()) {
						 return null;
					 }
					 oneMessage = new Message[1];
					 int uid=it.next();
					 oneMessage[0] = folder.getMessageByUID(uid);
					 savedFileNames = new ArrayList<>();
					 lastSavedPath = null;
					 try {
						 // A message is flagged SEEN only after all its attachments are saved; if
						 // saving throws, the task is cancelled and the message stays unseen and
						 // pending.
						 savedMails = downloadMessages(oneMessage,savedFileNames);
						 folder.setFlags(oneMessage, (new Flags(Flags.Flag.SEEN)), true);
						 downloadedCount++;
					 } catch (Exception e) {
						 e.printStackTrace();
						 downloadTask.cancel(true);
					 }
					 int savedCount = savedMails.size();
					 if (downloadTask.isCancelled()) {
					 } else {
						 // Only a completed message leaves the list, and the stored set is
						 // rewritten to the remaining UIDs at once, so if the process is killed
						 // the next run resumes after it.
						 it.remove();
						 persistPendingMessages(true);
					 }
					 // With keepFilesNumber 5, for example, the loop stops after the message that
					 // brings the attachment count to 5 or more, and the leftover UIDs are dropped
					 // from both memory and storage.
					 if (keepFilesCount != 0 && downloadCount >= keepFilesCount) {
						 getSharedPreferences(camName, Context.MODE_PRIVATE).edit().putStringSet("messagesSmtp", null).apply();
						 pendingMessageNumbers.clear();
						 break;
					 }
				 }
				 // The connection is closed only when it was opened here; the listener's store and
				 // inbox stay open.
				 if(IMAPListener.inbox==null){
					 folder.close(false);
				 }
				 if(IMAPListener.store==null){
					 store.close();
				 }
			 } catch (Exception e) {
				 e.printStackTrace();
				 downloadTask.cancel(true);
			 }
			 if (downloadTask.isCancelled()) {
				 return null;
			 }
			 return null;
         }
		 
		 /**
		  * Runs instead of onPostExecute whenever the task was cancelled, whether by the user or
		  * by a failure in doInBackground. A user abort closes quietly with RESULT_CANCELED. Other
		  * failures show a warning dialog chosen by the flags, except authentication failures,
		  * which show no dialog and open the login screen.
		  */
		 @Override
		 protected void onCancelled(Void result) {
			 super.onCancelled();
			 // Records whether this activity was started for a result.
			 if (getCallingActivity() == null) {
				 returnToCaller = false;
			 } else {
				 returnToCaller = true;
			 }
			 if (userCancelled) {
				 // When a camera is being added, the aborted UID list is also removed from
				 // storage.
				 if(addCamMode){
				     pendingMessageNumbers.clear();
				     persistPendingMessages(true);
				 }
				 try {
					 if (IMAPListener.inbox == null) {
						 folder.close(false);
					 }
					 if (IMAPListener.store == null) {
						 store.close();
					 }
				 } catch (Exception e) {
					 e.printStackTrace();
				 }
				 setResult(Activity.RESULT_CANCELED);
				 finish();
			 } else {
				 AlertDialog.Builder builder;
				 builder = new AlertDialog.Builder(updatedbWithSmtp.this, R.style.Theme_AppCompat_Light_Dialog);
				 builder.setTitle(R.string.warningtitle);
				 if (authError) {
				 } else {
					 // OK ends the screen after connectivity problems; after other failures it
					 // starts a new task, which again reads camName from the field.
					 builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							 public void onClick(DialogInterface dialog, int id) {
								 try {
									 if (IMAPListener.inbox == null) {
										 folder.close(false);
									 }
									 if (IMAPListener.store == null) {
										 store.close();
									 }
								 } catch (Exception e) {
									 e.printStackTrace();
								 }
								 if (noConnection | connectError) {
									 outerActivity().finish();
								 } else {
									 outerActivity().downloadTask = null;
									 outerActivity().downloadTask = new MailDownloadTask();
									 outerActivity().downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{outerActivity().retryCamName, outerActivity().fallbackCamName});
								 }
							 }
						 });
				 }
				 if (authError) {
				 } else {
					 // From API 17 a dismiss listener closes the connection and finishes; older
					 // releases only finish when the dialog is cancelled.
					 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
						 builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
								 @Override
								 public void onDismiss(DialogInterface dialog) {
									 try {
										 if (IMAPListener.inbox == null) {
											 folder.close(false);
										 }
										 if (IMAPListener.store == null) {
											 store.close();
										 }
									 } catch (Exception e) {
										 e.printStackTrace();
									 }
									 finish();
								 }
							 });
					 } else {
						 builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								 @Override
								 public void onCancel(DialogInterface dialog) {
									 finish();
								 }
							 });
					 }
					 if (noConnection) {
						 builder.setMessage(R.string.noconnection);
					 } else if (connectError) {
						 builder.setMessage(R.string.cantconnect);
					 } else {
						 // After other failures the last file written may be incomplete, so it is
						 // deleted; a null path throws inside the try and is only logged.
						 builder.setMessage(R.string.emailAgain);
						 try {
							 if (prefs.getString("photoDirConsole", "").startsWith("content")) {
								 DocumentFile smsOrSmtpFile = DocumentFile.fromSingleUri(updatedbWithSmtp.this, Uri.parse(lastSavedPath));
								 smsOrSmtpFile.delete();
							 } else {
								 new File(lastSavedPath.substring(0, lastSavedPath.lastIndexOf("/")) + File.separator, lastSavedPath.substring(lastSavedPath.lastIndexOf("/") + 1)).delete();
							 }
						 } catch (Exception e) {
							 e.printStackTrace();
						 }
					 }
					 try {
						 builder.show();
					 } catch (Exception e) {
						 e.printStackTrace();
					 }
				 }
				 if (authError) {
					 // Authentication failures send the user to re-enter the receiving mailbox
					 // login.
					 Intent intent = new Intent(updatedbWithSmtp.this, EmailLogin.class).putExtra("action", "recemailauth");
					 startActivity(intent);
				 }
			 }
		 }
		 
		 /**
		  * Lets anonymous listeners, where this refers to the listener, reach the enclosing
		  * activity.
		  */
		 final updatedbWithSmtp outerActivity(){
			 return updatedbWithSmtp.this;
		 }
		 
		 /**
		  * The result is OK when at least one message completed, while the toast counts
		  * attachments; for example, 2 messages with 3 photos each show 6.
		  */
		 @Override
		 protected void onPostExecute(Void result) {
			 super.onPostExecute(result);
			 if (downloadedCount > 0) {
				 setResult(RESULT_OK, getIntent());
			 } else {
				 setResult(RESULT_CANCELED, getIntent());
			 }
			 Toast.makeText(updatedbWithSmtp.this, downloadCount + " " + getString(R.string.foundsmtp), Toast.LENGTH_SHORT).show();
			 finish();
		 }
		 
		 /**
		  * Shows the number of attachments saved so far, or 0 once UID gathering is done.
		  */
		 @Override
         protected void onProgressUpdate(Integer... result) {
			 super.onProgressUpdate(result);
			 try {
				 ((TextView) findViewById(R.id.txtaddcam)).setText(getString(R.string.downloadSMTP2,result[0]));
			 } catch (Exception e) {
				 e.printStackTrace();
			 }
         }
		 
		 public String saveAttachmentToFile(String savedFileNamePar,InputStream inputStream) throws IOException {
			 // Only the last path segment of the name is kept; for example, "../x.jpg" becomes
			 // "x.jpg".
			 savedFileNamePar = new File(savedFileNamePar).getName();
			 File filenew = new File(prefs.getString("photoDirConsole", "") + "/" + camName);
             filenew.mkdirs();
             File[] listFile = filenew.listFiles();
             if(listFile!=null){
                 // On a clash the shared counter is raised and put in front of the name, and the
                 // scan restarts from the first file (l = -1 becomes 0 after the increment). For
                 // example, with the counter at 0 and "a.jpg" present, the name becomes "1a.jpg",
                 // and if that exists too, "21a.jpg".
                 for(int l=0;l<listFile.length;l++){
                     if(listFile[l].getName().equals(savedFileNamePar)){
						 duplicateCounter++;
                         savedFileNamePar=duplicateCounter+savedFileNamePar;
                         l=-1;
                     }
                 }
             }
			 lastSavedPath=filenew+"/"+savedFileNamePar;
             FileOutputStream output;
             try {
                 File file = new File(filenew, savedFileNamePar);
                 // The canonical check rejects any name that would resolve outside the camera
                 // folder.
                 if (!filenew.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
                     throw new IOException("Invalid file name: " + savedFileNamePar);
                 }
                 output = new FileOutputStream(file);
                 BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(output);
                 final BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                 // Copies byte by byte through buffers and stops early when the task is cancelled,
                 // which leaves a partial file.
                 while (!downloadTask.isCancelled()) {
                     int c = bufferedInputStream.read();
                     if (c == -1) {
                         break;
                     }
                     bufferedOutputStream.write(c);
                 }
                 bufferedOutputStream.flush();
                 bufferedOutputStream.close();
                 bufferedInputStream.close();
             } catch (Exception e) {
				 e.printStackTrace();
				 new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(updatedbWithSmtp.this,"File saving failed",Toast.LENGTH_SHORT).show();
					}
				});
				 // The message then fails and stays unseen, so a retry downloads it again.
				 throw e;
             }
             return filenew+"/"+savedFileNamePar;
        }
		 
		 /**
		  * Finds the camera's subfolder in the document tree, creating it if missing, then creates
		  * the file with a wildcard MIME type and the last segment of the name. Unlike the
		  * plain-file route, no duplicate renaming is done here. Copying, cancellation and failure
		  * handling match saveAttachmentToFile, and the returned content URI string is also kept
		  * in lastSavedPath.
		  */
		 String saveAttachmentToDocument(String filename, InputStream inputStream) throws IOException {
			 DocumentFile parentDir=DocumentFile.fromTreeUri(updatedbWithSmtp.this, Uri.parse(prefs.getString("photoDirConsole", ""))).findFile(camName);
			 if(parentDir==null){
				 parentDir=DocumentFile.fromTreeUri(updatedbWithSmtp.this, Uri.parse(prefs.getString("photoDirConsole", ""))).createDirectory(camName);
			 }
			 DocumentFile downloadedMessageFile = parentDir.createFile("*/*", new File(filename).getName());
			 lastSavedPath=downloadedMessageFile.getUri().toString();
			 try {
				 OutputStream messageStream =  getContentResolver().openOutputStream(downloadedMessageFile.getUri());
				 BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(messageStream);
				 final BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
				 while (!downloadTask.isCancelled()) {
					 int c = bufferedInputStream.read();
					 if (c == -1) {
						 break;
					 }
					 bufferedOutputStream.write(c);
				 }
				 bufferedOutputStream.flush();
				 bufferedOutputStream.close();
				 bufferedInputStream.close();
				 messageStream.close();
			 } catch (Exception e) {
				 e.printStackTrace();
				 new Handler(Looper.getMainLooper()).post(new Runnable() {
						 @Override
						 public void run() {
							 Toast.makeText(updatedbWithSmtp.this,"File saving failed",Toast.LENGTH_SHORT).show();
						 }
					 });
				 throw e;
			 }
			 return lastSavedPath;
		 }
		 
		 /**
		  * Runs on the main thread before the background work, so every run, retries included,
		  * starts with cleared flags and reads the mode from the intent.
		  */
		 @Override
		 protected void onPreExecute() {
			 super.onPreExecute();
			 userCancelled=false;
			 noConnection=authError=connectError=false;
			 resultFlag=false;
			 prefs = PreferenceManager.getDefaultSharedPreferences(updatedbWithSmtp.this);
			 if(getIntent().getStringExtra("action")!=null&&getIntent().getStringExtra("action").equals("addcam")){
				 addCamMode=true;
			 }
			 if(addCamMode){
				 ((TextView)findViewById(R.id.txtaddcam)).setText(getString(R.string.searchingall));
			 }else{
                 ((TextView)findViewById(R.id.txtaddcam)).setText(getString(R.string.downloadnewsmtp));
			 }
		 }
		 
	 }//downloadTask
	 
}//end activity
