/*
 * Runs an activity with no content view of its own that shows an about dialog and ends once that
 * dialog is closed. onCreate reads two group links from FirebaseManager.remoteConfig, falling back
 * to built-in links. It then uses the installed apps and the device language to decide whether the
 * social area shows an app image, a text button or nothing. From the dialog the user can toggle
 * the update-check setting, open a USB check dialog, write to support by email or open
 * PrivacyPolicy. Dialogs still showing are dismissed in onDestroy.
 */
package com.dorroto.phototrap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.Locale;

public class HelpDialog extends AppCompatActivity {

    /**
     * Recreated on every tap of the USB check row, and kept in a field so onDestroy can dismiss
     * it.
     */
    private Dialog usbDialog;
    private Dialog aboutDialog;
    /**
     * Installed version name, used in the about text and the support email subject; it is empty if
     * the package lookup fails.
     */
    private String versionName;

    /**
     * Group links from remote config, or built-in links when the config value is empty, read later
     * by the click listeners.
     */
    String vkUrl;
    String facebookUrl;

    /**
     * Asks the package manager which activities can view the URL. Returns true as soon as one of
     * them belongs to either of the two hard-coded app packages, whichever URL was passed. An
     * empty result gives false.
     */
    private boolean isSocialAppAvailable(String url) {
        Intent socialIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        PackageManager pm = getPackageManager();

        List<ResolveInfo> socialApps = pm.queryIntentActivities(socialIntent, 0);

        for (ResolveInfo ri : socialApps) {
            // Entries without activity info are skipped, so reading the package name below cannot
            // throw.
            if (ri.activityInfo == null) continue;
            if (ri.activityInfo.packageName.equals("com.vkontakte.android")) {
                return true;
            } else if (ri.activityInfo.packageName.equals("com.facebook.katana")) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before anything is added to the window. The activity never sets a content view,
        // so the about dialog is its whole UI.
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        // The remote config values are read only after a FirebaseManager has been constructed.
        new FirebaseManager(HelpDialog.this);
        facebookUrl = FirebaseManager.remoteConfig.getString("phototrapfacebookgroup");
        new FirebaseManager(HelpDialog.this);
        vkUrl = FirebaseManager.remoteConfig.getString("phototrapvkgroup");

        if (facebookUrl.equals("")) {
            facebookUrl = "https://facebook-group.example/";
        }
        if (vkUrl.equals("")) {
            vkUrl = "https://vk-group.example/";
        }

        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "";
        }

        aboutDialog = new Dialog(this, R.style.DialogRoundedCornersNoTitle);
        // Inflated without a parent because the dialog window takes it as its content.
        final View contentView = getLayoutInflater().inflate(R.layout.about, null);

        aboutDialog.setContentView(contentView);
        // Sizes the dialog window to wrap its content.
        aboutDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((TextView) contentView.findViewById(R.id.textView89)).setText(getString(R.string.aboutmessage, versionName));


        ((TextView) contentView.findViewById(R.id.textView89)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the about text opens a one-item checklist bound to the "checkUpdates"
                // flag, which defaults to true. Each toggle is written at once, so the Ok button
                // has nothing to do and dismissing the alert keeps the change.
                new AlertDialog.Builder(HelpDialog.this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setTitle(R.string.information)
                        .setMultiChoiceItems(new CharSequence[]{getString(R.string.checkupdate)}, new boolean[]{PreferenceManager.getDefaultSharedPreferences(HelpDialog.this).getBoolean("checkUpdates", true)},
                                new DialogInterface.OnMultiChoiceClickListener() {
                                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                        if (isChecked == true) {
                                            PreferenceManager.getDefaultSharedPreferences(HelpDialog.this).edit().putBoolean("checkUpdates", true).apply();

                                        } else {
                                            PreferenceManager.getDefaultSharedPreferences(HelpDialog.this).edit().putBoolean("checkUpdates", false).apply();

                                        }
                                    }
                                })
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();

            }
        });

        // Picks how the social area looks, trying vkUrl first and then facebookUrl. If
        // isSocialAppAvailable reports an app, the text button is made INVISIBLE, so it keeps its
        // space, and an image opens the link in that package. Otherwise a text button opens the
        // link in any viewer, and when no link can be offered the frame is hidden.
        if (!vkUrl.equals("")) {
            if (isSocialAppAvailable(vkUrl)) {
                ((Button) contentView.findViewById(R.id.button115)).setVisibility(View.INVISIBLE);
                ((ImageView) contentView.findViewById(R.id.imageViewBK)).setVisibility(View.VISIBLE);
                ((ImageView) contentView.findViewById(R.id.imageViewBK)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(vkUrl));
                        // The intent is pinned to one app package, so the link opens there rather
                        // than in a chooser or browser.
                        facebookIntent.setPackage("com.vkontakte.android");
                        startActivity(facebookIntent);
                    }
                });

            } else {
                if (!facebookUrl.equals("")) {
                    if (isSocialAppAvailable(facebookUrl)) {
                        ((Button) contentView.findViewById(R.id.button115)).setVisibility(View.INVISIBLE);
                        ((ImageView) contentView.findViewById(R.id.imageViewFacebook)).setVisibility(View.VISIBLE);
                        ((ImageView) contentView.findViewById(R.id.imageViewFacebook)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
                                facebookIntent.setPackage("com.facebook.katana");
                                startActivity(facebookIntent);
                            }
                        });
                    } else {
                        // With neither app found, the device language decides. For "ru" the button
                        // gets the text literal below and opens vkUrl in any viewer; for other
                        // languages a "Facebook group" button opens facebookUrl.
                        String lang = Locale.getDefault().getLanguage();
                        if (lang.equals("ru")) {
                            ((Button) contentView.findViewById(R.id.button115)).setText("\u0413\u0440\u0443\u043f\u043f\u0430 B\u041a\u043e\u043d\u0442\u0430\u043a\u0442\u0435");
                            ((Button) contentView.findViewById(R.id.button115)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(vkUrl)));
                                }
                            });

                        } else {
                            ((Button) contentView.findViewById(R.id.button115)).setText("Facebook group");
                            ((Button) contentView.findViewById(R.id.button115)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl)));
                                }
                            });

                        }
                    }
                } else {
                    // With no facebookUrl, the button is offered only when the language is "ru".
                    // In any other language the whole frame is hidden.
                    String lang = Locale.getDefault().getLanguage();
                    if (lang.equals("ru")) {
                        ((Button) contentView.findViewById(R.id.button115)).setText("\u0413\u0440\u0443\u043f\u043f\u0430 B\u041a\u043e\u043d\u0442\u0430\u043a\u0442\u0435");
                        ((Button) contentView.findViewById(R.id.button115)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(vkUrl)));
                            }
                        });
                    } else {
                        ((FrameLayout) contentView.findViewById(R.id.frameLayout2)).setVisibility(View.GONE);
                    }
                }
            }

        } else {
            // When vkUrl is empty, only facebookUrl is considered, and no language check is made.
            if (!facebookUrl.equals("")) {
                if (isSocialAppAvailable(facebookUrl)) {
                    ((Button) contentView.findViewById(R.id.button115)).setVisibility(View.INVISIBLE);
                    ((ImageView) contentView.findViewById(R.id.imageViewFacebook)).setVisibility(View.VISIBLE);
                    ((ImageView) contentView.findViewById(R.id.imageViewFacebook)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
                            facebookIntent.setPackage("com.facebook.katana");
                            startActivity(facebookIntent);
                        }
                    });
                } else {
                    ((Button) contentView.findViewById(R.id.button115)).setText("Facebook group");
                    ((Button) contentView.findViewById(R.id.button115)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl)));
                        }
                    });
                }
            } else {
                ((FrameLayout) contentView.findViewById(R.id.frameLayout2)).setVisibility(View.GONE);
            }

        }

        // Each tap inflates a new USB check dialog and replaces usbDialog. FEATURE_USB_HOST
        // chooses between the green tick with cable image and the red cross. On API level 29
        // exactly, an extra image and text are shown as well.
        contentView.findViewById(R.id.llcheckusb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                usbDialog = new Dialog(HelpDialog.this, R.style.DialogRoundedCornersNoTitle);
                final View usbView = getLayoutInflater().inflate(R.layout.checkusb, null);

                usbDialog.setContentView(usbView);
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
                    usbDialog.findViewById(R.id.greentik).setVisibility(View.VISIBLE);
                    ((TextView) usbDialog.findViewById(R.id.hasusbtxt)).setText(R.string.hasusb);
                    usbDialog.findViewById(R.id.otgcableimg).setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT == 29) {
                        usbDialog.findViewById(R.id.imageView39).setVisibility(View.VISIBLE);
                        usbDialog.findViewById(R.id.textView57).setVisibility(View.VISIBLE);
                    }
                } else {
                    usbDialog.findViewById(R.id.redcross).setVisibility(View.VISIBLE);
                    ((TextView) usbDialog.findViewById(R.id.hasusbtxt)).setText(R.string.nousb);
                }

                // Looked up in usbView rather than contentView because the about layout uses the
                // same btnSendMode id for its own close button.
                usbView.findViewById(R.id.btnSendMode).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        usbDialog.dismiss();
                    }
                });
                usbDialog.show();
            }
        });
        Button sendMsgBtn = contentView.findViewById(R.id.button14);
        sendMsgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String to = "support@helpdesk.example";
                String subject = getString(R.string.app_name) + " " + versionName;


                // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps. The
                // recipient goes in EXTRA_EMAIL, and the subject carries the app name and version.
                Intent email = new Intent(Intent.ACTION_SENDTO);
                email.setData(Uri.parse("mailto:"));
                email.putExtra(Intent.EXTRA_SUBJECT, subject)
                        .putExtra(Intent.EXTRA_EMAIL, new String[]{to});

                // A failure to start the chooser is only logged; the user sees no message.
                try {
                    startActivity(Intent.createChooser(email, getString(R.string.writetosupport)));

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });

        ((Button) contentView.findViewById(R.id.button13)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HelpDialog.this, PrivacyPolicy.class));
            }
        });

        ((Button) aboutDialog.findViewById(R.id.btnSendMode)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Back or an outside touch cancels the dialog, which also ends the activity.
        aboutDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });

        // On API levels above 16, a dismiss listener also finishes the activity, so closing the
        // dialog by any path ends it.
        if (android.os.Build.VERSION.SDK_INT > 16) {
            aboutDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    finish();
                }
            });
        }

        aboutDialog.show();

    }

    /**
     * Dismisses dialogs that are still showing so their windows do not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (aboutDialog != null && aboutDialog.isShowing()) {
            aboutDialog.dismiss();
        }
        if (usbDialog != null && usbDialog.isShowing()) {
            usbDialog.dismiss();
        }
    }
}
