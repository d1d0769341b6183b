/*
 * Runs the console screen. It lists cameras from a "camNames" preference string, in which each
 * name is followed by ";", and shows a thumbnail of each camera's latest file. From each row it
 * opens the gallery, live view, remote control and camera settings. A chain of dialogs (name, USB,
 * receiving email, cloud login, memory cleaning, SMS/MMS) fills shared fields, and saveCamera
 * writes them into a SharedPreferences file named after the camera. The photo folder in
 * "photoDirConsole" is either a file path or a document-tree URI, and the list, gallery, shortcut
 * and save paths branch on whether it starts with "content". Photo and video commands go through
 * the Firebase database when a camera has cloud credentials and otherwise go by SMS;
 * queryPurchases finishes a command that first needed a sign-in and also receives remote-config
 * results.
 */
package com.dorroto.phototrap;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Outline;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Implements PurchaseQueryListener so that FirebaseManager instances created here can report
 * remote-config and sign-in results back through queryPurchases.
 */
public class Console extends AppCompatActivity implements PurchaseQueryListener {

	/**
	 * Preferences file of the camera being saved, opened by name in saveCamera; every per-camera
	 * key lives in a file like this.
	 */
	private SharedPreferences cameraPrefs;
	private ImageView avatarView;
	/**
	 * Shown when no camera names are stored, hidden as soon as the list has at least one name.
	 */
	TextView emptyLabel;
	/**
	 * Kept as a field because the update-info success listener calls it after checkPlayUpdate has
	 * returned.
	 */
	private AppUpdateManager appUpdateManager;
	/**
	 * Created in onCreate; fetches remote config and signs in when a command needs the cloud, with
	 * onResume re-registering this activity as its listener.
	 */
	private FirebaseManager cloudSession;
	/**
	 * Separate manager for the wizard's cloud login, so its sign-in result reaches queryPurchases
	 * while cloudAuthPending is false.
	 */
	private FirebaseManager cloudListener;

	//new camera things
	private String camName = "";
	/**
	 * Wizard labels are looked up again by each step's dialog, since each step inflates its own
	 * copy of the layout.
	 */
	private TextView memoryLabel;
	private TextView emailLabel;
	private TextView cloudLabel;
	/**
	 * Switches of the current step; other dialogs reset them with setChecked(false), which also
	 * runs their listeners.
	 */
	private SwitchCompat memorySwitch;
	private SwitchCompat emailSwitch;
	private SwitchCompat cloudSwitch;
	/**
	 * Values collected by the add-camera wizard, kept between steps and read only by saveCamera
	 * and the dialogs' labels.
	 */
	private String cloudLogin;
	private String smtpToMail;
	private String smtpToPassword;
	/**
	 * IMAP host and port for the receiving mailbox, loaded from and saved to the "receivingEmail"
	 * preferences.
	 */
	private String imapServer;
	private String imapPort;
	/**
	 * "on" or "off" from the auto-authentication checkbox of the cloud login dialog.
	 */
	private String autoAuth;
	private String cloudPassword;
	private String sendingEmail;
	/**
	 * Empty until the user touches the cloud switch, then "on" or "off"; saveCamera stores true
	 * only for "on".
	 */
	private String cloudState = "";
	/**
	 * Tells the manual mailbox dialog's dismiss listener whether the dialog closed by a confirm or
	 * by a cancel.
	 */
	private boolean smtpConfirmed;
	/**
	 * Stored per camera as "push"; saveCamera also stores the opposite value as "smtprefresh".
	 */
	private String pushMode = "enabled";
	/**
	 * Empty until the memory step, then "0" for off or one of the picker strings; saveCamera
	 * parses it as an int.
	 */
	private String keepFilesNumber = "";
	private boolean usbCamera;

	/**
	 * Step dialogs kept in fields so nested listeners and later steps can dismiss the ones still
	 * open.
	 */
	private Dialog storageDialog;
	private Dialog memoryPickerDialog;
	private Dialog memoryDialog;
	private Dialog emailDialog;
	private Dialog cloudDialog;
	private Dialog newNameDialog;
	private Dialog smsDialog;
	private Dialog usbDialog;

	/**
	 * Last file folder created for file-based storage; it plays no part in the list, which reads
	 * "photoDirConsole" each time.
	 */
	private File photoDirFile;
	/**
	 * Tree handle set when a folder is picked or when prepareStorageDirectory opens a stored tree.
	 */
	private androidx.documentfile.provider.DocumentFile documentDir;
	private String externalStorageRoot;
	private String storageRoot;
	/**
	 * Set as a side effect of getExternalStoragePath; callers read it right after that call, or
	 * later as the value left by the last call.
	 */
	boolean sdCardAvailable;
	/**
	 * Free space in bytes for the storage dialog labels; zero when StatFs fails.
	 */
	private long internalFreeBytes;
	private long sdFreeBytes;

	SharedPreferences prefs;
	/**
	 * Names from getCameraNames; null when none are stored, which onPrepareOptionsMenu and
	 * onActivityResult check.
	 */
	Set<String> cameraNameSet;
	/**
	 * Parallel lists: thumbnails.get(i) is the thumbnail path for cameraNames.get(i), or "dummy"
	 * when that camera has no files.
	 */
	ArrayList<String> cameraNames;
	private ArrayList<String> thumbnails;
	ListView cameraListView;
	MediaListAdapter thumbnailAdapter;
	/**
	 * Created on the first Google sign-in and reused for later ones.
	 */
	GDriveHelper emailSignInHelper;
	/**
	 * Shared slot for short-lived dialogs; each new one replaces the reference, and onDestroy
	 * dismisses whatever it still holds.
	 */
	private Dialog dialog;
	/**
	 * Set by requestPhotoVideo for the chosen camera and read by queryPurchases when a cloud
	 * sign-in fails.
	 */
	private boolean hasPhone;
	private String phoneNumber = "";
	private boolean mmsEnabled;
	private boolean smsEnabled;
	private boolean smtpEnabled;
	/**
	 * Copy of "photoDirConsole" taken in onCreate and passed to camera screens; storage changes
	 * later in this session do not update it.
	 */
	String consoleDir;
	/**
	 * Command text such as "$*Take*photo*0*1*0", built in requestPhotoVideo and sent directly,
	 * after a sign-in, or by SMS.
	 */
	private String pendingRequest;
	/**
	 * True from a sign-in started for a command until queryPurchases gets the result; false means
	 * a sign-in result belongs to the wizard.
	 */
	private boolean cloudAuthPending;
	/**
	 * The camera that pendingRequest is for.
	 */
	private String pendingCamera;


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_console, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Runs each time the menu is prepared, so the add item and the storage title follow the
	 * current camera count and settings.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu item appears only with more than two cameras; refreshCameraList hides the round
		// avatar button in exactly that case, so one add entry point is shown.
		if (cameraNameSet != null && cameraNameSet.size() > 2) {
			menu.findItem(R.id.addcam).setVisible(true);
		} else {
			menu.findItem(R.id.addcam).setVisible(false);
		}
		// The title names where photos go; "internal" covers a picked folder on device storage, so
		// a tree on a removable volume still reads as SD. Unknown values keep the resource title.
		switch (prefs.getString("storageConsole", "private")) {
			case "private":
				menu.findItem(R.id.storage).setTitle(R.string.storageprivate);
				break;
			case "internal":
				// isRemovableVolume needs API 24 to list volumes, so below that it returns false
				// and the title falls through to device or phone.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isRemovableVolume(prefs.getString("photoDirConsole", ""))) {
					menu.findItem(R.id.storage).setTitle(R.string.storagesd);
				} else if (isTelevision()) {
					menu.findItem(R.id.storage).setTitle(R.string.storagedevice);
				} else {
					menu.findItem(R.id.storage).setTitle(R.string.storagephone);
				}
				break;
			case "sd":
				menu.findItem(R.id.storage).setTitle(R.string.storagesd);
				break;
			case "drive":
				menu.findItem(R.id.storage).setTitle("Main storage: Google Drive");
				break;
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.storage:
				showStorageChooser();
				break;
			case R.id.help:
				startActivity(new Intent(this, HelpDialog.class));
				break;
			case R.id.addcam:
				showNewCameraNameDialog();
				break;
			// Leaving console mode: the "console" flag is cleared, the IMAP listener is told to
			// stop idling, and any cloud session is signed out before the static FirebaseManager
			// fields are nulled and MainActivity starts.
			case R.id.toggle:
				prefs.edit().putBoolean("console", false).apply();
				// The stop action goes only to a running service, so leaving console mode does not
				// start the listener.
				if (isServiceRunning(IMAPListener.class)) {
					startService(new Intent(Console.this, IMAPListener.class).putExtra("action", "stopidle"));
				}
				if (FirebaseManager.usersRef != null) {
					new FirebaseManager(this).signOut();
				}
				FirebaseManager.usersRef = null;
				FirebaseManager.connectedRef = null;
				FirebaseManager.auth = null;
				FirebaseManager.userId = null;

				startActivity(new Intent(this, MainActivity.class));
				finish();

				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-registering on every resume makes remote-config and sign-in results from cloudSession
		// reach this instance.
		cloudSession.setListener(this);

		// start the IMAP listener when a receiving mailbox is configured
		if (!isServiceRunning(IMAPListener.class) & (!getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("smtpToMail", "").equals("") &&
				(!getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("smtpToPassword", "").equals("") ||
						!getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("gmailtoken", "").equals(""))
				&& getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("push", "enabled").equals("enabled"))) {
			// The IMAP listener starts only when it is not running, an address is saved, a
			// password or an OAuth token exists, and push is "enabled". The single & still
			// evaluates both sides.
			try {
				startService(new Intent(this, IMAPListener.class).putExtra("action", "startidle"));
			} catch (Exception e) {
				e.printStackTrace();
				// If the plain start throws, Android O and later retry as a foreground service;
				// older versions only log the error.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					ContextCompat.startForegroundService(this,
							new Intent(this, IMAPListener.class).putExtra("action", "startidle"));
				}
			}
		}

		// A saved document tree that no longer exists leaves the list without a folder, so the
		// names are cleared and the storage chooser opens. Short-circuit evaluation keeps file
		// paths and pre-Lollipop devices away from the DocumentFile call.
		if (!prefs.getString("photoDirConsole", "").startsWith("content") || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
				androidx.documentfile.provider.DocumentFile.fromTreeUri(this, Uri.parse(prefs.getString("photoDirConsole", ""))).exists()) {

			refreshCameraList();
		} else {
			// Storing null makes getCameraNames return null, so the list shows as empty until
			// cameras are added again.
			saveCameraNames(null);
			showStorageChooser();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Moves names from the older string-set key "cameraNames" into the "camNames" string, only
		// while "camNames" is still empty, so it happens once.
		if (prefs.getString("camNames", "").equals("") && prefs.getStringSet("cameraNames", null) != null) {
			saveCameraNames(prefs.getStringSet("cameraNames", null));
		}

		// update app shortcuts
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			// Dynamic shortcuts are rebuilt on every create: all are removed, then one is added
			// per stored name, so shortcuts of cameras no longer listed drop out.
			ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
			shortcutManager.removeAllDynamicShortcuts();
			if (!prefs.getString("camNames", "").equals("")) {
				// Example: "Front;Back;" splits into "Front" and "Back"; String.split drops the
				// trailing empty piece.
				String[] array = prefs.getString("camNames", "").split(";");
				for (String string : array) {
					updateShortcut(true, string);
				}
			}
		}
		
		// No sign-in is waiting for a command when the screen is created.
		cloudAuthPending = false;
		setContentView(R.layout.activity_console);

		getSupportActionBar().setTitle(R.string.consoletitle);

		// fetchRemoteConfig reports through queryPurchases with key "remoteConfigIsFetched", which
		// stores the feature flags and starts an update check.
		cloudSession = new FirebaseManager(this);
		cloudSession.fetchRemoteConfig();

		// Only file-based storage is worked out again here; a picked tree is kept.
		// setupDefaultPhotoDir also sets sdCardAvailable, which the pre-KitKat check reads next.
		if (!prefs.getString("photoDirConsole", "").startsWith("content")) {
			setupDefaultPhotoDir();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && !sdCardAvailable) {
				prefs.edit().putString("storageConsole", "internal").apply();
			}
		}
		// Read after the default folder may have changed, so camera screens get the folder in
		// effect for this session.
		consoleDir = prefs.getString("photoDirConsole", "");

		
		emptyLabel = findViewById(R.id.textView23);
		avatarView = findViewById(R.id.imageView2);

		// The outline classes exist from API 21; on older devices the NoClassDefFoundError is
		// caught and the avatar is left unclipped.
		try {
			avatarView.setOutlineProvider(new ViewOutlineProvider() {
				@Override
				public void getOutline(View view, Outline outline) {
					// The oval covers the whole view bounds, which rounds the avatar image.
					outline.setOval(0, 0, view.getWidth(), view.getHeight());
				}
			});
			avatarView.setClipToOutline(true);
		} catch (NoClassDefFoundError el) {
			el.printStackTrace();
		}

		// Tapping the avatar starts the add-camera wizard, as the menu item does when there are
		// more than two cameras.
		avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				showNewCameraNameDialog();
			}
		});

		// The hint shows on every create until the box is ticked and Ok pressed; closing it any
		// other way leaves the flag set.
		if (prefs.getBoolean("showConsoleHint", true)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogRoundedCornersWithTitle);
			builder.setTitle(R.string.info);
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View hintView = inflater.inflate(R.layout.consolehint, null);
			builder.setView(hintView);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (((CheckBox) hintView.findViewById(R.id.checkBox5)).isChecked()) {
						prefs.edit().putBoolean("showConsoleHint", false).apply();
					}
				}
			});
			builder.show();
		}
	}

	/**
	 * Adds or removes a launcher shortcut for one camera, with the camera name as both id and
	 * label. With a document tree only the name is passed to the gallery; with a file path the
	 * camera folder is added as "path". Adding an id that already exists updates that shortcut.
	 * Failures, such as going over the shortcut limit, are logged and ignored.
	 */
	@TargetApi(25)
	public void updateShortcut(boolean enable, String camname) {

		ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
		if (enable) {
			Intent intent = new Intent(this, PhotogalleryView.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (prefs.getString("photoDirConsole", "").startsWith("content")) {
				intent.setAction("Photogallery")
						.putExtra("camname", camname);
			} else {
				intent.setAction("Photogallery")
						.putExtra("path", prefs.getString("photoDirConsole", "") + "/" + camname)
						.putExtra("camname", camname);
			}
			ShortcutInfo shortcut;

			shortcut = new ShortcutInfo.Builder(this, camname)
					.setShortLabel(camname)
					.setLongLabel(camname)
					.setIcon(Icon.createWithResource(this, R.drawable.appicon))
					.setIntent(intent)
					.build();

			try {
				shortcutManager.addDynamicShortcuts(Arrays.asList(shortcut));
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			// Removal uses the same id the shortcut was added with, which is the camera name.
			shortcutManager.removeDynamicShortcuts(Arrays.asList(camname));
		}
	}

	/**
	 * Reloads names and fills the parallel name and thumbnail lists. The adapter is attached at
	 * once and shares the thumbnails list that a background thread is still filling. When the
	 * thread has finished, updateData gets both lists on the UI thread.
	 */
	void refreshCameraList() {
		cameraListView = findViewById(R.id.listView3);

		cameraNameSet = getCameraNames();
		thumbnails = new ArrayList<>();

		if (cameraNameSet != null && cameraNameSet.size() > 0) {
			emptyLabel.setVisibility(View.INVISIBLE);

			cameraNames = new ArrayList<>(cameraNameSet);
			new Thread(new Runnable() { @Override public void run() {
				// For a document tree the thumbnail is the URI of the last child the provider
				// lists, as worked out in getDocumentFolderPath.
				if (prefs.getString("photoDirConsole", "").startsWith("content")) {
					for (String string : cameraNames) {
						androidx.documentfile.provider.DocumentFile camDir = androidx.documentfile.provider.DocumentFile.fromTreeUri(Console.this, Uri.parse(prefs.getString("photoDirConsole", ""))).findFile(string);

						// findFile returns null when the tree has no folder for this camera yet.
						if (camDir == null) {
							thumbnails.add("dummy");
							continue;
						}
						if (camDir.listFiles() != null && camDir.listFiles().length != 0) {
							thumbnails.add(getDocumentFolderPath(camDir.getUri()));
						} else {
							thumbnails.add("dummy");
						}
					}

				} else {
					for (String string : cameraNames) {
						// mkdirs creates a missing camera folder, so each listed camera has a
						// directory on disk afterwards.
						File folder = new File(prefs.getString("photoDirConsole", "") + File.separator + string);
						folder.mkdirs();
						// Each listFiles call reads the directory again. The non-empty check
						// matters because newestFilePath starts from element 0.
						if (folder.listFiles() != null && folder.listFiles().length != 0) {
							thumbnails.add(newestFilePath(folder.listFiles()));
						} else {
							thumbnails.add("dummy");
						}
					}
				}
				// apply changes on the UI thread
				runOnUiThread(new Runnable() { @Override public void run() {
					thumbnailAdapter.updateData(cameraNames, thumbnails);
				}});                      
			}}).start();

			// The adapter gets the list objects themselves; the thread later passes the same lists
			// again through updateData.
			thumbnailAdapter = new MediaListAdapter(this, cameraNames, thumbnails);
			cameraListView.setAdapter(thumbnailAdapter);

			// More than two cameras: the avatar add button is hidden and onPrepareOptionsMenu
			// shows the menu item instead.
			if (cameraNameSet.size() > 2) {
				avatarView.setVisibility(View.INVISIBLE);
			} else {
				avatarView.setVisibility(View.VISIBLE);
			}
		} else {
			// Null or empty name set: the empty label shows and any earlier adapter is removed.
			emptyLabel.setVisibility(View.VISIBLE);
			cameraListView.setAdapter(null);
		}
	}

	/**
	 * Builds and shows the storage dialog. Free space is measured for primary external storage
	 * and, where a card may exist, for the path getExternalStoragePath returns. The radio buttons
	 * then reflect "storageConsole". Before KitKat both choices are fixed folders; from KitKat on,
	 * the second choice opens a folder picker that the "otherFolderAllowedConsole" remote flag
	 * controls.
	 */
	void showStorageChooser() {
		internalFreeBytes = 0;
		sdFreeBytes = 0;
		try {
			StatFs internalStat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
			// Free bytes are block size times available blocks, both cast to long first; for
			// example 4096 × 262144 = 1073741824 bytes, shown as 1024 after two divisions by 1024.
			internalFreeBytes = (long) internalStat.getBlockSize() * (long) internalStat.getAvailableBlocks();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// && binds tighter than ||, so this reads as "pre-KitKat with a card, or KitKat and
		// later". sdCardAvailable here is the value left by the last getExternalStoragePath call.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && sdCardAvailable || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				StatFs sdStat = new StatFs(getExternalStoragePath(this));
				sdFreeBytes = (long) sdStat.getBlockSize() * (long) sdStat.getAvailableBlocks();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		storageDialog = new Dialog(this, R.style.DialogRoundedCorners);
		final View view = getLayoutInflater().inflate(R.layout.storagechooser, null);
		storageDialog.setContentView(view);
		storageDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		storageDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		// The memory-control checkbox in this shared layout does not apply to console storage.
		storageDialog.findViewById(R.id.cbxmemcontrol).setVisibility(View.GONE);

		// Before KitKat the free space goes into the radio label and a fixed path goes below it;
		// later versions swap the two.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			((RadioButton) storageDialog.findViewById(R.id.rbInternal)).setText(getString(R.string.internal,
					internalFreeBytes / 1024 / 1024));
			((TextView) storageDialog.findViewById(R.id.internalpath)).setText(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/Console/");
		} else {
			((RadioButton) storageDialog.findViewById(R.id.rbInternal)).setText(R.string.defaultDir);
			((TextView) storageDialog.findViewById(R.id.internalpath)).setText(getString(R.string.freememory,
					internalFreeBytes / 1024 / 1024));
		}

		// Before KitKat, without a card the SD choice is disabled and its path line hidden.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			if (!sdCardAvailable) {
				((RadioButton) storageDialog.findViewById(R.id.rbSD)).setEnabled(false);
			}
			((RadioButton) storageDialog.findViewById(R.id.rbSD)).setText(getString(R.string.sd,
					sdFreeBytes / 1024 / 1024));
			if (sdCardAvailable) {
				((TextView) storageDialog.findViewById(R.id.sdpath)).setText(storageRoot + "/Console/");
			} else {
				storageDialog.findViewById(R.id.sdpath).setVisibility(View.GONE);
			}

		} else {
			// Without the remote flag the private choice is checked, and the second choice leads
			// only to the purchase prompt below.
			if (!prefs.getBoolean("otherFolderAllowedConsole", false)) {
				((RadioButton) storageDialog.findViewById(R.id.rbInternal)).setChecked(true);
			}
			((RadioButton) storageDialog.findViewById(R.id.rbSD)).setText(R.string.otherDir);
			String filePath = prefs.getString("photoDirConsole", "");
			Uri uri = Uri.parse(filePath);
			// The label prefix follows the volume of the saved tree. split(":")[1] takes the part
			// after the volume id, so a path "/tree/primary:DCIM" gives "DCIM". A file path has no
			// colon, so the index throws and the label is hidden.
			if (isRemovableVolume(filePath)) {
				try {
					((TextView) storageDialog.findViewById(R.id.sdpath)).setText("SD/"
							+ uri.getPath().split(":")[1]);
					((TextView) storageDialog.findViewById(R.id.sdpath)).setVisibility(View.VISIBLE);
				} catch (Exception el) {
					el.printStackTrace();
					((TextView) storageDialog.findViewById(R.id.sdpath)).setVisibility(View.GONE);
				}
				((TextView) storageDialog.findViewById(R.id.sdmem)).setText(getString(R.string.freememory,
						sdFreeBytes / 1024 / 1024));
			} else {
				// Free space shown here is that of primary storage, since the folder is not on a
				// removable volume.
				try {
					((TextView) storageDialog.findViewById(R.id.sdpath)).setText("Telephone/"
							+ uri.getPath().split(":")[1]);
					((TextView) storageDialog.findViewById(R.id.sdpath)).setVisibility(View.VISIBLE);
					((TextView) storageDialog.findViewById(R.id.sdmem)).setText(getString(R.string.freememory,
							internalFreeBytes / 1024 / 1024));
				} catch (Exception el) {
					el.printStackTrace();
					((TextView) storageDialog.findViewById(R.id.sdpath)).setVisibility(View.GONE);
				}

			}
		}

		// Pre-selects a radio from the stored mode; "drive" or unknown values keep the layout
		// default. From KitKat on, "internal" means a picked folder on device storage, so it maps
		// to the second radio.
		switch (prefs.getString("storageConsole", "private")) {
			case "private":
				((RadioButton) storageDialog.findViewById(R.id.rbInternal)).setChecked(true);
				break;
			case "internal":
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					((RadioButton) storageDialog.findViewById(R.id.rbInternal)).setChecked(true);
				} else {
					((RadioButton) storageDialog.findViewById(R.id.rbSD)).setChecked(true);
				}
				break;
			case "sd":
				((RadioButton) storageDialog.findViewById(R.id.rbSD)).setChecked(true);
				break;
		}

		// Checking the second radio shows the purchase prompt when other folders are not allowed,
		// or opens the system folder picker at once with request code 45, which onActivityResult
		// handles.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			((RadioButton) storageDialog.findViewById(R.id.rbSD)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						if (!prefs.getBoolean("otherFolderAllowedConsole", false)) {
								// This dialog goes into the shared dialog field, so onDestroy can
								// dismiss it.
								dialog = new Dialog(Console.this, R.style.DialogRoundedCornersWithTitle);
								dialog.setTitle(R.string.warningtitle);
								View view = getLayoutInflater().inflate(R.layout.setmodedialog, null);
								dialog.setContentView(view);
								dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
								((TextView) dialog.findViewById(R.id.txtmessage)).setText(R.string.otherFolderAllowedConsole);
								dialog.findViewById(R.id.btnModeCancel).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
								dialog.findViewById(R.id.btnSendMode).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
										startActivity(new Intent(Console.this, Purchases.class));
									}
								});
								dialog.show();
						} else {
							Intent intent = new Intent();
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
								intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
								intent.addCategory(Intent.CATEGORY_OPENABLE);
								intent.setType("*/*");
							} else {
								intent.setAction(Intent.ACTION_OPEN_DOCUMENT_TREE);
							}

							startActivityForResult(intent, 45);
						}
					}
				}
			});
		}

		// OK applies the choice. The first radio sets the private files/Console_IMAGES folder, and
		// prepareStorageDirectory then decides the final mode and folder.
		storageDialog.findViewById(R.id.btnSendMode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				storageDialog.dismiss();
				if (((RadioButton) storageDialog.findViewById(R.id.rbInternal)).isChecked()) {
					photoDirFile = new File(getApplicationInfo().dataDir + "/files/Console_IMAGES/");
					photoDirFile.mkdirs();
					prefs.edit().putString("photoDirConsole", getApplicationInfo().dataDir + "/files/Console_IMAGES/").apply();
					// Before KitKat the private choice is recorded as "internal", which
					// prepareStorageDirectory maps to the primary storage root.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						prefs.edit().putString("storageConsole", "internal").apply();
					} else {
						prefs.edit().putString("storageConsole", "private").apply();
					}
					prepareStorageDirectory();
				} else {
					// Before KitKat the SD choice needs no picker: the mode is stored and
					// prepareStorageDirectory derives the folder. From KitKat on, the picker
					// result already saved the choice, so OK only closes the dialog.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						prefs.edit().putString("storageConsole", "sd").apply();
						prepareStorageDirectory();
					}
				}
			}
		});
		
		storageDialog.findViewById(R.id.btnModeCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				storageDialog.dismiss();
			}
		});

		storageDialog.show();
	}

	/**
	 * Tells whether a saved path or tree URI lies on a removable volume by checking whether the
	 * string contains a volume UUID. Volumes without a UUID are skipped, and below API 24 the
	 * answer is always false.
	 */
	boolean isRemovableVolume(String filePath) {
		String volumeUuid = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			List<StorageVolume> volumeList = ((StorageManager) getSystemService(Context.STORAGE_SERVICE)).getStorageVolumes();
			for (StorageVolume sv : volumeList) {
				volumeUuid = sv.getUuid();
				if (volumeUuid != null && filePath.contains(volumeUuid)) {
					if (sv.isRemovable()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Callback from FirebaseManager: "remoteConfigIsFetched" carries a boolean fetch result, and
	 * "isAuthenticated" a user id that is empty when sign-in failed. Other keys are ignored.
	 */
	@Override
	public void queryPurchases(String key, Object value) {
		if (key.equals("remoteConfigIsFetched")) {
			if ((boolean) value) {
				// Stores the remote flags that control picking another storage folder and using a
				// Google account for the receiving mailbox.
				prefs.edit().putBoolean("otherFolderAllowedConsole", FirebaseManager.remoteConfig.getString("otherFolderAllowedConsole").equals("true")).apply();
				prefs.edit().putBoolean("allowGoogleAccount", FirebaseManager.remoteConfig.getBoolean("allowGoogleAccount")).apply();

				// Builds whose package name contains "phototrapsms" check a store address from
				// remote config instead of in-app Play updates.
				if (getPackageName().contains("phototrapsms")) {
					checkSmsUpdate();
				} else {
					// An "immediate" policy always runs, and "flexible" runs only while
					// "checkUpdates" is on; any other value skips the Play check.
					if (FirebaseManager.remoteConfig.getString("phototrapGoogleUpdate").equals("immediate")) {
						checkPlayUpdate("immediate");
					} else if (FirebaseManager.remoteConfig.getString("phototrapGoogleUpdate").equals("flexible") &&
							PreferenceManager.getDefaultSharedPreferences(this).getBoolean("checkUpdates", true)) {
						checkPlayUpdate("flexible");
					}
				}
			} else {
				// When the fetch failed, the SMS build still runs its config-based check and other
				// builds run an immediate Play check.
				if (getPackageName().contains("phototrapsms")) {
					checkSmsUpdate();
				} else {
					checkPlayUpdate("immediate");
				}
			}
		}else if (key.equals("isAuthenticated") ) {
			String userID =  (String) value;
			// A non-empty id means sign-in succeeded.
			if (!userID.isEmpty()) {
				// No command is waiting, so this is the wizard's cloud login. The old registration
				// token is removed and the one stored in "token" is written under
				// users/<id>/registrationtoken, then the push channel is created.
				if (!cloudAuthPending) {
					es.dmoral.toasty.Toasty.success(this, getString(R.string.cloudconnected), Toast.LENGTH_SHORT).show();
					final DatabaseReference ref = FirebaseDatabase.getInstance().getReference("users");
					ref.child(userID).child("registrationtoken").removeValue();
					ref.child(userID).child("registrationtoken")
							.setValue(PreferenceManager.getDefaultSharedPreferences(this).getString("token", ""));
					createPushChannel();
				} else {
					// A command was waiting. The users reference from listenForMessages is also
					// put in FirebaseManager.usersRef, so later commands for the same login can be
					// written without a new sign-in. The pending command is then written to
					// users/<id>/messages.
					cloudAuthPending = false;
					DatabaseReference ref = cloudSession.listenForMessages(userID);
					FirebaseManager.usersRef = ref;
					if (ref != null) {
						ref.child(userID).child("messages")
								.setValue(pendingRequest, new DatabaseReference.CompletionListener() {
									@Override
									public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
										if (databaseError == null) {
											es.dmoral.toasty.Toasty.success(Console.this, getString(R.string.commandsent), Toast.LENGTH_SHORT).show();

										} else {
											es.dmoral.toasty.Toasty.error(Console.this, getString(R.string.commandnotsent), Toast.LENGTH_LONG).show();
										}
									}
								});
					}
				}

			} else {
				// Cloud sign-in failed. If the camera has a phone number, offer to send the same
				// command by SMS. The text depends on whether any network is connected. The
				// command no longer waits for a sign-in.
				cloudAuthPending = false;
				// pendingCamera and hasPhone were set by requestPhotoVideo for the camera whose
				// command could not go through the cloud.
				if (hasPhone) {
					dialog = new Dialog(this, R.style.DialogRoundedCorners);
					View view = getLayoutInflater().inflate(R.layout.infodialog, null);
					dialog.setContentView(view);
					dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

					// The message tells a failed cloud login apart from having no network
					// connection.
					NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
					if (networkInfo != null && networkInfo.isConnected()) {
						((TextView) dialog.findViewById(R.id.txtinfo)).setText(R.string.cloudfailed);
					} else {
						((TextView) dialog.findViewById(R.id.txtinfo)).setText(R.string.commandfailednetw);
					}

					((Button) dialog.findViewById(R.id.btnSendMode)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Offers the SMS route for the same camera; the command string goes
							// out as it is, for example "$*Take*video*1*0*1".
							String phone = getSharedPreferences(pendingCamera, Context.MODE_PRIVATE).getString("phone", "");
							// Checks "photo" first. The two strings built in requestPhotoVideo
							// contain only one of the two words, so only one tag applies.
							if (pendingRequest.contains("photo")) {
								sendSmsRequest(Console.this, phone, pendingRequest, "modePhoto", "photoRequested");
							} else if (pendingRequest.contains("video")) {
								sendSmsRequest(Console.this, phone, pendingRequest, "modeVideo", "videoRequested");
							}
							dialog.dismiss();
						}
					});
					dialog.show();
				} else {
					// Without a phone number there is no fallback, and the toast names the likely
					// cause.
					NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
					if (networkInfo != null && networkInfo.isConnected()) {
						es.dmoral.toasty.Toasty.error(this, getString(R.string.failedlogin), Toast.LENGTH_LONG).show();
					} else {
						es.dmoral.toasty.Toasty.error(this, getString(R.string.commandfailednetw), Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * First wizard step. The name is sanitised and checked against stored names before the USB
	 * step opens; a clash keeps the dialog open with a warning. camName keeps its last value, so
	 * reopening the wizard shows it as text instead of the hint.
	 */
	private void showNewCameraNameDialog() {
		newNameDialog = new Dialog(this, R.style.DialogRoundedCornersWithTitle);
		View view = getLayoutInflater().inflate(R.layout.newcamname, null);
		newNameDialog.setContentView(view);
		newNameDialog.setTitle(R.string.setnametitle);
		((TextView) view.findViewById(R.id.txt)).setText(R.string.setnamemessage);
		final EditText nameEdit = view.findViewById(R.id.edtxt);
		if (camName.isEmpty()) {
			nameEdit.setHint(R.string.namehint);
		} else {
			nameEdit.setText(camName);
		}
		nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);

		Button btn3 = view.findViewById(R.id.btn3);
		view.findViewById(R.id.btn2).setVisibility(View.GONE);
		view.findViewById(R.id.btn4).setVisibility(View.GONE);

		view.findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				newNameDialog.dismiss();
			}
		});

		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view1) {

				// An empty field falls back to the hint text, so the suggested name becomes the
				// camera name.
				camName = nameEdit.getText().toString();

				if (camName.isEmpty()) {
					camName = nameEdit.getHint().toString();
				}
				
				camName = sanitizeCameraName(camName);
				
				// The check runs on the sanitised name, so "Back yard" and "Back_yard" count as
				// the same camera.
				if (cameraNameExists(camName)) {
					es.dmoral.toasty.Toasty.warning(Console.this, getString(R.string.chooseanothername), Toast.LENGTH_LONG).show();
				} else {
					newNameDialog.dismiss();
					showUsbDialog();
				}
			}
		});
		newNameDialog.show();
	}

	/**
	 * Final wizard step. Writes every collected value into the camera's own preferences file, adds
	 * the name to "camNames", adds a shortcut and creates the camera folder. Then it decides,
	 * across all cameras, whether the IMAP listener should run. Last, it offers a mail download
	 * for an email camera, or opens MMS setup, and reloads the list.
	 */
	private void saveCamera() {
		camName = sanitizeCameraName(camName);

		try {
			// The preferences file is named after the camera, so the name cannot contain a path
			// separator. sanitizeCameraName already replaces "/", and the catch turns any other
			// failure into a toast.
			cameraPrefs = getSharedPreferences(camName, Context.MODE_PRIVATE);
		} catch (Exception e) {
			e.printStackTrace();
			es.dmoral.toasty.Toasty.error(this, getString(R.string.wrongcamname), Toast.LENGTH_LONG).show();
			return;
		}

		// Each value uses its own editor; apply writes asynchronously, but in call order.
		cameraPrefs.edit().putBoolean("cloudConsole", cloudState.equals("on")).apply();
		cameraPrefs.edit().putString("cloudConsolelogin", cloudLogin).apply();
		cameraPrefs.edit().putString("cloudConsolepwd", cloudPassword).apply();
		cameraPrefs.edit().putString("autoauthConsole", autoAuth).apply();
		cameraPrefs.edit().putString("smtp", smtpEnabled ? "enabled" : "disabled").apply();
		cameraPrefs.edit().putString("sendingemail", sendingEmail).apply();
		cameraPrefs.edit().putString("notif", "enabled").apply();
		cameraPrefs.edit().putString("push", pushMode).apply();
		// smtprefresh is the inverse of push, so push "enabled" stores smtprefresh "disabled" and
		// the other way round.
		cameraPrefs.edit().putString("smtprefresh", pushMode.equals("enabled") ? "disabled" : "enabled").apply();
		cameraPrefs.edit().putString("phone", phoneNumber).apply();
		cameraPrefs.edit().putBoolean("mms", mmsEnabled).apply();
		cameraPrefs.edit().putBoolean("sms", smsEnabled).apply();
		// keepFilesNumber holds digits by now, because the SMS step is reached only through the
		// memory step or its picker; an empty string would throw NumberFormatException here.
		cameraPrefs.edit().putInt("keepFilesNumber", Integer.valueOf(keepFilesNumber)).apply();
		cameraPrefs.edit().putBoolean("usbcam", usbCamera).apply();

		// getCameraNames returns null when nothing is stored, so a fresh set is used.
		Set<String> set = getCameraNames();

		if (set == null || set.size() == 0) {
			set = new HashSet<>();
		}

		// fall back to a numbered name when the name is empty
		if (camName == null || camName.equals("")) {
			// Example: with two stored cameras an empty name becomes "Camera3".
			camName = "Camera" + String.valueOf(set.size() + 1);
		}

		// Set.add returns false for a name already present; the stored list then stays as it was
		// and a warning is shown.
		if (set.add(camName)) {
			saveCameraNames(set);
		} else {
			es.dmoral.toasty.Toasty.warning(this, getString(R.string.chooseanothername), Toast.LENGTH_LONG).show();
		}

		// camera shortcut
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			// The shortcut id is the camera name, matching the removal in updateShortcut.
			updateShortcut(true, camName);
		}

		if (!prefs.getString("photoDirConsole", "").equals("")) {
			// A tree folder is made through DocumentFile and a file folder through mkdirs,
			// matching how refreshCameraList reads each kind.
			if (prefs.getString("photoDirConsole", "").startsWith("content")) {
				androidx.documentfile.provider.DocumentFile.fromTreeUri(this, Uri.parse(prefs.getString("photoDirConsole", ""))).createDirectory(camName);
			} else {
				(new File(prefs.getString("photoDirConsole", "") + "/", camName)).mkdirs();
			}
		}

		// Push on the receiving mailbox is turned on if any camera has email enabled together with
		// push or notifications. The loop stops at the first such camera and starts or restarts
		// the listener; with none, the listener is told to stop.
		boolean sync = false;

		// The loop variable hides the camName field, so the field still names the new camera for
		// the dialog below.
		for (String camName : new ArrayList<>(getCameraNames())) {

			boolean smtpEnabled = getSharedPreferences(camName, Context.MODE_PRIVATE).getString("smtp", "disabled").equals("enabled");
			boolean pushEnabled = getSharedPreferences(camName, Context.MODE_PRIVATE).getString("push", "enabled").equals("enabled");
			boolean notifEnabled = getSharedPreferences(camName, Context.MODE_PRIVATE).getString("notif", "enabled").equals("enabled");

			// The non-short-circuit | and & on booleans give the same result as || and && here.
			if ((pushEnabled | notifEnabled) & smtpEnabled) {
				sync = true;
				getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).edit().putString("push", "enabled").apply();
				if (isServiceRunning(IMAPListener.class)) {
					startService(new Intent(Console.this, IMAPListener.class).putExtra("action", "restart"));
				} else {
					startService(new Intent(Console.this, IMAPListener.class).putExtra("action", "startidle"));
				}
				break;
			}
		}

		if (!sync) {
			getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).edit().putString("push", "disabled").apply();
			startService(new Intent(Console.this, IMAPListener.class).putExtra("action", "stopidle"));
		}

		// Yes opens updatedbWithSmtp with action "addcam" for this camera; the other button only
		// closes the dialog.
		if (smtpEnabled) {
			dialog = new Dialog(this, R.style.DialogRoundedCornersWithTitle);
			View view = getLayoutInflater().inflate(R.layout.setmodedialog, null);
			dialog.setContentView(view);
			dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			dialog.setTitle(R.string.warningtitle);
			((TextView) dialog.findViewById(R.id.txtmessage)).setTextSize(16);
			((TextView) dialog.findViewById(R.id.txtmessage)).setText(R.string.downloadall);
			((TextView) dialog.findViewById(R.id.btnSendMode)).setText(R.string.yes);
			dialog.findViewById(R.id.btnSendMode).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(Console.this, updatedbWithSmtp.class).
							putExtra("camname", camName).
							putExtra("action", "addcam"));
					dialog.dismiss();
				}
			});
			((TextView) dialog.findViewById(R.id.btnModeCancel)).setText(R.string.downloadnew);
			dialog.findViewById(R.id.btnModeCancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		} else if (mmsEnabled) {
			// Without email, an MMS camera opens MMS setup flagged as a new camera.
			startActivity(new Intent(this, MmsPhotoActivity.class)
					.putExtra("camname", camName)
					.putExtra("newcam", true));
		}
		// The list reloads last, so the new row and its folder appear.
		refreshCameraList();
	}

	/**
	 * Turns the stored mode into a working folder after the storage dialog. Before KitKat it
	 * stores the card root or the primary root in "photoDirConsole" and creates a Console or
	 * ConsoleSms subfolder inside it. From KitKat on, an allowed setting keeps the picked tree or
	 * path; anything else falls back to the private files/Console_IMAGES folder.
	 */
	private void prepareStorageDirectory() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			storageRoot = getExternalStoragePath(Console.this);
			String directory = storageRoot;
			if (prefs.getString("storageConsole", "private").equals("internal")) {
				directory = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
			// Without a card both modes use primary storage.
			if (!sdCardAvailable) {
				directory = Environment.getExternalStorageDirectory().getAbsolutePath();
			}

			// The root itself is what gets stored; the subfolder below is created inside it.
			prefs.edit().putString("photoDirConsole", directory).apply();

			photoDirFile = new File(
					directory + File.separator + (getPackageName().contains("phototrapsms") ? "ConsoleSms" : "Console"));
			if (!photoDirFile.exists()) {
				photoDirFile.mkdirs();
			}

		} else {
			// The stored folder is kept only when other folders are allowed and one is saved.
			if (prefs.getBoolean("otherFolderAllowedConsole", false) && !prefs.getString("photoDirConsole", "").equals("")) {
				// Called only to refresh sdCardAvailable; the returned path is not used.
				getExternalStoragePath(this);
				// The value is opened as a tree URI unless the mode is "internal" or "private", in
				// which case it is used as a file path.
				if (!prefs.getString("storageConsole", "private").equals("internal")
						&& !prefs.getString("storageConsole", "private").equals("private")) {
					documentDir = androidx.documentfile.provider.DocumentFile.fromTreeUri(this, Uri.parse(prefs.getString("photoDirConsole", "")));
				} else {
					photoDirFile = new File(prefs.getString("photoDirConsole", ""));
					if (!photoDirFile.exists()) {
						photoDirFile.mkdirs();
					}
				}
			} else {
				(new File(getApplicationInfo().dataDir + "/files/Console_IMAGES/")).mkdirs();
				// The private folder and the "private" mode are stored together, so the dialog
				// later pre-selects the first radio.
				prefs.edit().putString("photoDirConsole", getApplicationInfo().dataDir + "/files/Console_IMAGES/").apply();
				prefs.edit().putString("storageConsole", "private").apply();
			}
		}
	}

	/**
	 * Chooses the default file folder on each create while no tree is saved. With write permission
	 * it uses a PhototrapConsole or PhototrapSmsConsole folder on the card, or on primary storage
	 * when there is no card or the mode is "internal". Without the permission it uses the app's
	 * private files/Console_IMAGES folder.
	 */
	public void setupDefaultPhotoDir() {
		// getExternalStoragePath also updates sdCardAvailable, which the check below reads.
		String directory = getExternalStoragePath(this);
		storageRoot = directory;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			externalStorageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
			if (!sdCardAvailable || prefs.getString("storageConsole", "private").equals("internal")) {
				directory = externalStorageRoot;
			}
			File folder = new File(directory + File.separator
					+ (getPackageName().contains("phototrapsms") ? "PhototrapSmsConsole" : "PhototrapConsole"));
			if (!folder.exists()) {
				folder.mkdirs();
			}
			prefs.edit().putString("photoDirConsole", directory + File.separator
					+ (getPackageName().contains("phototrapsms") ? "PhototrapSmsConsole" : "PhototrapConsole")).apply();
		} else {
			// The private folder needs no permission.
			externalStorageRoot = getApplicationInfo().dataDir;
			String privateDir = externalStorageRoot + "/files/Console_IMAGES";
			prefs.edit().putString("photoDirConsole", privateDir).apply();
			new File(privateDir).mkdirs();
		}
	}

	/**
	 * Creates the "pushnotifchannel" channel with lights, vibration and the raw beep sound played
	 * with alarm usage; below Android O nothing is done. Creating a channel whose id already
	 * exists keeps the user's settings for it.
	 */
	private void createPushChannel() {
		CharSequence channelName;
		String channelId;
		int importance;
		// The sound URI names the raw resource by its numeric id inside this package.
		Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.beep);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			channelName = getString(R.string.pushnotifchannel);
			channelId = "pushnotifchannel";
			importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel mChannel;
			mChannel = new NotificationChannel(channelId, channelName, importance);
			mChannel.enableLights(true);
			mChannel.enableVibration(true);
			AudioAttributes att = new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.setUsage(AudioAttributes.USAGE_ALARM)
					.build();
			mChannel.setSound(alarmSound, att);
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(mChannel);
		}
	}

	/**
	 * Compares the installed versionCode with a version number from remote config and, if that is
	 * higher, opens forcedUpdate with the store address. Action "forced" is used for "immediate"
	 * and "notforced" for "flexible". Example: required 42 and installed 40 opens the screen,
	 * while 40 and 40 does not. An empty address skips the check; a non-numeric version throws and
	 * is only logged.
	 */
	private void checkSmsUpdate() {
		try {
			String appStoreAddress = FirebaseManager.remoteConfig.getString("phototrapSmsUpdateAddress");
			if (!appStoreAddress.equals("")) {
				int currVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				int requiredVersion = Integer.valueOf(FirebaseManager.remoteConfig.getString("phototrapSmsUpdateVersion"));
				if (requiredVersion > currVersion) {
					if (FirebaseManager.remoteConfig.getString("phototrapSmsUpdate").equals("immediate")) {
						startActivity(new Intent(this, forcedUpdate.class)
								.setAction("forced")
								.putExtra("address", appStoreAddress));
					} else if (FirebaseManager.remoteConfig.getString("phototrapSmsUpdate").equals("flexible")) {
						startActivity(new Intent(this, forcedUpdate.class)
								.setAction("notforced")
								.putExtra("address", appStoreAddress));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same comparison as checkSmsUpdate, but with the manual-update keys; it runs when the Play
	 * check finds nothing to do or fails. The policy comes from "phototrapGoogleUpdate", the same
	 * key queryPurchases reads.
	 */
	private void checkManualUpdate() {
		try {
			String appStoreAddress = FirebaseManager.remoteConfig.getString("phototrapGoogleManualUpdateAddress");
			if (!appStoreAddress.equals("")) {
				int currVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				int requiredVersion = Integer.valueOf(FirebaseManager.remoteConfig.getString("phototrapGoogleManualUpdateVersion"));
				if (requiredVersion > currVersion) {
					if (FirebaseManager.remoteConfig.getString("phototrapGoogleUpdate").equals("immediate")) {
						startActivity(new Intent(this, forcedUpdate.class)
								.setAction("forced")
								.putExtra("address", appStoreAddress));
					} else if (FirebaseManager.remoteConfig.getString("phototrapGoogleUpdate").equals("flexible")) {
						startActivity(new Intent(this, forcedUpdate.class)
								.setAction("notforced")
								.putExtra("address", appStoreAddress));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks in-app Play updates for the current state. An available update starts the flow in the
	 * given mode, an update the app already started resumes as immediate, and a downloaded
	 * flexible update is installed with completeUpdate. Any other state, or a failed query, falls
	 * back to checkManualUpdate. Request code 55 goes to the flow.
	 */
	private void checkPlayUpdate(final String mode) {
		// Creates instance of the manager.
		appUpdateManager = AppUpdateManagerFactory.create(this);
		// The query runs asynchronously; both listeners below run after this method has returned.
		Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
		appUpdateInfoTask.addOnSuccessListener(new com.google.android.play.core.tasks.OnSuccessListener<AppUpdateInfo>() {
			@Override
			public void onSuccess(AppUpdateInfo appUpdateInfo) {
				if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
					if (mode.equals("immediate")) {
						try {
							appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, Console.this, 55);

						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (mode.equals("flexible")) {
						try {
							appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, Console.this, 55);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				} else if(appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
					// A developer-triggered update in progress is resumed as immediate, whatever
					// mode was asked for.
					try {
						appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, Console.this, 55);
					} catch (IntentSender.SendIntentException e) {
						e.printStackTrace();
					}
				} else if(appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
					// A flexible update that finished downloading is only installed once
					// completeUpdate is called.
					appUpdateManager.completeUpdate();
				} else {
					checkManualUpdate();
				}
			}
		});

		appUpdateInfoTask.addOnFailureListener(new com.google.android.play.core.tasks.OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				checkManualUpdate();
			}
		});
	}

	/**
	 * Cloud step of the wizard. The labels repeat the email choice and the cloud state; Back
	 * returns to the email step and Next goes to the memory step. Turning the switch on opens the
	 * login dialog, which moves on to the memory step by itself on success.
	 */
	private void showCloudDialog() {
		cloudDialog = new Dialog(this, R.style.DialogRoundedCornersWithTitle);
		final View view = getLayoutInflater().inflate(R.layout.camaddmail, null);
		cloudDialog.setContentView(view);
		cloudDialog.setTitle(R.string.setcloudtitle);
		((TextView) view.findViewById(R.id.txt)).setText(R.string.setcloud);
		((TextView) view.findViewById(R.id.txtname)).setText(camName);
		cloudLabel = view.findViewById(R.id.txtcloud);
		emailLabel = view.findViewById(R.id.txtemail);
		emailLabel.setVisibility(View.VISIBLE);
		if (smtpEnabled) {
			emailLabel.setText("Email: " + smtpToMail);
		} else {
			emailLabel.setText("Email: " + getString(R.string.off));
		}
		cloudSwitch = view.findViewById(R.id.sw);
		// While cloudState is empty the cloud label stays hidden.
		if (!cloudState.isEmpty()) {
			if (cloudState.equals("on")) {
				cloudLabel.setVisibility(View.VISIBLE);
				cloudLabel.setText(getString(R.string.cloud2) + " " + cloudLogin);
			} else {
				cloudLabel.setVisibility(View.VISIBLE);
				cloudLabel.setText(getString(R.string.cloud2) + " " + getString(R.string.off));
			}
		}
		// Set before the listener is attached, so restoring the state does not reopen the login
		// dialog.
		cloudSwitch.setChecked(cloudState.equals("on"));
		final Button btn3 = view.findViewById(R.id.btn3);
		Button btn4 = view.findViewById(R.id.btn4);
		btn4.setVisibility(View.GONE);
		view.findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cloudDialog.dismiss();
			}
		});
		view.findViewById(R.id.btn2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cloudDialog.dismiss();
				showEmailDialog();
			}
		});
		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view1) {
				// Next with the switch off records "off", even when cloudState was still empty.
				if (!cloudSwitch.isChecked()) {
					cloudState = "off";
				}
				cloudDialog.dismiss();
				showMemoryDialog();
			}
		});

		// Turning the switch on marks cloud "on" before the login is known; the login dialog turns
		// it off again on cancel or empty fields.
		cloudSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					cloudState = "on";
					showCloudLoginDialog();
				} else {
					cloudState = "off";
					cloudLabel.setVisibility(View.VISIBLE);
					cloudLabel.setText(getString(R.string.cloud2) + " " + getString(R.string.off));
				}
			}
		});
		cloudDialog.show();
	}

	/**
	 * Memory-cleaning step. keepFilesNumber "0" means off, and any other value is the file count
	 * shown. Turning the switch on opens the number picker, whose OK goes straight to the SMS
	 * step; Next with the switch off stores "0".
	 */
	private void showMemoryDialog() {
		memoryDialog = new Dialog(this, R.style.DialogRoundedCornersWithTitle);
		final View view = getLayoutInflater().inflate(R.layout.camaddmail, null);
		memoryDialog.setContentView(view);
		memoryDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		memoryDialog.setTitle(R.string.setmemcleaningtitle);
		((TextView) view.findViewById(R.id.txtname)).setText(camName);

		memoryLabel = view.findViewById(R.id.txtmem);
		// The label stays hidden until a value exists.
		if (!keepFilesNumber.isEmpty()) {
			if (keepFilesNumber.equals("0")) {
				memoryLabel.setVisibility(View.VISIBLE);
				memoryLabel.setText(getString(R.string.setmemcleaningtitle) + ": " + getString(R.string.off));
			} else {
				memoryLabel.setVisibility(View.VISIBLE);
				memoryLabel.setText(getString(R.string.setmemcleaningtitle) + ": " + keepFilesNumber);
			}
		}

		emailLabel = view.findViewById(R.id.txtemail);
		emailLabel.setVisibility(View.VISIBLE);
		if (smtpEnabled) {
			emailLabel.setText("Email: " + smtpToMail);
		} else {
			emailLabel.setText("Email: " + getString(R.string.off));
		}
		cloudLabel = view.findViewById(R.id.txtcloud);
		cloudLabel.setVisibility(View.VISIBLE);
		if (cloudState.equals("on")) {
			cloudLabel.setText(getString(R.string.cloud2) + " " + cloudLogin);
		} else {
			cloudLabel.setText(getString(R.string.cloud2) + " " + getString(R.string.off));
		}

		((TextView) view.findViewById(R.id.txt)).setText(R.string.setmemmessage);

		view.findViewById(R.id.btn4).setVisibility(View.GONE);

		final Button btn3 = view.findViewById(R.id.btn3);

		memorySwitch = view.findViewById(R.id.sw);
		// Checked only for a stored non-zero value. The listener is attached afterwards, so this
		// does not open the picker.
		memorySwitch.setChecked(!keepFilesNumber.isEmpty() && !keepFilesNumber.equals("0"));

		view.findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				memoryDialog.dismiss();
			}
		});

		// Back returns to the cloud step, which shows the stored cloud state again.
		view.findViewById(R.id.btn2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				memoryDialog.dismiss();
				showCloudDialog();
			}
		});

		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view1) {
				// Next with the switch off stores "0", so saveCamera always gets a number.
				if (!memorySwitch.isChecked()) {
					keepFilesNumber = "0";
				}
				memoryDialog.dismiss();
				showSmsDialog();
			}
		});

		memorySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					showMemoryPicker();
				} else {
					keepFilesNumber = "0";
					memoryLabel.setVisibility(View.VISIBLE);
					memoryLabel.setText(getString(R.string.setmemcleaningtitle) + ": " + getString(R.string.off));

				}
			}
		});
		memoryDialog.show();
	}

	/**
	 * Receiving-email step, between USB and cloud. Turning the switch on runs showEmailSetup,
	 * whose success path opens the sending-address dialog and then the cloud step. Turning it off
	 * only clears smtpEnabled.
	 */
	private void showEmailDialog() {
		emailDialog = new Dialog(this, R.style.DialogRoundedCornersWithTitle);
		final View view = getLayoutInflater().inflate(R.layout.camaddmail, null);
		emailDialog.setContentView(view);
		emailDialog.setTitle(R.string.setemailtitle);
		((TextView) view.findViewById(R.id.txt)).setText(R.string.setemailmessage);
		((TextView) view.findViewById(R.id.txtname)).setText(camName);
		emailLabel = view.findViewById(R.id.txtemail);
		emailSwitch = view.findViewById(R.id.sw);
		if (smtpEnabled) {
			if (emailLabel != null) {
				emailLabel.setVisibility(View.VISIBLE);
				emailLabel.setText("Email: " + smtpToMail);
			}
		}

		// Set before the listener is attached, so restoring the state does not restart mailbox
		// setup.
		emailSwitch.setChecked(smtpEnabled);
		final Button btn3 = view.findViewById(R.id.btn3);
		view.findViewById(R.id.btn4).setVisibility(View.GONE);
		view.findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				emailDialog.dismiss();
			}
		});
		view.findViewById(R.id.btn2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				emailDialog.dismiss();
				showUsbDialog();
			}
		});
		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view1) {
				// Next with the switch off clears smtpEnabled; the stored mailbox preferences stay
				// as they are.
				if (!emailSwitch.isChecked()) {
					smtpEnabled = false;
				}
				emailDialog.dismiss();
				showCloudDialog();
			}
		});

		emailSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					showEmailSetup();
				} else {
					smtpEnabled = false;
					if (emailLabel != null) {
						emailLabel.setVisibility(View.VISIBLE);
						emailLabel.setText("Email: " + getString(R.string.off));
					}
				}
			}
		});
		emailDialog.show();
	}

	/**
	 * Number picker over fixed display strings, where the picked index selects the string: index 3
	 * gives "100". OK stores the value, closes this dialog and the memory step, and opens the SMS
	 * step. Cancel or back turns the switch off, and its listener sets "0".
	 */
	private void showMemoryPicker() {
		memoryPickerDialog = new Dialog(this, R.style.DialogRoundedCornersWithTitle);
		memoryPickerDialog.setContentView(R.layout.memorycontrol);
		memoryPickerDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		memoryPickerDialog.setTitle(R.string.memorycontrol);

		final NumberPicker np = memoryPickerDialog.findViewById(R.id.npMemory);
		final String[] values = {"12", "24", "48", "100", "200", "500"};
		np.setDisplayedValues(values);
		np.setMaxValue(values.length - 1);
		np.setMinValue(0);
		// The picker always starts at the first value, "12", whatever was chosen before.
		np.setValue(0);

		Button btnDone = memoryPickerDialog.findViewById(R.id.btn_OK);
		Button btnCancel = memoryPickerDialog.findViewById(R.id.btn_cancel);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keepFilesNumber = values[np.getValue()];
				memoryLabel.setVisibility(View.VISIBLE);
				memoryLabel.setText(getString(R.string.setmemcleaningtitle) + ": " + keepFilesNumber);
				memoryPickerDialog.dismiss();
				memoryDialog.dismiss();
				showSmsDialog();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				memoryPickerDialog.dismiss();
				memorySwitch.setChecked(false);
			}
		});
		// Closing by back or outside touch counts as cancel, so the switch and the value go back
		// to off.
		memoryPickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				memorySwitch.setChecked(false);
			}
		});
		memoryPickerDialog.show();
	}

	/**
	 * Last wizard step. Its finish button, btn4, reads the SMS and MMS switches and the phone
	 * field, then calls saveCamera; Back returns to the memory step.
	 */
	private void showSmsDialog() {
		smsDialog = new Dialog(this, R.style.DialogRoundedCornersWithTitle);
		final View view = getLayoutInflater().inflate(R.layout.smsmmsdialog, null);
		smsDialog.setContentView(view);
		smsDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		smsDialog.setTitle(R.string.title_addcamera);

		((TextView) view.findViewById(R.id.txtname)).setText(camName);

		memoryLabel = view.findViewById(R.id.txtmem);
		if (!keepFilesNumber.isEmpty()) {
			if (keepFilesNumber.equals("0")) {
				memoryLabel.setVisibility(View.VISIBLE);
				memoryLabel.setText(getString(R.string.setmemcleaningtitle) + ": " + getString(R.string.off));
			} else {
				memoryLabel.setVisibility(View.VISIBLE);
				memoryLabel.setText(getString(R.string.setmemcleaningtitle) + ": " + keepFilesNumber);
			}
		}
		emailLabel = view.findViewById(R.id.txtemail);
		emailLabel.setVisibility(View.VISIBLE);
		if (smtpEnabled) {
			emailLabel.setText("Email: " + smtpToMail);
		} else {
			emailLabel.setText("Email: " + getString(R.string.off));
		}
		cloudLabel = view.findViewById(R.id.txtcloud);
		cloudLabel.setVisibility(View.VISIBLE);
		if (cloudState.equals("on")) {
			cloudLabel.setText(getString(R.string.cloud2) + " " + cloudLogin);
		} else {
			cloudLabel.setText(getString(R.string.cloud2) + " " + getString(R.string.off));
		}

		Button btn3 = view.findViewById(R.id.btn3);
		Button btn4 = view.findViewById(R.id.btn4);
		// btn3 (Next) is hidden because finishing goes through btn4.
		btn3.setVisibility(View.GONE);
		view.findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				smsDialog.dismiss();
			}
		});
		view.findViewById(R.id.btn2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				smsDialog.dismiss();
				showMemoryDialog();
			}
		});
		btn4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view1) {
				smsEnabled = ((SwitchCompat) view.findViewById(R.id.sw1)).isChecked();
				mmsEnabled = ((SwitchCompat) view.findViewById(R.id.sw2)).isChecked();
				phoneNumber = ((EditText) view.findViewById(R.id.edtxt)).getText().toString();
				// Only the SMS build needs a phone number when SMS or MMS is selected; it clears
				// both switches and keeps the dialog open.
				if (getPackageName().contains("phototrapsms") && phoneNumber.isEmpty() && (smsEnabled || mmsEnabled)) {
					((SwitchCompat) view.findViewById(R.id.sw1)).setChecked(false);
					((SwitchCompat) view.findViewById(R.id.sw2)).setChecked(false);
					es.dmoral.toasty.Toasty.warning(Console.this, getString(R.string.nophonewarning), Toast.LENGTH_SHORT).show();
				} else {
					smsDialog.dismiss();
					saveCamera();
				}
			}
		});
		// The switch listeners are attached only when the package name contains "dorroto".
		if (getPackageName().contains("dorroto")) {
			((SwitchCompat) view.findViewById(R.id.sw1)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton compound, boolean isChecked) {

					// In other builds, turning a switch on shows a help warning and sets the
					// switch back off 200 ms later, so the finish button reads it as off. In the
					// SMS build it turns the mode on and shows the phone row ll2.
					if (isChecked) {
						if (!getPackageName().contains("phototrapsms")) {
							android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Console.this, R.style.AlertDialogRoundedCornersWithTitle);
							builder.setTitle(R.string.warningtitle);
							builder.setMessage(R.string.smshelp);
							builder.setNegativeButton(R.string.help, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startActivity(new Intent(Console.this, HelpDialog.class));
								}
							});
							builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							builder.show();
							new Handler().postDelayed(new Runnable() {
								public void run() {
									compound.setChecked(false);
								}
							}, 200);
						} else {
							smsEnabled = true;
							view.findViewById(R.id.ll2).setVisibility(View.VISIBLE);
						}
					} else {
						// The phone row hides only when both SMS and MMS are off.
						smsEnabled = false;
						if (!mmsEnabled) {
							view.findViewById(R.id.ll2).setVisibility(View.GONE);
						}
					}
				}
			});
			((SwitchCompat) view.findViewById(R.id.sw2)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton compound, boolean isChecked) {

					if (isChecked) {
						if (!getPackageName().contains("phototrapsms")) {
							android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Console.this, R.style.AlertDialogRoundedCornersWithTitle);
							builder.setTitle(R.string.warningtitle);
							builder.setMessage(R.string.smshelp);
							builder.setNegativeButton(R.string.help, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startActivity(new Intent(Console.this, HelpDialog.class));
								}
							});
							builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							builder.show();
							new Handler().postDelayed(new Runnable() {
								public void run() {
									compound.setChecked(false);
								}
							}, 200);
						} else {
							mmsEnabled = true;
							view.findViewById(R.id.ll2).setVisibility(View.VISIBLE);
						}
					} else {
						mmsEnabled = false;
						if (!smsEnabled) {
							view.findViewById(R.id.ll2).setVisibility(View.GONE);
						}
					}
				}
			});
		}
		smsDialog.show();
	}

	/**
	 * USB step, after naming. Next stores the switch state in usbCamera and opens the email step;
	 * Back returns to naming. The switch is not set from usbCamera when the dialog opens.
	 */
	private void showUsbDialog() {
		usbDialog = new Dialog(this, R.style.DialogRoundedCornersWithTitle);
		final View view = getLayoutInflater().inflate(R.layout.camaddmail, null);
		usbDialog.setContentView(view);
		usbDialog.setTitle(R.string.setusbtitle);
		((TextView) view.findViewById(R.id.txt)).setText(R.string.setusbcammessage);
		((TextView) view.findViewById(R.id.txtname)).setText(camName);
		TextView labelUSB = view.findViewById(R.id.txtemail);
		final Button btn3 = view.findViewById(R.id.btn3);
		view.findViewById(R.id.btn4).setVisibility(View.GONE);
		view.findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				usbDialog.dismiss();
			}
		});
		view.findViewById(R.id.btn2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				usbDialog.dismiss();
				showNewCameraNameDialog();
			}
		});
		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v1) {
				usbCamera = ((SwitchCompat) view.findViewById(R.id.sw)).isChecked();
				usbDialog.dismiss();
				showEmailDialog();
			}
		});
		usbDialog.show();
	}

	/**
	 * Stores names as one string with ";" after each, so {"Front","Back"} becomes "Front;Back;".
	 * Null stores a null value, which getCameraNames reports as no cameras. Names follow the set's
	 * iteration order, which the LinkedHashSet from getCameraNames keeps.
	 */
	private void saveCameraNames(Set<String> cameraNameSetLocal) {
		if (cameraNameSetLocal == null) {
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("camNames", null).apply();
			return;
		}
		String namesString = "";
		String[] inputArray = cameraNameSetLocal.toArray(new String[]{});
		for (int i = 0; i < inputArray.length; i++) {
			// String concatenation in a loop builds a new string on each pass.
			namesString += inputArray[i] + ";";
		}
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("camNames", namesString).apply();
	}

	/**
	 * Collects the cloud login for the camera being added. On submit with both fields filled, it
	 * fetches the instance token, stores it as "token" and signs in through a new cloudListener.
	 * The result reaches queryPurchases with no command pending, which registers the token. The
	 * wizard moves on to the memory step without waiting for that result.
	 */
	private void showCloudLoginDialog() {

		// This local dialog hides the cloudDialog field; Console.this.cloudDialog below is the
		// wizard's cloud step.
		final Dialog cloudDialog = new Dialog(this, R.style.DialogRoundedCornersWithTitle);
		View view = getLayoutInflater().inflate(R.layout.signin, null);
		cloudDialog.setContentView(view);
		cloudDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		cloudDialog.setTitle(R.string.cloudlogintitle);
		view.findViewById(R.id.txtmessage).setVisibility(View.VISIBLE);
		final EditText loginEdit = view.findViewById(R.id.editText);
		final TextInputEditText passwordEdit = view.findViewById(R.id.editText2);
		loginEdit.setHint(R.string.samehint);
		((TextInputLayout) view.findViewById(R.id.etPasswordLayout)).setHint(getString(R.string.samehint));
		if (cloudLogin != null) {
			loginEdit.setText(cloudLogin);
		}
		if (cloudPassword != null) {
			passwordEdit.setText(cloudPassword);
		}

		final CheckBox autoAuthBox = view.findViewById(R.id.checkBox3);
		// Auto authentication starts checked each time the dialog opens.
		autoAuthBox.setChecked(true);
		cloudDialog.findViewById(R.id.btnSendMode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cloudLogin = loginEdit.getText().toString();
				cloudPassword = passwordEdit.getText().toString();
				autoAuth = autoAuthBox.isChecked() ? "on" : "off";
				
				if ((cloudLogin.isEmpty() || cloudPassword.isEmpty())) {
					// Unchecking the switch runs its listener, which sets cloudState to "off".
					cloudSwitch.setChecked(false);
					es.dmoral.toasty.Toasty.error(Console.this, getString(R.string.wrongcloudlogin), Toast.LENGTH_SHORT).show();
				} else {
					cloudLabel.setVisibility(View.VISIBLE);
					cloudLabel.setText(getString(R.string.cloud2) + " " + cloudLogin);
					// The token is stored before signIn, because the "isAuthenticated" handler
					// writes the stored "token" value to the database.
					FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
						@Override
						public void onSuccess(InstanceIdResult instanceIdResult) {
							String newToken = instanceIdResult.getToken();
							prefs.edit().putString("token", newToken).apply();
							cloudListener = new FirebaseManager(Console.this);
							cloudListener.setListener(Console.this);
							cloudListener.signIn(cloudLogin, cloudPassword);
						}
					});
					
					showMemoryDialog();
					Console.this.cloudDialog.dismiss();
					// The dismiss listener is removed first; otherwise it would turn the cloud
					// switch off after a good login.
					cloudDialog.setOnDismissListener(null);
					cloudDialog.dismiss();
				}
			}
		});
		cloudDialog.findViewById(R.id.btnModeCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cloudDialog.dismiss();
			}
		});
		
		// Any other close, including cancel or back, turns cloud off again.
		cloudDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				cloudSwitch.setChecked(false);
				cloudLabel.setVisibility(View.VISIBLE);
				cloudLabel.setText(getString(R.string.cloud2) + " " + getString(R.string.off));
			}
		});
		cloudDialog.show();
	}

	/**
	 * Asks for the sending address once the receiving mailbox is set. OK removes spaces, closes
	 * the email step and opens the cloud step. Any other close runs showEmailSetup again.
	 */
	private void sendingEmailDialogShow() {
		final Dialog smtpFromDialog = new Dialog(this, R.style.DialogRoundedCornersWithTitle);
		final View view = getLayoutInflater().inflate(R.layout.smtpfromdialog, null);
		smtpFromDialog.setContentView(view);
		smtpFromDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		smtpFromDialog.setTitle(R.string.setsendingemailtitle);
		
		if (sendingEmail != null && !sendingEmail.isEmpty()) {
			((EditText) view.findViewById(R.id.edSmtpFrom)).setText(sendingEmail);
		}
		smtpFromDialog.findViewById(R.id.btnSendMode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendingEmail = ((EditText) view.findViewById(R.id.edSmtpFrom)).getText().toString();
				// Every space is removed, so "a b" becomes "ab".
				sendingEmail = sendingEmail.replace(" ", "");
				if (emailLabel != null) {
					emailLabel.setVisibility(View.VISIBLE);
					emailLabel.setText("Email: " + smtpToMail);
				}
				emailDialog.dismiss();
				// The listener is removed before dismiss, so a confirmed address does not reopen
				// mailbox setup.
				smtpFromDialog.setOnDismissListener(null);
				smtpFromDialog.dismiss();
				showCloudDialog();
			}
		});
		smtpFromDialog.findViewById(R.id.btnModeCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				smtpFromDialog.dismiss();
			}
		});
		smtpFromDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (emailLabel != null) {
					emailLabel.setVisibility(View.VISIBLE);
					emailLabel.setText("Email: " + smtpToMail);
				}
				showEmailSetup();
			}
		});
		smtpFromDialog.show();
	}

	/**
	 * Sets up the receiving mailbox that the IMAP listener reads. On Android 12 and later it first
	 * needs an exemption from battery optimisation; without one it turns the email switch off and
	 * stops. Otherwise it loads the saved mailbox and shows a chooser: Google sign-in, manual IMAP
	 * entry, or links to create a mailbox. A valid mailbox needs an address plus a password or an
	 * OAuth token, and leads to sendingEmailDialogShow.
	 */
	private void showEmailSetup() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Console.this, R.style.AlertDialogRoundedCornersWithTitle);
				builder.setTitle(R.string.warningtitle);
				builder.setMessage(R.string.batteryoptimizationrequired2);

				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						if (getPackageName().contains("phototrapsms")) {
							// The SMS build asks for the exemption directly; other builds open the
							// app details screen. Either way the switch goes off, so the user
							// tries again after coming back.
							intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
							intent.setData(Uri.parse("package:" + getPackageName()));
						} else {
							intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.parse("package:" + getPackageName()));
						}
						startActivity(intent);

						emailSwitch.setChecked(false);
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						emailSwitch.setChecked(false);
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						emailSwitch.setChecked(false);
					}
				});
				builder.show();
				return;
			}
		}

		// Reset on every run; the manual dialog's dismiss listener uses it to tell confirm from
		// cancel.
		smtpConfirmed = false;
		smtpToMail = getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("smtpToMail", "");
		smtpToPassword = getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("smtpToPassword", "");
		imapServer = getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("imapServer", "");
		// 993 is the standard IMAP-over-TLS port, used when none is saved.
		imapPort = getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("imapPort", "993");
		final Dialog chooserDialog = new Dialog(this, R.style.DialogRoundedCornersWithTitle);
		final View view = getLayoutInflater().inflate(R.layout.chooseprovider, null);
		chooserDialog.setContentView(view);
		chooserDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		chooserDialog.setTitle(R.string.setrecemailtitle);

		view.findViewById(R.id.imgmail).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startGoogleSignIn();
				chooserDialog.dismiss();
			}
		});
		view.findViewById(R.id.imgear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With Google accounts allowed this button shows or hides the setup choices;
				// otherwise it goes straight to manual entry.
				if (prefs.getBoolean("allowGoogleAccount", false)) {
					if (view.findViewById(R.id.imgmail).getVisibility() == View.VISIBLE) {
						view.findViewById(R.id.imgmail).setVisibility(View.GONE);
						view.findViewById(R.id.imemail).setVisibility(View.GONE);
						view.findViewById(R.id.txtgmail).setVisibility(View.GONE);
						view.findViewById(R.id.txtemail).setVisibility(View.GONE);
						view.findViewById(R.id.btncreatebox).setVisibility(View.GONE);
					} else {
						view.findViewById(R.id.imgmail).setVisibility(View.VISIBLE);
						view.findViewById(R.id.imemail).setVisibility(View.VISIBLE);
						view.findViewById(R.id.txtgmail).setVisibility(View.VISIBLE);
						view.findViewById(R.id.txtemail).setVisibility(View.VISIBLE);
						view.findViewById(R.id.btncreatebox).setVisibility(View.VISIBLE);
					}
				} else {
					view.findViewById(R.id.imemail).performClick();
					return;
				}
			}
		});

		view.findViewById(R.id.imemail).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final Dialog smtpDialog = new Dialog(Console.this, R.style.DialogRoundedCornersWithTitle);
				final View smtpmailView = getLayoutInflater().inflate(R.layout.smtptodialog, null);
				smtpDialog.setContentView(smtpmailView);
				smtpDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
				smtpDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

				final EditText emailEdit = smtpmailView.findViewById(R.id.etSmtpTo);
				emailEdit.setText(smtpToMail);

				// A saved Gmail address presets the app-password hint, the fixed IMAP host and the
				// 16-character warning.
				if (smtpToMail.contains("gmail.com")) {
					((EditText) smtpmailView.findViewById(R.id.etSmtpToPwd)).setHint(R.string.gmailpwdhint);
					((EditText) smtpmailView.findViewById(R.id.edtxtimapServer)).setText("imap.gmail.com");
					smtpmailView.findViewById(R.id.gmailpwd16).setVisibility(View.VISIBLE);
					smtpmailView.findViewById(R.id.txtwarning).setVisibility(View.VISIBLE);
				}

				emailEdit.setHint(R.string.emailaddress);
				emailEdit.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						String email = emailEdit.getText().toString();
						if (email.contains("gmail.com")) {
							((EditText) smtpmailView.findViewById(R.id.etSmtpToPwd)).setHint(R.string.gmailpwdhint);
							((EditText) smtpmailView.findViewById(R.id.edtxtimapServer)).setText("imap.gmail.com");
							smtpmailView.findViewById(R.id.gmailpwd16).setVisibility(View.VISIBLE);
							smtpmailView.findViewById(R.id.txtwarning).setVisibility(View.VISIBLE);
						} else {
							smtpmailView.findViewById(R.id.gmailpwd16).setVisibility(View.GONE);
							smtpmailView.findViewById(R.id.txtwarning).setVisibility(View.GONE);
							((EditText) smtpmailView.findViewById(R.id.etSmtpToPwd)).setHint(R.string.smtpToPwd);

							int ind = email.indexOf("@");
							if (email.contains("@yandex.ru")) {
								((EditText) smtpmailView.findViewById(R.id.edtxtimapServer)).setText("imap.yandex.ru");
							} else if (email.contains("@outlook.")) {
								((EditText) smtpmailView.findViewById(R.id.edtxtimapServer)).setText("outlook.office365.com");
							} else {
								((EditText) smtpmailView.findViewById(R.id.edtxtimapServer)).setText("imap." + email.substring(ind + 1));
							}
						}
					}
				});

				final EditText passwordEdit = smtpmailView.findViewById(R.id.etSmtpToPwd);
				passwordEdit.setText(smtpToPassword);
				passwordEdit.setHint(R.string.smtpToPwd);
				passwordEdit.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						String email = emailEdit.getText().toString();
						String password = passwordEdit.getText().toString();
						// For Gmail addresses the warning stays until the password is exactly 16
						// characters, the length of an app password.
						if (email.contains("@gmail.com")) {
							if (password.length() != 16) {
								smtpmailView.findViewById(R.id.txtwarning).setVisibility(View.VISIBLE);
								smtpmailView.findViewById(R.id.gmailpwd16).setVisibility(View.VISIBLE);
							} else {
								smtpmailView.findViewById(R.id.txtwarning).setVisibility(View.GONE);
								smtpmailView.findViewById(R.id.gmailpwd16).setVisibility(View.GONE);
							}
						}
					}
				});

				// The saved address picks the first host; other domains keep the saved imapServer.
				if (smtpToMail.contains("@gmail.com")) {
					((EditText) smtpmailView.findViewById(R.id.edtxtimapServer)).setText("imap.gmail.com");
				} else if (smtpToMail.contains("@yandex.ru")) {
					((EditText) smtpmailView.findViewById(R.id.edtxtimapServer)).setText("imap.yandex.ru");
				} else if (smtpToMail.contains("@outlook.com")) {
					((EditText) smtpmailView.findViewById(R.id.edtxtimapServer)).setText("outlook.office365.com");
				} else {
					((EditText) smtpmailView.findViewById(R.id.edtxtimapServer)).setText(imapServer);
				}
				((EditText) smtpmailView.findViewById(R.id.edtxtimapPort)).setText(imapPort);

				// Host and port can be edited only when "allowIMAPparams" is set; otherwise the
				// known domains are forced to their fixed host.
				if (prefs.getBoolean("allowIMAPparams", false)) {
					((EditText) smtpmailView.findViewById(R.id.edtxtimapServer)).setEnabled(true);
					((EditText) smtpmailView.findViewById(R.id.edtxtimapPort)).setEnabled(true);
				} else {
					((EditText) smtpmailView.findViewById(R.id.edtxtimapServer)).setEnabled(false);
					((EditText) smtpmailView.findViewById(R.id.edtxtimapPort)).setEnabled(false);
					if (smtpToMail.contains("@gmail.com")) {
						((EditText) smtpmailView.findViewById(R.id.edtxtimapServer)).setText("imap.gmail.com");
					} else if (smtpToMail.contains("@yandex.ru")) {
						((EditText) smtpmailView.findViewById(R.id.edtxtimapServer)).setText("imap.yandex.ru");
					} else if (smtpToMail.contains("@outlook.com")) {
						((EditText) smtpmailView.findViewById(R.id.edtxtimapServer)).setText("outlook.office365.com");
					}
				}

				((CheckBox) smtpmailView.findViewById(R.id.cbxpush)).setChecked(true);
				// Push starts checked each time, and the checkbox writes to the mailbox
				// preferences at once, not on confirm.
				pushMode = "enabled";
				((CheckBox) smtpmailView.findViewById(R.id.cbxpush)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compound, boolean isChecked) {
						if (isChecked) {
							pushMode = "enabled";
							getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).
									edit().putString("push", "enabled").apply();
						} else {
							pushMode = "disabled";
							getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).
									edit().putString("push", "disabled").apply();
						}
					}
				});

				((CheckBox) smtpmailView.findViewById(R.id.checkBox28)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

						// This checkbox only shows or hides the host and port fields; their values
						// are read on confirm either way.
						if (isChecked) {
							smtpmailView.findViewById(R.id.edtxtimapServer).setVisibility(View.VISIBLE);
							smtpmailView.findViewById(R.id.edtxtimapPort).setVisibility(View.VISIBLE);
						} else {
							smtpmailView.findViewById(R.id.edtxtimapServer).setVisibility(View.GONE);
							smtpmailView.findViewById(R.id.edtxtimapPort).setVisibility(View.GONE);
						}
					}
				});
				smtpmailView.findViewById(R.id.gmailpwd16).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						final Dialog getPasswordDialog = new Dialog(Console.this, R.style.DialogRoundedCornersNoTitle);
						LayoutInflater layoutInflater = LayoutInflater.from(Console.this);
						View workerView = layoutInflater.inflate(R.layout.getapppwd, null);
						getPasswordDialog.setContentView(workerView);

						workerView.findViewById(R.id.btn2stepver).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse("https://accounts.google.com/AccountChooser?service=lso&continue=https://myaccount.google.com/signinoptions/two-step-verification/enroll-welcome"));
								startActivity(intent);
							}
						});

						workerView.findViewById(R.id.btnapppwd).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse("https://accounts.google.com/AccountChooser?service=lso&continue=https://security.google.com/settings/security/apppasswords"));
								startActivity(intent);
							}
						});
						getPasswordDialog.show();
					}
				});

				smtpmailView.findViewById(R.id.btnSendMode).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v1) {
						// Set first, so the dismiss listener run by smtpDialog.dismiss below keeps
						// the result.
						smtpConfirmed = true;
						smtpToMail = ((EditText) smtpmailView.findViewById(R.id.etSmtpTo)).getText().toString();
						smtpToPassword = ((EditText) smtpmailView.findViewById(R.id.etSmtpToPwd)).getText().toString();
						imapServer = ((EditText) smtpmailView.findViewById(R.id.edtxtimapServer)).getText().toString();
						imapPort = ((EditText) smtpmailView.findViewById(R.id.edtxtimapPort)).getText().toString();

						getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).edit().putString("smtpToMail", smtpToMail).
								putString("smtpToPassword", smtpToPassword).
								putString("imapServer", imapServer).
								putString("imapPort", imapPort).apply();

						// A typed password clears any stored OAuth token for this mailbox.
						if (!smtpToPassword.isEmpty()) {
							getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).edit().putString("gmailtoken", "").apply();
						}

						// Valid when an address exists and a password or an OAuth token is stored.
						// The camera's own preferences are marked "smtp" enabled at once, before
						// saveCamera runs.
						if (!smtpToMail.isEmpty() && (!smtpToPassword.isEmpty() || !getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("gmailtoken", "").equals(""))) {
							smtpEnabled = true;
							getSharedPreferences(camName, Context.MODE_PRIVATE).edit().putString("smtp", "enabled").apply();
							sendingEmailDialogShow();

						} else {
							emailSwitch.setChecked(false);
							smtpEnabled = false;
							es.dmoral.toasty.Toasty.warning(Console.this, R.string.wrongrecemail, Toast.LENGTH_SHORT).show();
						}
						smtpDialog.dismiss();
						chooserDialog.dismiss();
					}
				});
				smtpmailView.findViewById(R.id.btnModeCancel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v1) {
						emailSwitch.setChecked(false);
						smtpToMail = "";
						smtpEnabled = false;
						smtpDialog.dismiss();
					}
				});
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					smtpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Any close without confirming turns email off and forgets the typed
							// address.
							if (!smtpConfirmed) {
								emailSwitch.setChecked(false);
								smtpToMail = "";
								smtpEnabled = false;
							}
							dialog.dismiss();
						}
					});
				}
				smtpDialog.show();
			}
		});

		view.findViewById(R.id.btncreatebox).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v1) {
				final Dialog createDialog = new Dialog(Console.this, R.style.DialogRoundedCornersWithTitle);
				LayoutInflater layoutInflater = LayoutInflater.from(Console.this);
				final View promptView = layoutInflater.inflate(R.layout.createmail, null);
				createDialog.setTitle(R.string.providerstitle);
				createDialog.setContentView(promptView);

				// A third provider choice shows only for the ru, be and uk languages.
				if (Locale.getDefault().getLanguage().equals("ru") || Locale.getDefault().getLanguage().equals("be") ||
						Locale.getDefault().getLanguage().equals("uk")) {
					promptView.findViewById(R.id.rbyandex).setVisibility(View.VISIBLE);
				}

				((RadioButton) promptView.findViewById(R.id.rbgmail)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							// The signup page opens 300 ms after the radio is checked, and then
							// the provider dialog closes.
							new Handler().postDelayed(new Runnable() {
								public void run() {
									Intent intent = new Intent(Intent.ACTION_VIEW,
											Uri.parse("https://accounts.google.com/signup/v2/webcreateaccount?continue=https%3A%2F%2Fwww.google.com%2F&hl=en&gmb=exp&biz=false&flowName=GlifWebSignIn&flowEntry=SignUp"));
									startActivity(intent);
									createDialog.dismiss();
								}
							}, 300);
						}
					}
				});
				((RadioButton) promptView.findViewById(R.id.rboutlook)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							new Handler().postDelayed(new Runnable() {
								public void run() {
									Intent intent = new Intent(Intent.ACTION_VIEW,
											Uri.parse("https://signup.live.com/signup?lcid=1033&wa=wsignin1.0&rpsnv=13&ct=1596532707&rver=7.0.6737.0&wp=MBI_SSL&wreply=https%3a%2f%2foutlook.live.com%2fowa%2f%3fnlp%3d1%26signup%3d1%26RpsCsrfState%3dc305217d-1cfc-9201-f7fa-6a5d85b294ac&id=292841&CBCXT=out&lw=1&fl=dob%2cflname%2cwld&cobrandid=90015&lic=1&uaid=28fc7c4296a9446cb4c6d18610a26d35"));
									startActivity(intent);
									createDialog.dismiss();
								}
							}, 300);
						}
					}
				});
				((RadioButton) promptView.findViewById(R.id.rbyandex)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							new Handler().postDelayed(new Runnable() {
								public void run() {
									Intent intent = new Intent(Intent.ACTION_VIEW,
											Uri.parse("https://passport.yandex.ru/registration?origin=home_desktop_ru&retpath=https%3A%2F%2Fyandex.ru%2F%3Fncrnd%3D9131414471&process_uuid=da898b60-893c-41bc-a246-191a42390bdd"));
									startActivity(intent);
									createDialog.dismiss();
								}
							}, 300);
						}
					}
				});

				createDialog.show();
			}
		});

		// Cancel turns email off and forgets the address in memory; the saved mailbox preferences
		// stay.
		view.findViewById(R.id.btnModeCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooserDialog.dismiss();
				if (emailSwitch != null) {
					emailSwitch.setChecked(false);
				}
				smtpToMail = "";
				smtpEnabled = false;
			}
		});

		view.findViewById(R.id.btnSendMode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v1) {
				// Confirm on the chooser uses the mailbox already loaded or set by Google sign-in,
				// with the same rule as the manual dialog.
				if (!smtpToMail.isEmpty() && (!smtpToPassword.isEmpty() || !getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).getString("gmailtoken", "").equals(""))) {
					smtpEnabled = true;
					getSharedPreferences(camName, Context.MODE_PRIVATE).edit().putString("smtp", "enabled").apply();
					sendingEmailDialogShow();
				} else {
					emailSwitch.setChecked(false);
					smtpEnabled = false;
					es.dmoral.toasty.Toasty.warning(Console.this, R.string.wrongrecemail, Toast.LENGTH_SHORT).show();
				}
				chooserDialog.dismiss();
			}
		});
		// With a saved mailbox the chooser shows only its address and hides the setup choices
		// until the gear button shows them again.
		if (smtpToMail != null && !smtpToMail.equals("")) {
			((TextView) view.findViewById(R.id.textView58)).setText(smtpToMail);
			((TextView) view.findViewById(R.id.textView58)).setTextSize(18);
			view.findViewById(R.id.imgmail).setVisibility(View.GONE);
			view.findViewById(R.id.imemail).setVisibility(View.GONE);
			view.findViewById(R.id.txtgmail).setVisibility(View.GONE);
			view.findViewById(R.id.txtemail).setVisibility(View.GONE);
			view.findViewById(R.id.btncreatebox).setVisibility(View.GONE);
			chooserDialog.show();

		} else {
			// With no mailbox, builds that allow Google accounts show the choices; others skip the
			// chooser and open manual entry.
			if (prefs.getBoolean("allowGoogleAccount", false)) {
				view.findViewById(R.id.imgear).setVisibility(View.GONE);
				((TextView) view.findViewById(R.id.textView58)).setVisibility(View.GONE);
				view.findViewById(R.id.ll61).setVisibility(View.GONE);
				chooserDialog.show();
			} else {
				view.findViewById(R.id.imemail).performClick();
			}
		}
	}

	/**
	 * Starts a new Google sign-in for the receiving mailbox, reusing one helper. The result comes
	 * back in onActivityResult with request code 100.
	 */
	private void startGoogleSignIn() {
		if (emailSignInHelper == null) {
			emailSignInHelper = new GDriveHelper(this);
		}
		emailSignInHelper.signOutEmail();
		emailSignInHelper.initEmailSignIn();
		Intent intent = emailSignInHelper.getEmailSignInIntent();
		startActivityForResult(intent, 100);
	}

	/**
	 * Looks through running services for a matching class name. On Android O and later
	 * getRunningServices lists only this app's own services, which is all this check needs.
	 */
	private boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// Same teardown as leaving console mode: a set-up session is signed out and the static
		// fields are cleared, so a new instance signs in again.
		if (FirebaseManager.usersRef != null) {
			new FirebaseManager(this).signOut();
		}
		// Dismisses the shared dialog so its window does not outlive the activity.
		if (dialog != null) {
			dialog.dismiss();
		}
		FirebaseManager.usersRef = null;
		FirebaseManager.connectedRef = null;
		FirebaseManager.auth = null;
		FirebaseManager.userId = null;
		super.onDestroy();
	}

	/**
	 * Back does not call super; it asks for confirmation, and only Ok finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		dialog = new Dialog(this, R.style.DialogRoundedCornersWithTitle);
		View view = getLayoutInflater().inflate(R.layout.exitdialog, null);
		dialog.setContentView(view);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Console.this.dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			}
		});
		dialog.setTitle(getString(R.string.exit));
		dialog.findViewById(R.id.btnSendMode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				finish();

			}
		});
		dialog.findViewById(R.id.btnModeCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Finds a writable removable storage root and sets sdCardAvailable, which callers read right
	 * after. Before Lollipop it tries common mount names under /mnt/; later it takes the first
	 * removable entry from getExternalMediaDirs. When none is found it returns the primary
	 * external storage root and sdCardAvailable stays false.
	 */
	public String getExternalStoragePath(Context context) {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		sdCardAvailable = false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				try {
					for (String str : Arrays.asList("ext_card", "external_sd", "ext_sd", "external", "extSdCard", "externalSdCard")) {
						File candidate = new File("/mnt/", str);
						if (candidate.isDirectory() && candidate.canWrite()) {
							sdCardAvailable = true;
							path = candidate.getAbsolutePath();
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			File[] list = context.getExternalMediaDirs();
			for (File file : list) {
				// A null entry stands for an unavailable volume; the path falls back to primary
				// storage and the search goes on.
				if (file == null) {
					path = Environment.getExternalStorageDirectory().getAbsolutePath();
				} else if (Environment.isExternalStorageRemovable(file)) {
					sdCardAvailable = true;
					// This is the app's media folder on that volume, not the volume root.
					path = file.getPath();
					break;
				}
			}
		}
		return path;
	}

	/**
	 * Gives the document URI of one child of a camera folder in a tree, used as that row's
	 * thumbnail. It lists the folder's children and takes the last row's document id. It then
	 * builds the children URI for that id and cuts the last segment, which leaves the URI of the
	 * child document itself.
	 */
	String getDocumentFolderPath(Uri folderUri) {
		Uri docUri;
		// getDocumentId fails for a bare tree URI, and the tree id is used instead.
		try {
			docUri = DocumentsContract.buildChildDocumentsUriUsingTree(folderUri,
					DocumentsContract.getDocumentId(folderUri));
		} catch (Exception e) {
			// fall back to the tree document id
			docUri = DocumentsContract.buildChildDocumentsUriUsingTree(folderUri,
					DocumentsContract.getTreeDocumentId(folderUri));
		}
		String[] projection = {DocumentsContract.Document.COLUMN_DISPLAY_NAME,
				DocumentsContract.Document.COLUMN_DOCUMENT_ID,
				DocumentsContract.Document.COLUMN_LAST_MODIFIED};


		// No sort order is given, so the provider decides the order and the last row need not be
		// the newest file.
		Cursor cursor = getContentResolver().query(docUri, projection, null, null, null);
		// there may be more file in folder, but only take the last in the cursor
		String documentId = "";
		if (cursor.moveToLast()) {
			String displayName = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
			long lastModified = Long.valueOf(cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED)));
			documentId = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID));

		}
		cursor.close();

		String path = DocumentsContract.buildChildDocumentsUriUsingTree(folderUri, documentId).toString();
		// The children URI ends in "/children"; cutting at the last "/" leaves the child's
		// document URI.
		path = path.substring(0, path.lastIndexOf("/"));
		System.out.println("9999 path " + path);

		return path;
	}

	/**
	 * True in TV UI mode; the menu then calls device storage "device" instead of "phone".
	 */
	boolean isTelevision() {
		final UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
		if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the path of the most recently modified file. The array must not be empty, because
	 * element 0 starts the search. Only a strictly newer time replaces the choice, so ties keep
	 * the earlier file; times 5, 9, 9 pick index 1.
	 */
	String newestFilePath(File[] files) {
		ArrayList<File> arrayList = new ArrayList<>(Arrays.asList(files));
		long newestTime = arrayList.get(0).lastModified();
		int index = 0;
		for (int i = 0; i < files.length; i++) {
			if (arrayList.get(i).lastModified() > newestTime) {
				newestTime = arrayList.get(i).lastModified();
				index = i;
			}
		}
		return arrayList.get(index).getAbsolutePath();
	}

	/**
	 * Exact, case-sensitive match against stored names; with nothing stored there is no clash.
	 */
	boolean cameraNameExists(String name) {
		Set<String> set = getCameraNames();
		if (set == null) {
			return false;
		}
		return set.contains(name);
	}

	/**
	 * Handles three requests: 45 for the storage folder picker, 100 for Google sign-in for the
	 * mailbox, and 101 for the consent screen a token request can demand.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 45) {
			if (resultCode == RESULT_OK) {
				Uri treeUri = data.getData();
				if (treeUri != null) {
					// The tree is stored as "sd" first and relabelled below. Taking the
					// persistable read and write grant keeps access after restarts.
					prefs.edit().putString("photoDirConsole", treeUri.toString()).putString("storageConsole", "sd").apply();
					getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					documentDir = androidx.documentfile.provider.DocumentFile.fromTreeUri(this, treeUri);
					// Creates missing folders for existing cameras, so every listed camera has a
					// directory in the new tree.
					if (cameraNameSet != null) {
						for (String string : cameraNameSet) {
							if (documentDir.findFile(string) == null) {
								documentDir.createDirectory(string);
							}
						}
					}
					if (storageDialog != null) {
						storageDialog.findViewById(R.id.sdpath).setVisibility(View.VISIBLE);
						// A path "/tree/primary:DCIM" gives "primary/DCIM/"; the SD or Telephone
						// label below then replaces it.
						try {
							((TextView) storageDialog.findViewById(R.id.sdpath)).setText(treeUri.getPath().split("tree/")[1].replace(":", "/") + "/");
						} catch (Exception el) {
							el.printStackTrace();
							((TextView) storageDialog.findViewById(R.id.sdpath)).setText("");
						}
						// Free space is measured again for the label of the newly picked volume.
						updateStorageSizes();
						String sdPath = prefs.getString("photoDirConsole", "");
						Uri uri = Uri.parse(sdPath);
						// A removable volume sets mode "sd" with the card's free space; otherwise
						// mode "internal" with primary free space.
						if (isRemovableVolume(sdPath)) {
							try {
								((TextView) storageDialog.findViewById(R.id.sdpath)).setText("SD/"
										+ uri.getPath().split(":")[1]);
								((TextView) storageDialog.findViewById(R.id.sdpath)).setVisibility(View.VISIBLE);
							} catch (Exception el) {
								el.printStackTrace();
								((TextView) storageDialog.findViewById(R.id.sdpath)).setVisibility(View.GONE);
							}

							((TextView) storageDialog.findViewById(R.id.sdmem)).setText(getString(R.string.freememory,
									sdFreeBytes / 1024 / 1024));
							prefs.edit().putString("storageConsole", "sd").apply();
						} else {
							try {
								((TextView) storageDialog.findViewById(R.id.sdpath)).setText("Telephone/"
										+ uri.getPath().split(":")[1]);
								((TextView) storageDialog.findViewById(R.id.sdpath)).setVisibility(View.VISIBLE);
								prefs.edit().putString("storageConsole", "internal").apply();
							} catch (Exception el) {
								el.printStackTrace();
								((TextView) storageDialog.findViewById(R.id.sdpath)).setVisibility(View.GONE);
							}
							((TextView) storageDialog.findViewById(R.id.sdmem)).setText(getString(R.string.freememory,
									internalFreeBytes / 1024 / 1024));

						}
					}
				} else {
					((RadioButton) storageDialog.findViewById(R.id.rbInternal)).setChecked(true);
					// RESULT_OK without a URI falls back to private storage and creates the
					// current folder if it is missing.
					prefs.edit().putString("storageConsole", "private").apply();
					photoDirFile = new File(prefs.getString("photoDirConsole", ""));
					if (!photoDirFile.exists()) {
						photoDirFile.mkdir();
					}
				}
			} else {
				// A cancelled picker also goes back to the private mode and radio;
				// "photoDirConsole" is not changed.
				prefs.edit().putString("storageConsole", "private").apply();
				if (storageDialog != null) {
					((RadioButton) storageDialog.findViewById(R.id.rbInternal)).setChecked(true);
					storageDialog.findViewById(R.id.sdpath).setVisibility(View.GONE);
				}
			}
		} else if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				GoogleSignIn.getSignedInAccountFromIntent(data).addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
					@Override
					public void onSuccess(final GoogleSignInAccount googleSignInAccount) {
						// GoogleAuthUtil.getToken blocks on the network and may not run on the
						// main thread, so it runs on a new thread and the next dialog is posted
						// back.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// request a read-only Gmail token for the account
									final String scope = "oauth2:https://www.googleapis.com/auth/gmail.readonly";

									String token = GoogleAuthUtil.getToken(Console.this, googleSignInAccount.getAccount(), scope);
									smtpToMail = googleSignInAccount.getEmail();

									getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).edit().putString("smtpToMail", smtpToMail).apply();
									getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).edit().putString("gmailtoken", token).apply();
									smtpEnabled = true;
									// The camera's preferences are marked "smtp" enabled at once,
									// as on the password path.
									getSharedPreferences(camName, Context.MODE_PRIVATE).edit().putString("smtp", "enabled").apply();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											sendingEmailDialogShow();
										}
									});

								} catch (UserRecoverableAuthException e) {
									// The user must grant access first; the consent result comes
									// back as 101, which retries with the last signed-in account.
									startActivityForResult(e.getIntent(), 101);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
					}
				})
						.addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
							@Override
							public void onFailure(Exception e) {
								// A failed sign-in turns the email switch off, which also clears
								// smtpEnabled through the switch listener.
								if (emailSwitch != null) {
									emailSwitch.setChecked(false);
								}
							}
						});
			} else {
				if (emailSwitch != null) {
					emailSwitch.setChecked(false);
				}
			}
		} else if (requestCode == 101) {
			if (resultCode == RESULT_OK) {
				// After consent the last signed-in account is enough to request the token again.
				final GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(Console.this);
				if (account != null) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// request a read-only Gmail token for the account
								final String scope = "oauth2:https://www.googleapis.com/auth/gmail.readonly";
								String token = GoogleAuthUtil.getToken(Console.this, account.getAccount(), scope);
								smtpToMail = account.getEmail();

								getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).edit().putString("smtpToMail", smtpToMail).apply();
								getSharedPreferences("receivingEmail", Context.MODE_PRIVATE).edit().putString("gmailtoken", token).apply();
								smtpEnabled = true;
								getSharedPreferences(camName, Context.MODE_PRIVATE).edit().putString("smtp", "enabled").apply();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										sendingEmailDialogShow();
									}
								});

							} catch (IOException e) {
								e.printStackTrace();
							} catch (GoogleAuthException e) {
								e.printStackTrace();
							}
						}
					}).start();
				} else {
					if (emailSwitch != null) {
						emailSwitch.setChecked(false);
					}
				}
			} else {
				if (emailSwitch != null) {
					emailSwitch.setChecked(false);
				}
			}
		}
	}

	/**
	 * Sends a command by SMS from any activity. With SEND_SMS granted it passes number, text, tag
	 * and message to SMSsender. Otherwise it opens the user's SMS app with the text filled in. On
	 * that manual path, local broadcasts "sms_sent" and "sms_notsent", tagged with buttonTag,
	 * report what happened.
	 */
	static void sendSmsRequest(final Activity activity, String phoneNumber, String smsText, final String buttonTag, String message) {
		// Before API 23 the support PermissionChecker is used, since Activity.checkSelfPermission
		// exists only from API 23.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && androidx.core.content.PermissionChecker.checkSelfPermission(activity, android.Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(android.Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
			activity.startService(new Intent(activity, SMSsender.class).
					putExtra("number", phoneNumber).
					putExtra("text", smsText).
					putExtra("param", buttonTag).
					putExtra("value", message));
		} else {
			Intent intentSms;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(activity);
				intentSms = new Intent(Intent.ACTION_SENDTO);
				intentSms.setType("text/plain");
				intentSms.setData(Uri.parse("smsto:" + phoneNumber));
				intentSms.putExtra("sms_body", smsText);
				intentSms.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);

				// Targets the default SMS app when there is one; otherwise any app that handles
				// smsto may answer.
				if (defaultSmsPackageName != null) {
					intentSms.setPackage(defaultSmsPackageName);
				}

			} else {
				intentSms = new Intent(Intent.ACTION_VIEW);
				intentSms.setType("vnd.android-dir/mms-sms");
				intentSms.putExtra("address", phoneNumber);
				intentSms.putExtra("sms_body", smsText);
				intentSms.putExtra("exit_on_sent", true);
			}
			// When the user turned the warning off, "sms_sent" is broadcast and the app opens at
			// once; if opening throws, "sms_notsent" follows.
			if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("smsdontshowagain", false)) {
				try {
					androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("sms_sent").putExtra("param", buttonTag));
					activity.startActivity(intentSms);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(activity, "Error", Toast.LENGTH_LONG).show();
					androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("sms_notsent").putExtra("param", buttonTag));
				}
			} else {
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity, R.style.AlertDialogRoundedCornersWithTitle);
				builder.setTitle(R.string.warningtitle);

				View view1 = View.inflate(activity, R.layout.sendsms, null);
				builder.setView(view1);

				// Before KitKat the warning text is different, matching the different intent used
				// there.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					((TextView) view1.findViewById(R.id.textView126)).setText(R.string.warningsendsmskitkat);
				}
				((CheckBox) view1.findViewById(R.id.checkBox27)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

						if (isChecked) {
							// The checkbox saves its state at once, before any button is pressed.
							PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("smsdontshowagain", true).apply();
						} else {
							PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("smsdontshowagain", false).apply();
						}
					}
				});

				final Intent finalIntentSms = intentSms;
				// Ok answers for itself, so closing the dialog after it sends no second answer.
				final boolean[] answered = {false};
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						answered[0] = true;
						try {
							androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("sms_sent").putExtra("param", buttonTag));
							activity.startActivity(finalIntentSms);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(activity, "Error", Toast.LENGTH_LONG).show();
							androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("sms_notsent").putExtra("param", buttonTag));
						}
					}
				});
				// Help opens the help screen and reports the command as not sent.
				builder.setNegativeButton(R.string.help, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(activity, HelpDialog.class));
						androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("sms_notsent").putExtra("param", buttonTag));
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("sms_notsent").putExtra("param", buttonTag));
					}
				});
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (!answered[0]) androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("sms_notsent").putExtra("param", buttonTag));
						}
					});
				}
				builder.show();
			}
		}
	}

	/**
	 * Row button handler. It reads the camera name from textView26 two parents up and sanitises it
	 * as when saved, then opens the gallery; for file storage it also passes the folder path.
	 */
	public void openGallery(View view) {
		String camName = sanitizeCameraName(((TextView) ((View) view.getParent().getParent()).findViewById(R.id.textView26)).getText().toString());
		if (prefs.getString("photoDirConsole", "").startsWith("content")) {
			startActivity(new Intent(Console.this, PhotogalleryView.class)
					.putExtra("camname", camName));
		} else {
			startActivity(new Intent(Console.this, PhotogalleryView.class).putExtra("path", prefs.getString("photoDirConsole", "") + "/" + camName).putExtra("camname", camName));
		}
	}

	/**
	 * Opens the Drive app, or offers its store page when it is not installed; a hint toast appears
	 * 2 s after launch.
	 */
	public void opengdrive(View view) {
		Intent intent = getPackageManager().getLaunchIntentForPackage("com.google.android.apps.docs");
		if (intent == null) {
			dialog = new Dialog(this, R.style.DialogRoundedCornersWithTitle);
			dialog.setTitle(R.string.warningtitle);
			View view1 = getLayoutInflater().inflate(R.layout.setmodedialog, null);
			dialog.setContentView(view1);
			dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			((TextView) dialog.findViewById(R.id.txtmessage)).setText(R.string.griveappmessage);
			dialog.findViewById(R.id.btnModeCancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v1) {
					dialog.dismiss();
				}
			});

			dialog.findViewById(R.id.btnSendMode).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v1) {
					dialog.dismiss();
					Intent storeIntent = new Intent(Intent.ACTION_VIEW);
					storeIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.docs"));
					startActivity(storeIntent);
				}
			});
			dialog.show();
		} else {
			startActivity(intent);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					es.dmoral.toasty.Toasty.info(Console.this, getString(R.string.swipedown), Toast.LENGTH_LONG).show();
				}
			}, 2000);
		}
	}

	/**
	 * Opens RemoteControl when the camera has full cloud credentials or at least a phone number;
	 * with neither, it offers to edit the camera.
	 */
	public void remoteControl(View view) {
		View parent = ((View) view.getParent().getParent());
		String camName = sanitizeCameraName(((TextView) parent.findViewById(R.id.textView26)).getText().toString());

		// Cloud counts as set up only with the flag on and both login and password non-empty; the
		// non-short-circuit | gives the same result as ||.
		if (!getSharedPreferences(camName, Context.MODE_PRIVATE).getBoolean("cloudConsole", false) ||
				getSharedPreferences(camName, Context.MODE_PRIVATE).getString("cloudConsolelogin", "").equals("") |
						getSharedPreferences(camName, Context.MODE_PRIVATE).getString("cloudConsolepwd", "").equals("")) {
			if (getSharedPreferences(camName, Context.MODE_PRIVATE).getString("phone", "").equals("")) {
				dialog = new Dialog(this, R.style.DialogRoundedCornersWithTitle);
				dialog.setTitle(R.string.warningtitle);
				View view1 = getLayoutInflater().inflate(R.layout.setmodedialog, null);
				dialog.setContentView(view1);
				dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
				((TextView) dialog.findViewById(R.id.txtmessage)).setText(R.string.cannotremotecontrol);
				dialog.findViewById(R.id.btnModeCancel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v1) {
						dialog.dismiss();
					}
				});

				((Button) dialog.findViewById(R.id.btnSendMode)).setText(R.string.set);
				dialog.findViewById(R.id.btnSendMode).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v1) {
						dialog.dismiss();
						startActivity(new Intent(Console.this, AddEditCamera.class)
								.putExtra("action", "edit")
								.putExtra("camname", camName)
								.putExtra("consoleDir", consoleDir));
					}
				});
				dialog.show();
				return;

			}
		}
		Intent intent = new Intent(Console.this, RemoteControl.class)
				.putExtra("camname", camName)
				.putExtra("consoleDir", consoleDir);
		startActivity(intent);
	}

	/**
	 * Live view needs audio and camera permission, Lollipop or later, a network connection and
	 * cloud credentials for the camera; each missing piece shows its own screen or message.
	 */
	public void liveVideo(View view) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// The three branches name what is missing: both permissions, only the camera
			// ("video"), or only audio ("audio").
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				startActivity(new Intent(this, PermissionDialog.class).putExtra("permission", "audiovideo"));
				return;
			} else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				startActivity(new Intent(this, PermissionDialog.class).putExtra("permission", "video"));
				return;
			} else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
				startActivity(new Intent(this, PermissionDialog.class).putExtra("permission", "audio"));
				return;
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			String pushCam = ((TextView) ((View) view.getParent().getParent()).findViewById(R.id.textView26)).getText().toString();
			String camName = sanitizeCameraName(pushCam);

			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			// Live view has no SMS fallback, so cloud credentials and a connection are both
			// required.
			if (activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting()
					|| !getSharedPreferences(camName, Context.MODE_PRIVATE).getBoolean("cloudConsole", false)
					|| getSharedPreferences(camName, Context.MODE_PRIVATE).getString("cloudConsolelogin", "").equals("")
					|| getSharedPreferences(camName, Context.MODE_PRIVATE).getString("cloudConsolepwd", "").equals("")) {
				dialog = new Dialog(this, R.style.DialogRoundedCornersWithTitle);
				dialog.setTitle(R.string.warning);
				View view1 = getLayoutInflater().inflate(R.layout.setmodedialog, null);
				dialog.setContentView(view1);
				dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
				// With a connection, only the login can be missing, so the dialog offers to edit
				// the camera; without one it only explains.
				if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
					((TextView) dialog.findViewById(R.id.txtmessage)).setText(getString(R.string.cannotlive) + "\n"
							+ getString(R.string.nologin));

					((Button) dialog.findViewById(R.id.btnSendMode)).setText(R.string.setlogin);

					((Button) dialog.findViewById(R.id.btnSendMode)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.dismiss();
							startActivity(new Intent(Console.this, AddEditCamera.class)
									.putExtra("action", "edit")
									.putExtra("camname", camName)
									.putExtra("consoleDir", consoleDir));
						}
					});

					((Button) dialog.findViewById(R.id.btnModeCancel)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.dismiss();
						}
					});
				} else {
					((TextView) dialog.findViewById(R.id.txtmessage)).setText(getString(R.string.cannotlive) + "\n"
							+ getString(R.string.nointernet));

					((Button) dialog.findViewById(R.id.btnSendMode)).setText(R.string.ok);

					((Button) dialog.findViewById(R.id.btnSendMode)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.dismiss();
						}
					});
					((Button) dialog.findViewById(R.id.btnModeCancel)).setVisibility(View.INVISIBLE);
				}
				dialog.show();
				return;
			}
			Intent liveIntent = new Intent(this, Live.class)
					.putExtra("consoleDir", consoleDir)
					.putExtra("camname", camName);
			startActivity(liveIntent);
		} else {
			dialog = new Dialog(this, R.style.DialogRoundedCornersWithTitle);
			dialog.setTitle(R.string.warning);
			View view1 = getLayoutInflater().inflate(R.layout.infodialog, null);
			dialog.setContentView(view1);
			dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			((TextView) dialog.findViewById(R.id.txtinfo)).setText(R.string.supportedlollipop);
			dialog.findViewById(R.id.btnSendMode).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Builds a photo or video command for the row's camera and sends it when a camera button is
	 * pressed. Cameras with cloud credentials use the Firebase messages node, signing in first if
	 * needed. Others fall back to SMS when a phone is set, or offer to edit the camera.
	 * pendingRequest, pendingCamera, hasPhone and cloudAuthPending carry the state to
	 * queryPurchases when a sign-in is needed.
	 */
	public void requestPhotoVideo(final View v1) {

		String dialogMessage = "";

		switch (v1.getId()) {
			case R.id.button_photo:
				pendingRequest = "$*Take*photo";
				dialogMessage = getString(R.string.takephoto);
				break;
			case R.id.button_video:
				pendingRequest = "$*Take*video";
				dialogMessage = getString(R.string.takevideo);
				break;
		}

		final String camName = sanitizeCameraName(((TextView) ((View) v1.getParent().getParent()).findViewById(R.id.textView26)).getText().toString());

		// The cloud route needs the flag plus a non-empty login and password, the same test
		// remoteControl uses.
		final boolean allCloud = getSharedPreferences(camName, Context.MODE_PRIVATE).getBoolean("cloudConsole", false) &&
				!getSharedPreferences(camName, Context.MODE_PRIVATE).getString("cloudConsolelogin", "").equals("") &&
				!getSharedPreferences(camName, Context.MODE_PRIVATE).getString("cloudConsolepwd", "").equals("");
		// Kept in a field so the sign-in failure path in queryPurchases can offer SMS.
		hasPhone = !getSharedPreferences(camName, Context.MODE_PRIVATE).getString("phone", "").equals("");

		dialog = new Dialog(this, R.style.DialogRoundedCorners);
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		final View promptView = layoutInflater.inflate(R.layout.requestphotovideo, null);
		dialog.setContentView(promptView);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		// transparent window background
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		((TextView) promptView.findViewById(R.id.message)).setText(dialogMessage);

		// The USB button shows only for cameras saved with "usbcam".
		if (getSharedPreferences(camName, Context.MODE_PRIVATE).getBoolean("usbcam", false)) {
			promptView.findViewById(R.id.btnUsbCam).setVisibility(View.VISIBLE);
		}
		final View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Example: photo, main button, night mode on, flash off gives
				// "$*Take*photo*0*1*0"; the USB button puts "*u" in the first slot.
				dialog.dismiss();
				// append the pressed button, night mode and flash flags to the command
				pendingRequest = pendingRequest + (view.getId() == R.id.btnSendMode ? "*0" : (view.getId() == R.id.btnNeutral ? "*1" : "*u")) +
						(((SwitchCompat) promptView.findViewById(R.id.chbxnightmode)).isChecked() ? "*1" : "*0") +
						(((SwitchCompat) promptView.findViewById(R.id.chbxflash)).isChecked() ? "*1" : "*0");
				// Writes directly only when a session exists for this camera's login; otherwise it
				// signs in with the camera's credentials, and queryPurchases sends the command
				// when the result arrives.
				if (allCloud) {
					if (FirebaseManager.usersRef != null && FirebaseManager.auth.getCurrentUser() != null &&
							FirebaseManager.auth.getCurrentUser().getEmail().equals(getSharedPreferences(camName, Context.MODE_PRIVATE).getString("cloudConsolelogin", ""))) {
						FirebaseManager.usersRef.child(FirebaseManager.userId).child("messages")
								.setValue(pendingRequest, new DatabaseReference.CompletionListener() {
									@Override
									public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
										if (databaseError == null) {
											es.dmoral.toasty.Toasty.success(Console.this, getString(R.string.commandsent), Toast.LENGTH_LONG).show();
										} else {
											es.dmoral.toasty.Toasty.error(Console.this, getString(R.string.commandnotsent), Toast.LENGTH_LONG).show();
										}
									}
								});
					} else {
						cloudAuthPending = true;
						pendingCamera = camName;
						cloudSession.signIn(getSharedPreferences(camName, Context.MODE_PRIVATE).getString("cloudConsolelogin", ""),
								getSharedPreferences(camName, Context.MODE_PRIVATE).getString("cloudConsolepwd", ""));
					}
				} else {

					// Without cloud the same command goes out by SMS; "photo" or "video" in it
					// picks the tag.
					if (hasPhone) {
						String remotePhone = getSharedPreferences(camName, Context.MODE_PRIVATE).getString("phone", "");
						if (pendingRequest.contains("photo")) {
							sendSmsRequest(Console.this, remotePhone, pendingRequest, "modePhoto", "photoRequested");
						} else if (pendingRequest.contains("video")) {
							sendSmsRequest(Console.this, remotePhone, pendingRequest, "modeVideo", "videoRequested");
						}

					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(Console.this, R.style.AlertDialogRoundedCornersWithTitle);
						builder.setMessage(R.string.cannotsend);
						builder.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								startActivity(new Intent(Console.this, AddEditCamera.class)
										.putExtra("action", "edit")
										.putExtra("camname", camName)
										.putExtra("consoleDir", prefs.getString("photoDirConsole", "")));
							}
						});
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.show();
					}
				}
			}
		};

		// One listener serves all three camera buttons and tells them apart by view id.
		dialog.findViewById(R.id.btnSendMode).setOnClickListener(onClickListener);
		dialog.findViewById(R.id.btnUsbCam).setOnClickListener(onClickListener);
		dialog.findViewById(R.id.btnNeutral).setOnClickListener(onClickListener);
		dialog.findViewById(R.id.btnModeCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Opens the camera editor. Unlike the other row handlers it reads textView26 from the direct
	 * parent, so it depends on where this button sits in the row layout.
	 */
	public void setCamera(View v) {
		String camName = sanitizeCameraName(((TextView) ((View) v.getParent()).findViewById(R.id.textView26)).getText().toString());
		Intent setCameraIntent = new Intent(Console.this, AddEditCamera.class)
				.putExtra("action", "edit")
				.putExtra("camname", camName)
				.putExtra("consoleDir", consoleDir);
		startActivity(setCameraIntent);
	}

	/**
	 * Replaces spaces and slashes with underscores so a name works as a preferences file name,
	 * folder name and shortcut id; "Back yard/2" becomes "Back_yard_2". It runs both when saving
	 * and when reading names from the list, so the two match.
	 */
	private String sanitizeCameraName(String camName) {
		return camName.replace(" ", "_").replace("/", "_");
	}


	/**
	 * Same free-space measurement as at the start of showStorageChooser, used after the folder
	 * picker returns; each value stays zero when its StatFs call fails.
	 */
	private void updateStorageSizes() {
		internalFreeBytes = 0;
		sdFreeBytes = 0;
		try {
			StatFs internalStat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
			internalFreeBytes = (long) internalStat.getBlockSize() * (long) internalStat.getAvailableBlocks();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && sdCardAvailable || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				StatFs sdStat = new StatFs(getExternalStoragePath(this));
				sdFreeBytes = (long) sdStat.getBlockSize() * (long) sdStat.getAvailableBlocks();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses "camNames" into a set that keeps insertion order, so "Front;Back;" gives [Front,
	 * Back] and duplicates collapse. A missing value makes split throw, which is reported as null,
	 * so callers check for null.
	 */
	private Set<String> getCameraNames() {
		Set<String> set = new LinkedHashSet<>();
		try {
			String string = PreferenceManager.getDefaultSharedPreferences(this).getString("camNames", null);
			String camNames[] = string.split(";");
			for (String camName : camNames) {
				set.add(camName);
			}
		} catch (Exception er) {
			return null;
		}
		return set;
	}


}
