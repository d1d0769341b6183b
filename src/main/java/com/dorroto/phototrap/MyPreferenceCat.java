/*
 * Drives one camera settings section of a preference screen (the category key picks photo, video
 * or car), whose bound row carries a tab strip with one tab per USB camera followed by one per
 * built-in camera. On first bind reloadCameraTabs builds the tabs, looks up the child preferences
 * and applies the stored settings of the starting camera. After that, onCameraTabSelected swaps
 * which children are shown and refills their entries, values and summaries from per-camera keys in
 * the default SharedPreferences. The apply methods read stored device data such as supported
 * sizes, zoom ratios, focus modes and flash presence under keys suffixed by camera index or id,
 * and the set…Entries methods turn that data into list labels. When the user changes a child,
 * onSharedPreferenceChanged copies the value into the key of the selected tab's camera, and a
 * change to the USB camera list or video codecs rebuilds the tabs.
 */
package com.dorroto.phototrap;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.CamcorderProfile;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayout.OnTabSelectedListener;
import com.google.android.material.tabs.TabLayout.Tab;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A preference category that adds a camera tab strip to its row and shows a different set of its
 * children for USB and built-in cameras; it listens to the default SharedPreferences so user edits
 * can be stored per camera.
 */
@SuppressWarnings("deprecation")
public class MyPreferenceCat extends PreferenceCategory implements SharedPreferences.OnSharedPreferenceChangeListener{
    /**
     * Index of the built-in camera among the entries of camerasList, counted after the USB tabs.
     * It is static, so the photo, video and car sections all read and write the same value, and a
     * tab switch in one section changes which tab another section selects on its next rebuild.
     */
    static int cameraIndex = 0;
    /**
     * Position of the selected USB tab, which is also the index into the semicolon list in
     * usbCameras; static and shared across sections like cameraIndex.
     */
    static int usbCameraIndex = 0;
    /**
     * Stays null until the first onBindView, which uses that null to decide that the child lookups
     * in reloadCameraTabs must still run.
     */
    TabLayout tabLayout;
    private TabLayout.Tab tab;
    Context context;
    SharedPreferences prefs;
    ListPreference flashPicturePref;
    ListPreference flashVideoPref;
    /**
     * Output of selectPreviewWidth, read straight after each call to put a width into a video
     * quality label; it carries no meaning between calls.
     */
    private int previewWidth;
    /**
     * True only during the bind that first sets tabLayout; reloadCameraTabs then looks up the
     * children and clears it.
     */
    private boolean firstBind;
    /**
     * The listener currently attached to tabLayout, kept so a rebuild can detach it before adding
     * and selecting tabs.
     */
    private OnTabSelectedListener tabSelectedListener;


    public MyPreferenceCat(Context context){
        super(context);
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Child preferences found by key on the first bind. Hidden ones are still held here, so a tab
     * switch can put them back with addPreference; before that bind they are null.
     */
    private ListPreference photoResolutionPref;
    private ListPreference videoResolutionPref;
    private ListPreference carResolutionPref;
    private NumberPickerDialogPreference delayPref;
    private NumberPickerDialogPreference zoomPhotoPref;
    private NumberPickerDialogPreference zoomVideoPref;
    private NumberPickerDialogPreference focusModePhotoPref;
    private NumberPickerDialogPreference focusModeVideoPref;
    private CheckBoxPreference nightModePref;
    private CheckBoxPreference previewPref;
    private CheckBoxPreference fullSizePhotoPref;
    private CheckBoxPreference videoPreRecordingPref;
    private CheckBoxPreference videoPreRecordingUsbPref;
    private CheckBoxPreference videoAudioPref;
    private CheckBoxPreference videoAudioUsbPref;
    private CheckBoxPreference videoAudioCarPref;
    private CheckBoxPreference videoAudioUsbCarPref;
    private CheckBoxPreference carSendGdrivePref;
    private ListPreference usbCamResolutionPref;
    private ListPreference usbCamVideoResolutionPref;
    private ListPreference usbCarVideoResolutionPref;
    private ListPreference previewResolutionPref;

    /**
     * Sets previewWidth for a video profile of width x height: the width itself when the selected
     * built-in camera lists that exact size, otherwise the larger of the widths of the first and
     * last listed sizes. Example: sizes "1920 x 1080;1280 x 720;640 x 480" and a 3840 x 2160
     * profile give 1920, since 1920 > 640. Any failure leaves 640.
     */
    private void selectPreviewWidth(int width, int height){
        try {
            String sizesKey = "supportedpreviewsizes";
            if (cameraIndex != 0)
                sizesKey += String.valueOf(cameraIndex);
            // The list comes from the static cameraIndex, not from a parameter, so callers must
            // set cameraIndex first. A missing key yields one empty entry, which fails to parse
            // below and ends in the 640 fallback.
            String[] sizeStrings = prefs.getString(sizesKey, "").split(";");
            List<String> sizeList = new ArrayList<String>(Arrays.asList(sizeStrings));
            // Sizes are stored as "W x H" with single spaces, so the probe must match that form
            // exactly.
            if (sizeList.contains(width + " x " + height))
                previewWidth = (width);
            else {
                int firstWidth = Integer.parseInt(sizeList.get(0).split(" ")[0]);
                int lastWidth = Integer.parseInt(sizeList.get(sizeList.size() - 1).split(" ")[0]);
                // the height part is parsed too, so a malformed size falls back to 640
                if (firstWidth > lastWidth) {
                    previewWidth = Integer.parseInt(sizeList.get(0).split(" ")[0]);
                    Integer.parseInt(sizeList.get(0).split(" ")[2]);
                } else {
                    previewWidth = Integer.parseInt(sizeList.get(sizeList.size() - 1).split(" ")[0]);
                    Integer.parseInt(sizeList.get(sizeList.size() - 1).split(" ")[2]);
                }
            }
        } catch (Exception ex){ex.printStackTrace(); previewWidth = 640; }
    }

    // USB camera tabs come first, followed by the built-in cameras
    private void onCameraTabSelected(Tab tab){
        // With no USB cameras every tab is a built-in camera and the position is used directly;
        // otherwise the count of ids in usbCameras splits the tabs into two groups.
        if (!prefs.getString("usbCameras", "").equals("")) {
            // Positions 0 to count−1 are USB tabs. Example: usbCameras "3;5" splits into two ids,
            // so positions 0 and 1 select USB cameras and position 2 is the first built-in camera.
            if (tab.getPosition() <= prefs.getString("usbCameras", "").split(";").length - 1) {
                usbCameraIndex = tab.getPosition();
                // Each section key gets its own swap: the USB list is shown and the built-in
                // camera controls (preview size, photo size, delay, zoom, focus, flash, night
                // mode) are hidden.
                if (getKey().equals("photoprefcat")) {
                    addPreference(usbCamResolutionPref);
                    removePreference(previewResolutionPref);
                    removePreference(photoResolutionPref);
                    removePreference(delayPref);
                    removePreference(zoomPhotoPref);
                    removePreference(focusModePhotoPref);
                    removePreference(flashPicturePref);
                    // A USB camera in the photo section runs with preview off and full-size photo
                    // on; both checkboxes are set and locked so the user cannot change them while
                    // this tab is selected.
                    previewPref.setEnabled(false);
                    previewPref.setChecked(false);
                    fullSizePhotoPref.setEnabled(false);
                    fullSizePhotoPref.setChecked(true);
                    removePreference(nightModePref);
                } else if (getKey().equals("videoprefcat")) {
                    addPreference(usbCamVideoResolutionPref);
                    addPreference(videoPreRecordingUsbPref);
                    addPreference(videoAudioUsbPref);
                    removePreference(videoResolutionPref);
                    removePreference(zoomVideoPref);
                    removePreference(focusModeVideoPref);
                    removePreference(flashVideoPref);
                    removePreference(videoPreRecordingPref);
                    removePreference(videoAudioPref);
                } else if (getKey().equals("carprefcat")) {
                    addPreference(usbCarVideoResolutionPref);
                    addPreference(videoAudioUsbCarPref);
                    removePreference(carResolutionPref);
                    removePreference(videoAudioCarPref);
                    // The pause/resume option stays only with the legacy encoder on API 23 or
                    // higher; otherwise it is removed and its stored flag cleared. Any exception
                    // is swallowed so a failed removal does not stop the rest of the switch.
                    if (!prefs.getString("choosenvideoencoder", "video/avc").equals("legacy") ||
                            Build.VERSION.SDK_INT < 23)
                        try {
                            removePreference(findPreference("carpauseresume"));
                            prefs.edit().putBoolean("carpauseresume", false).apply();
                        } catch (Exception e) {
                        }
                }
                // Refills the USB size list of this section for the selected USB camera.
                applyUsbPreviewSizes(usbCameraIndex);
            } else {
                // Converts the tab position to a built-in camera index by subtracting the USB
                // count, so with two USB ids position 3 gives cameraIndex 1.
                cameraIndex = (tab.getPosition() - prefs.getString("usbCameras", "").split(";").length);
                // Reverses the USB swap: the USB list is hidden, the built-in controls come back
                // and are refilled for the new cameraIndex.
                if (getKey().equals("photoprefcat")) {
                    removePreference(usbCamResolutionPref);
                    addPreference(previewResolutionPref);
                    addPreference(photoResolutionPref);
                    addPreference(delayPref);
                    addPreference(zoomPhotoPref);
                    addPreference(focusModePhotoPref);
                    addPreference(flashPicturePref);
                    addPreference(nightModePref);
                    previewPref.setEnabled(true);
                    fullSizePhotoPref.setEnabled(true);
                    // Runs after the adds because it removes zoom, focus or flash again for a
                    // camera whose stored capabilities lack them.
                    applyPhotoSettings(cameraIndex);
                } else if (getKey().equals("videoprefcat")) {
                    removePreference(usbCamVideoResolutionPref);
                    addPreference(videoResolutionPref);
                    addPreference(zoomVideoPref);
                    addPreference(focusModeVideoPref);
                    addPreference(flashVideoPref);
                    removePreference(videoAudioUsbPref);
                    removePreference(videoPreRecordingUsbPref);
                    addPreference(videoPreRecordingPref);
                    addPreference(videoAudioPref);
                    applyVideoSettings(cameraIndex);
                } else if (getKey().equals("carprefcat")) {
                    removePreference(usbCarVideoResolutionPref);
                    removePreference(videoAudioUsbCarPref);
                    addPreference(carResolutionPref);
                    addPreference(videoAudioCarPref);
                    if (!prefs.getString("choosenvideoencoder", "video/avc").equals("legacy") ||
                            Build.VERSION.SDK_INT < 23)
                        try {
                            removePreference(findPreference("carpauseresume"));
                            prefs.edit().putBoolean("carpauseresume", false).apply();
                        } catch (Exception e) {
                        }
                    applyCarVideoSizes(cameraIndex);
                }
            }
        } else {
            // Same built-in restore as above, with the tab position taken as cameraIndex because
            // there are no USB tabs to skip.
            cameraIndex = tab.getPosition();
            if (getKey().equals("photoprefcat")) {
                removePreference(usbCamResolutionPref);
                addPreference(previewResolutionPref);
                addPreference(photoResolutionPref);
                addPreference(delayPref);
                addPreference(zoomPhotoPref);
                addPreference(focusModePhotoPref);
                addPreference(flashPicturePref);
                addPreference(nightModePref);
                previewPref.setEnabled(true);
                fullSizePhotoPref.setEnabled(true);
                applyPhotoSettings(cameraIndex);
            } else if (getKey().equals("videoprefcat")) {
                removePreference(usbCamVideoResolutionPref);
                addPreference(videoResolutionPref);
                addPreference(zoomVideoPref);
                addPreference(focusModeVideoPref);
                addPreference(flashVideoPref);
                removePreference(videoAudioUsbPref);
                removePreference(videoPreRecordingUsbPref);
                addPreference(videoPreRecordingPref);
                addPreference(videoAudioPref);
                applyVideoSettings(cameraIndex);
            } else if (getKey().equals("carprefcat")) {
                removePreference(usbCarVideoResolutionPref);
                removePreference(videoAudioUsbCarPref);
                addPreference(carResolutionPref);
                addPreference(videoAudioCarPref);
                if (!prefs.getString("choosenvideoencoder", "video/avc").equals("legacy") ||
                        Build.VERSION.SDK_INT < 23)
                    try {
                        removePreference(findPreference("carpauseresume"));
                        prefs.edit().putBoolean("carpauseresume", false).apply();
                    } catch (Exception e) {
                    }
                applyCarVideoSizes(cameraIndex);
            }
        }
    }


    /**
     * Reads the stored video sizes, using the frontCamId suffix for any index other than 0, and
     * hands them to setCarResolutionEntries.
     */
    private void applyCarVideoSizes(int i) {
        String sizesKey = "supportedvideosizes";
        if (i !=0)
            sizesKey += String.valueOf(prefs.getInt("frontCamId", 1));
        String[] videoSizesStrings = prefs.getString(sizesKey, "").split(";");
        setCarResolutionEntries(videoSizesStrings, i);
    }


    /**
     * Fills the car_resolution list with max, high and middle quality labels and selects the
     * stored choice for camera i. Does nothing when this section has no such child.
     */
    private void setCarResolutionEntries(String[] entryvalues, int i) {
        ListPreference listPreference = (ListPreference) findPreference("car_resolution");
        if (listPreference == null)
            return;
        String highStr;
        String middleStr;
        String maxStr;
        // Each label takes the profile's frame rate and a width chosen by selectPreviewWidth; a
        // missing profile keeps a plain English label. Example: a 1080P profile at 30 fps on a
        // camera listing "1920 x 1080" gives the max label followed by " (1920p, 30fps)".
        CamcorderProfile maxProfile = getCamcorderProfile("max");
        if (maxProfile != null) {
            selectPreviewWidth(maxProfile.videoFrameWidth, maxProfile.videoFrameHeight);
            maxStr = (context.getString(R.string.photoresmax) + " (" +
                    previewWidth + "p, " + (maxProfile.videoFrameRate) + "fps)");
        } else
            maxStr = "Max";
        highStr = "High";
        CamcorderProfile highProfile = getCamcorderProfile("high");
        if (highProfile != null) {
            selectPreviewWidth(highProfile.videoFrameWidth, highProfile.videoFrameHeight);
            highStr = context.getString(R.string.high) + " (" +
                    previewWidth + "p, " + (highProfile.videoFrameRate) + "fps)";
        }
        middleStr = "Middle";
        CamcorderProfile middleProfile = getCamcorderProfile("middle");
        if (middleProfile != null) {
            selectPreviewWidth(middleProfile.videoFrameWidth, middleProfile.videoFrameHeight);
            middleStr = context.getString(R.string.photoresmiddle) + " (" +
                    previewWidth + "p, " + (middleProfile.videoFrameRate) + "fps)";
        }
        // The key always carries the index, so camera 0 uses car_res0; cameraKey writes the same
        // form.
        String value = prefs.getString("car_res" + i, "middle");
        CamcorderProfile camCorderProfile = getCamcorderProfile(value);
        if (camCorderProfile != null) {
            // A stored "low" is only shown as a summary, with its label built here because it is
            // not among the entries. A value that yields a profile but matches no case leaves the
            // summary and value unchanged.
            switch (value) {
                case "low":
                    selectPreviewWidth(camCorderProfile.videoFrameWidth, camCorderProfile.videoFrameHeight);
                    listPreference.setSummary(context.getString(R.string.photoreslow) + " (" +
                            previewWidth + "p, " + (camCorderProfile.videoFrameRate) + "fps)");
                    listPreference.setValue("low");
                    break;
                case "max":
                    listPreference.setSummary(maxStr);
                    listPreference.setValue("max");
                    break;
                case "high":
                    listPreference.setSummary(highStr);
                    listPreference.setValue("high");
                    break;
                case "middle":
                    listPreference.setSummary(middleStr);
                    listPreference.setValue("middle");
                    break;
            }
        } else {
            // With no profile for the stored value, the list falls back to middle.
            selectPreviewWidth(640, 480);
            listPreference.setSummary(middleStr);
            listPreference.setValue("middle");
        }
        // Entries and the values from R.array.b_video_resolution pair by position, so that array
        // must hold the values for max, high and middle in this order.
        CharSequence[] videosizes = new CharSequence[]{maxStr, highStr, middleStr};
        listPreference.setEntries(videosizes);
        listPreference.setEntryValues(R.array.b_video_resolution);
    }

    /**
     * Refills every photo control for built-in camera camIndex: preview and photo size lists,
     * zoom, focus mode, flash and night mode. Each optional control is added or removed according
     * to the capabilities stored for that camera.
     */
    private void applyPhotoSettings(int camIndex) {
        String previewSizesKey = "supportedpreviewsizes";
        if (camIndex != 0)
            previewSizesKey += String.valueOf(camIndex);
        // Index 0 reads the unsuffixed key. The default "640 x 480;" splits into one entry, so a
        // camera with no stored sizes still gets a one-item list.
        String[] sizes = prefs.getString(previewSizesKey, "640 x 480;").split(";");
        setPreviewResolutionEntries(sizes, camIndex, false);
        String photoSizesKey = "supportedphotosizes";
        if (camIndex != 0)
            photoSizesKey += String.valueOf(camIndex);
        String[] photosizesStrings = prefs.getString(photoSizesKey, "640 x 480;").split(";");
        setPhotoResolutionEntries(photosizesStrings, camIndex);
        // Zoom ratios are a comma list and are shown relative to the first. Example: "100,150,200"
        // with zoom index 2 gives 200 / 100 = 2.0; a single ratio means no zoom and hides the
        // control.
        String[] zoomList = prefs.getString("zoomRatio" + camIndex, "").split(",");
        if (zoomList.length > 1) {
            addPreference(zoomPhotoPref);
            float zoom = Float.parseFloat(zoomList[prefs.getInt("zoom" + camIndex, 0)]) / Float.parseFloat(zoomList[0]);
            zoomPhotoPref.setSummary(context.getString(R.string.zoom2, zoom));
        } else
            removePreference(zoomPhotoPref);
        // The focus control is offered only when continuous-picture is supported. Its stored mode
        // is keyed by camera id (backCamId for index 0, frontCamId otherwise) rather than by tab
        // index.
        List<String> focusModePhotoList = Arrays.asList(prefs.getString("supportedFocusModes" + camIndex, "").split(";"));
        if (focusModePhotoList.contains("continuous-picture")) {
            addPreference(focusModePhotoPref);
            if (prefs.getString("focusModePhoto" + (camIndex == 0 ? prefs.getInt("backCamId", 0) :
                    prefs.getInt("frontCamId", 1)), "auto").equals("auto")) {
                // With neither infinity nor fixed available there is no alternative to auto, so
                // the control is disabled.
                if (!focusModePhotoList.contains("infinity") && !focusModePhotoList.contains("fixed"))
                    focusModePhotoPref.setEnabled(false);
                focusModePhotoPref.setSummary(R.string.autoSummary);
            } else {
                // A stored non-auto mode the camera cannot honour is reset to auto and written
                // back, so the saved value matches what the summary shows.
                if (!focusModePhotoList.contains("infinity") && !focusModePhotoList.contains("fixed")) {
                    focusModePhotoPref.setSummary(R.string.autoSummary);
                    focusModePhotoPref.setEnabled(false);
                    prefs.edit().putString("focusModePhoto" + (camIndex == 0 ? prefs.getInt("backCamId", 0) :
                            prefs.getInt("frontCamId", 1)), "auto").apply();
                } else
                    focusModePhotoPref.setSummary(R.string.infinitySummary);
            }
        } else
            removePreference(focusModePhotoPref);
        // Flash is shown only when the camera reported one; the stored choice is applied either
        // way, and the summary takes the label of the matching entry.
        if (flashPicturePref != null) {
            boolean hasFlash = prefs.getBoolean((camIndex == 0 ? "hasFlash" : ("hasFlash" + camIndex)), false);
            if (!hasFlash)
                removePreference(flashPicturePref);
            else
                addPreference(flashPicturePref);
            flashPicturePref.setValue(prefs.getString((camIndex == 0 ? "flash_picture_list" :
                    ("flash_picture_list" + camIndex)), "off"));
            flashPicturePref.setSummary(flashPicturePref.getEntry());
        }
        // The night mode key always carries the index, matching the key cameraKey writes.
        nightModePref.setChecked(prefs.getBoolean("nightmode" + camIndex, false));
    }

    /**
     * Fills the USB size list of this section from the sizes stored for the USB camera at camIndex
     * in usbCameras.
     */
    private void applyUsbPreviewSizes(int camIndex){
        String[] camArr = prefs.getString("usbCameras", "").split(";");
        // The default covers a missing key; only a stored empty string stops here.
        if (prefs.getString("supportedpreviewsizesUsb" + camArr[camIndex], "640 x 480;").equals(""))
            return;
        String[] sizes = prefs.getString("supportedpreviewsizesUsb" + camArr[camIndex], "640 x 480;").split(";");
        // The USB id itself, not the tab position, is passed on, so the selected value is read
        // from usbcam_res plus that id; a non-numeric id throws NumberFormatException.
        setPreviewResolutionEntries(sizes, Integer.parseInt(camArr[camIndex]), true);
    }

    /**
     * Refills the video controls of built-in camera camIndex the way applyPhotoSettings does for
     * photo, with continuous-video as the focus test.
     */
    private void applyVideoSettings(int camIndex){
        String sizesKey = "supportedvideosizes";
        if (camIndex != 0)
            sizesKey += String.valueOf(prefs.getInt("frontCamId", 1));

        // Sizes use the frontCamId suffix for any nonzero index, as applyCarVideoSizes does.
        String[] videoSizesStrings = prefs.getString(sizesKey, "").split(";");
        setVideoResolutionEntries(videoSizesStrings, camIndex);

        String[] zoomList = prefs.getString("zoomRatio" + camIndex, "").split(",");
        if (zoomList.length > 1){
            addPreference(zoomVideoPref);
            // Unlike the photo zoom, the zoom index here is keyed by camera id: backCamId for
            // index 0, frontCamId otherwise.
            float zoom = Float.parseFloat(zoomList[prefs.getInt("zoom" + (camIndex == 0 ?
                    prefs.getInt("backCamId", 0) : prefs.getInt("frontCamId", 1)),
                    0)]) / Float.parseFloat(zoomList[0]);
            zoomVideoPref.setSummary(context.getString(R.string.zoom2, zoom));
        } else
            removePreference(zoomVideoPref);
        List<String> focusModeVideoList = Arrays.asList(prefs.getString("supportedFocusModes" +
                camIndex, "").split(";"));
        if (focusModeVideoList.contains("continuous-video")){
            addPreference(focusModeVideoPref);
            if (prefs.getString("focusModeVideo" + (camIndex == 0 ? prefs.getInt("backCamId", 0) :
                    prefs.getInt("frontCamId", 1)), "auto").equals("auto")){
                if (!focusModeVideoList.contains("infinity") &&
                        !focusModeVideoList.contains("fixed"))
                    focusModeVideoPref.setEnabled(false);
                focusModeVideoPref.setSummary(R.string.autoSummary);
            } else {
                if (!focusModeVideoList.contains("infinity") &&
                        !focusModeVideoList.contains("fixed")) {
                    focusModeVideoPref.setSummary(R.string.autoSummary);
                    focusModeVideoPref.setEnabled(false);
                    prefs.edit().putString("focusModeVideo" + (camIndex == 0 ? prefs.getInt("backCamId", 0) :
                            prefs.getInt("frontCamId", 1)), "auto").apply();
                } else
                    focusModeVideoPref.setSummary(R.string.infinitySummary);
            }
        } else
            removePreference(focusModeVideoPref);

        if (flashVideoPref != null) {
            boolean hasFlash = prefs.getBoolean((camIndex == 0 ? "hasFlash" : ("hasFlash" + camIndex)), false);
            if (!hasFlash)
                removePreference(flashVideoPref);
            else
                addPreference(flashVideoPref);
            // Only two flash keys exist for video: index 0 uses flash_video_list and every other
            // camera shares flash_video_list1.
            flashVideoPref.setValue(prefs.getString((camIndex == 0 ? "flash_video_list" :
                    "flash_video_list1"), "off"));
            flashVideoPref.setSummary(flashVideoPref.getEntry());
        }
    }

    /**
     * Same label and selection steps as setCarResolutionEntries, applied to the video_resolution
     * child.
     */
    private void setVideoResolutionEntries(String[] entryvalues, int i) {
        ListPreference listPreference = (ListPreference) findPreference("video_resolution");
        if (listPreference == null)
            return;
        String highStr;
        String middleStr;
        String maxStr;
        CamcorderProfile maxProfile = getCamcorderProfile("max");
        if (maxProfile != null) {
            selectPreviewWidth(maxProfile.videoFrameWidth, maxProfile.videoFrameHeight);
            maxStr = (context.getString(R.string.photoresmax) + " (" +
                    previewWidth + "p, " + (maxProfile.videoFrameRate) + "fps)");
        } else
            maxStr = "Max";
        highStr = "High";
        CamcorderProfile highProfile = getCamcorderProfile("high");
        if (highProfile != null) {
            selectPreviewWidth(highProfile.videoFrameWidth, highProfile.videoFrameHeight);
            highStr = context.getString(R.string.high) + " (" +
                    previewWidth + "p, " + (highProfile.videoFrameRate) + "fps)";
        }
        middleStr = "Middle";
        CamcorderProfile middleProfile = getCamcorderProfile("middle");
        if (middleProfile != null) {
            selectPreviewWidth(middleProfile.videoFrameWidth, middleProfile.videoFrameHeight);
            middleStr = context.getString(R.string.photoresmiddle) + " (" +
                    previewWidth + "p, " + (middleProfile.videoFrameRate) + "fps)";
        }
        // Unlike the car key, index 0 reads the unsuffixed video_res.
        String resolutionKey = "video_res";
        if (i != 0)
            resolutionKey += String.valueOf(i);
        String value = prefs.getString(resolutionKey, "middle");
        CamcorderProfile camCorderProfile = getCamcorderProfile(value);
        if (camCorderProfile != null) {
            switch (value) {
                case "low":
                    selectPreviewWidth(camCorderProfile.videoFrameWidth, camCorderProfile.videoFrameHeight);
                    listPreference.setSummary(context.getString(R.string.photoreslow) + " (" +
                            previewWidth + "p, " + (camCorderProfile.videoFrameRate) + "fps)");
                    listPreference.setValue("low");
                    break;
                case "max":
                    listPreference.setSummary(maxStr);
                    listPreference.setValue("max");
                    break;
                case "high":
                    listPreference.setSummary(highStr);
                    listPreference.setValue("high");
                    break;
                case "middle":
                    listPreference.setSummary(middleStr);
                    listPreference.setValue("middle");
                    break;
            }
        } else {
            selectPreviewWidth(640, 480);
            listPreference.setSummary(middleStr);
            listPreference.setValue("middle");
        }
        CharSequence[] videosizes = new CharSequence[]{maxStr, highStr, middleStr};
        listPreference.setEntries(videosizes);
        listPreference.setEntryValues(R.array.b_video_resolution);
    }

    /**
     * Builds the tab strip and, on the first bind, fills the child fields and applies the starting
     * camera; the tab listener is attached last. force rebuilds the tabs, and both calls in this
     * class pass true.
     */
    private void reloadCameraTabs(boolean force) {
        if (force) {
            // The listener is detached before tabs are added and one is selected, so the rebuild
            // does not run onCameraTabSelected; a caller that needs the switch calls it
            // afterwards.
            tabLayout.removeOnTabSelectedListener(tabSelectedListener);
            tabLayout.removeAllTabs();
            for (String usbCameraId : prefs.getString("usbCameras", "").split(";")) {
                if (usbCameraId.equals(""))
                    continue;
                tab = tabLayout.newTab();
                tab.setText(R.string.usbcamera);
                tabLayout.addTab(tab);
                // Any USB tab resets cameraIndex, so the selection below lands on position 0, the
                // first USB tab.
                cameraIndex = 0;
            }
            String[] cameraList = prefs.getString("camerasList", "").split(";");
            for (String cameraId : cameraList) {
                // A missing angle reads as -1 and picks the label without degrees.
                int camDisplayOrientation = (int) prefs.getFloat("angle" + cameraId, -1);
                tab = tabLayout.newTab();
                // Cameras listed in backCamIds get the back label and those in frontCamIds the
                // front label; an id in neither gets a tab with no text.
                if (prefs.getString("backCamIds", "").contains(cameraId)) {
                    String label = (camDisplayOrientation == -1) ? context.getString(R.string.backcamera2) :
                            (context.getString(R.string.backcamera, camDisplayOrientation) + "°");
                    tab.setText(label);
                } else if (prefs.getString("frontCamIds", "").contains(cameraId)) {
                    String label = (camDisplayOrientation == -1) ? context.getString(R.string.facecamera2) :
                            (context.getString(R.string.facecamera, camDisplayOrientation) + "°");
                    tab.setText(label);
                }
                tabLayout.addTab(tab);
            }
            // Without USB tabs, cameraIndex is also the tab position, so the last used built-in
            // camera stays selected.
            tabLayout.getTabAt(cameraIndex).select();
        }
        // Child lookups run once per instance; later binds reuse the fields.
        if (firstBind) {
            firstBind = false;

            photoResolutionPref = (ListPreference) findPreference("photo_resolution");
            videoResolutionPref = (ListPreference) findPreference("video_resolution");
            carResolutionPref = (ListPreference) findPreference("car_resolution");
            carSendGdrivePref = (CheckBoxPreference) findPreference("carsendgdrive");

            previewResolutionPref = (ListPreference) findPreference("preview_resolution");
            usbCamResolutionPref = (ListPreference) findPreference("usbcam_resolution");
            usbCamVideoResolutionPref = (ListPreference) findPreference("usbcam_videoresolution");
            usbCarVideoResolutionPref = (ListPreference) findPreference("usbcar_videoresolution");
            delayPref = (NumberPickerDialogPreference) findPreference("delay");
            flashPicturePref = (ListPreference) findPreference("flash_picture");
            flashVideoPref = (ListPreference) findPreference("flash_video");
            zoomPhotoPref = (NumberPickerDialogPreference) findPreference("zoomPhoto");
            zoomVideoPref = (NumberPickerDialogPreference) findPreference("zoomVideo");
            focusModePhotoPref = (NumberPickerDialogPreference) findPreference("focusmodephoto");
            focusModeVideoPref = (NumberPickerDialogPreference) findPreference("focusmodevideo");
            nightModePref = (CheckBoxPreference) findPreference("night_mode");


            previewPref = (CheckBoxPreference) findPreference("preview");
            fullSizePhotoPref = (CheckBoxPreference) findPreference("fullsizephoto");
            videoAudioPref =  (CheckBoxPreference) findPreference("videoAudio");
            videoPreRecordingPref = (CheckBoxPreference) findPreference("videoPreRecording");
            videoPreRecordingUsbPref = (CheckBoxPreference) findPreference("videoPreRecordingUsb");
            videoAudioUsbPref =  (CheckBoxPreference) findPreference("videoAudioUsb");
            videoAudioCarPref =  (CheckBoxPreference) findPreference("videoAudioCar");
            videoAudioUsbCarPref =  (CheckBoxPreference) findPreference("videoAudioUsbCar");

            // Without USB cameras, the tab of CurrentCamId becomes the starting camera. Example:
            // camerasList "0;1" and CurrentCamId 1 give cameraIndex 1. If no id matches,
            // cameraIndex keeps its previous value.
            if (prefs.getString("usbCameras", "").equals("")) {
                String[] camIds = prefs.getString("camerasList", "").split(";");
                for (int i = 0; i < camIds.length; i++) {
                    if (!camIds[i].equals(""))
                        if (prefs.getInt("CurrentCamId", 0) == Integer.parseInt(camIds[i])) {
                            cameraIndex = i;
                            // The listener is not attached yet, so this select does not run
                            // onCameraTabSelected; the apply call below fills the section instead.
                            tabLayout.getTabAt(i).select();
                            break;
                        }
                }
                if (getKey().equals("photoprefcat")) {
                    removePreference(usbCamResolutionPref);
                    applyPhotoSettings(cameraIndex);
                } else if (getKey().equals("videoprefcat")) {
                    removePreference(usbCamVideoResolutionPref);
                    removePreference(videoPreRecordingUsbPref);
                    removePreference(videoAudioUsbPref);
                    applyVideoSettings(cameraIndex);
                } else if (getKey().equals("carprefcat")) {
                    removePreference(usbCarVideoResolutionPref);
                    removePreference(videoAudioUsbCarPref);
                    if (!prefs.getString("choosenvideoencoder", "video/avc").equals("legacy") ||
                            Build.VERSION.SDK_INT < 23)
                        try {
                            removePreference(findPreference("carpauseresume"));
                            prefs.edit().putBoolean("carpauseresume", false).apply();
                        } catch (Exception e) {
                        }
                    // Any car resolution other than middle disables the car send option and shows
                    // why in its summary.
                    if (!prefs.getString("car_resolution", "middle").equals("middle")){
                        carSendGdrivePref.setEnabled(false);
                        carSendGdrivePref.setSummary(R.string.cargdrivenotpossible);
                    }
                    applyCarVideoSizes(cameraIndex);
                }
            } else {
                // With USB cameras present, the first tab, a USB camera, is the start, and the
                // built-in controls are hidden much as in the USB branch of onCameraTabSelected.
                usbCameraIndex = 0;
                tabLayout.getTabAt(0).select();
                // Exceptions from the removals are swallowed so applyUsbPreviewSizes still runs.
                try {
                    if (getKey().equals("photoprefcat")) {
                        removePreference(previewResolutionPref);
                        removePreference(photoResolutionPref);
                        removePreference(delayPref);
                        removePreference(zoomPhotoPref);
                        removePreference(focusModePhotoPref);
                        removePreference(flashPicturePref);
                        previewPref.setEnabled(false);
                        previewPref.setChecked(false);
                        fullSizePhotoPref.setEnabled(false);
                        fullSizePhotoPref.setChecked(true);
                        removePreference(nightModePref);
                    } else if (getKey().equals("videoprefcat")) {
                        addPreference(videoPreRecordingUsbPref);
                        addPreference(videoAudioUsbPref);
                        removePreference(videoResolutionPref);
                        removePreference(zoomVideoPref);
                        removePreference(focusModeVideoPref);
                        removePreference(flashVideoPref);
                        removePreference(videoPreRecordingPref);
                        removePreference(videoAudioPref);
                    } else if (getKey().equals("carprefcat")) {
                        removePreference(carResolutionPref);
                        removePreference(videoAudioCarPref);
                        if (!prefs.getString("choosenvideoencoder", "video/avc").equals("legacy") ||
                                Build.VERSION.SDK_INT < 23)
                            try {
                                removePreference(findPreference("carpauseresume"));
                                prefs.edit().putBoolean("carpauseresume", false).apply();
                            } catch (Exception e) {
                            }
                        if (!prefs.getString("car_resolution", "middle").equals("middle")){
                            carSendGdrivePref.setEnabled(false);
                            carSendGdrivePref.setSummary(R.string.cargdrivenotpossible);
                        }
                    }
                } catch (Exception ex) {
                }
                applyUsbPreviewSizes(usbCameraIndex);
            }
        }

        // A new listener is made on every call; an exception from the switch is printed rather
        // than thrown, leaving the section as far as the switch got.
        tabSelectedListener = new OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab tab) {
                try {
                    onCameraTabSelected(tab);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onTabUnselected(Tab tab) {
            }

            @Override
            public void onTabReselected(Tab tab) {
            }
        };
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
    }

    /**
     * Maps a quality name to the first CamcorderProfile the device has along a fixed fallback
     * chain for that name, or null when none exist; the single-argument hasProfile and get look at
     * the first back-facing camera.
     */
    CamcorderProfile getCamcorderProfile(String quality){
        switch (quality) {
            case "max":
                // 2160P is only tried from API 21, where that quality constant exists.
                if (Build.VERSION.SDK_INT >= 21 && CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_2160P))
                    return CamcorderProfile.get(CamcorderProfile.QUALITY_2160P);
                if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P))
                    return CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
                if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH))
                    return CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
                if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P))
                    return CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
                break;
            case "high":
                if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P))
                    return CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
                if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH))
                    return CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
                if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P))
                    return CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
                break;
            case "low":
                if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_CIF))
                    return CamcorderProfile.get(CamcorderProfile.QUALITY_CIF);
                if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P))
                    return CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
                break;
            default:
                // "middle" and any unknown value
                if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P))
                    return CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
                // When 480P is missing, hevcReasonable decides whether middle falls back to 720P
                // or HIGH, or to CIF.
                if (MainActivity.settings.hevcReasonable.equals("true")) {
                    if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P))
                        return CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
                    if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH))
                        return CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
                    if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P))
                        return CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
                } else {
                    if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_CIF))
                        return CamcorderProfile.get(CamcorderProfile.QUALITY_CIF);
                    if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P))
                        return CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
                }
                break;
        }
        return null;
    }

    /**
     * Labels the photo sizes of camera i for photo_resolution and selects the stored size. Each
     * entry must be "W x H"; an entry that is empty or shaped otherwise throws out of the parse.
     */
    void setPhotoResolutionEntries(String[] entryvalues, int i){
        List<String> entryValuesList = new ArrayList<String>(Arrays.asList(entryvalues));
        String[] entries = new String[entryvalues.length];
        for (int j = 0; j < entryvalues.length; j++) {
            int photosizex = Integer.valueOf(entryvalues[j].split(" ")[0]);
            int photosizey = Integer.valueOf(entryvalues[j].split(" ")[2]);
            int photosize = photosizex * photosizey;
            String aspectRatio;
            // Ratios of 1.7 or more are labelled 16:9 and everything else 4:3; 1280 x 720 gives
            // 1.78 and 1600 x 1200 gives 1.33.
            if (((Float.valueOf(photosizex) / Float.valueOf(photosizey)) >= 1.7))
                aspectRatio = "(16:9)";
            else
                aspectRatio = "(4:3)";
            // Above one million pixels the label is whole megapixels: 1920 x 1080 is 2073600
            // pixels, rounded to "2M (16:9) 1920 x 1080".
            if ((photosize) / 1000000f > 1)
                entries[j] = (String.valueOf(Math.round((photosize) / 1000000f)) + "M " +
                        aspectRatio + " " + entryvalues[j]);
            else{
                // Smaller sizes get one decimal from pixels / 1024 / 1000: 640 x 480 is 307200
                // pixels, giving 3 tenths and "0.3M (4:3) 640 x 480".
                float size = (Math.round((photosize * 10f) / 1024f / 1000f)) / 10f;
                size = Math.round(size * 10f) / 10f;
                entries[j] = String.valueOf(size) + "M " + aspectRatio + " " + entryvalues[j];
            }
        }
        List<String> entriesList = new ArrayList<String>(Arrays.asList(entries));
        photoResolutionPref.setEntries(entriesList.toArray(new CharSequence[entriesList.size()]));
        photoResolutionPref.setEntryValues(entryValuesList.toArray(new CharSequence[entryValuesList.size()]));
        final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        int photosizex, photosizey;
        // Camera 0 reads photo_res and others photo_res plus the index, defaulting to 640 x 480;
        // the summary below repeats the label format for that value.
        if (i == 0){
            photosizex = Integer.valueOf(defaultPrefs.getString("photo_res", "640 x 480").split(" ")[0]) ;
            photosizey = Integer.valueOf(defaultPrefs.getString("photo_res", "640 x 480").split(" ")[2]);
            photoResolutionPref.setValue(defaultPrefs.getString("photo_res", "640 x 480"));
        } else {
            photosizex = Integer.valueOf(defaultPrefs.getString("photo_res" + i, "640 x 480").split(" ")[0]) ;
            photosizey = Integer.valueOf(defaultPrefs.getString("photo_res" + i, "640 x 480").split(" ")[2]);
            photoResolutionPref.setValue(defaultPrefs.getString("photo_res" + i, "640 x 480"));
        }
        int photosize = photosizex * photosizey;
        String aspectRatio;
        float size;
        if (((Float.valueOf(photosizex) / Float.valueOf(photosizey)) >= 1.7))
            aspectRatio = "(16:9)";
        else
            aspectRatio = "(4:3)";
        if ((photosize) / 1000000f > 1){
            if (i == 0)
                photoResolutionPref.setSummary(String.valueOf(Math.round((photosize) / 1000000f)) +
                        "M " + aspectRatio + " " + defaultPrefs.getString("photo_res", "640 x 480"));
            else
                photoResolutionPref.setSummary(String.valueOf(Math.round((photosize) / 1000000f)) +
                        "M " + aspectRatio + " " + defaultPrefs.getString("photo_res" + i, "640 x 480"));
        } else {
            size = (Math.round((photosize * 10f) / 1024f / 1000f)) / 10f;
            if (i == 0)
                photoResolutionPref.setSummary(String.valueOf(size) + "M " +
                        aspectRatio + " " + defaultPrefs.getString("photo_res", "640 x 480"));
            else
                photoResolutionPref.setSummary(String.valueOf(size) + "M " +
                        aspectRatio + " " + defaultPrefs.getString("photo_res" + i, "640 x 480"));
        }
    }

    /**
     * Labels a size list the way setPhotoResolutionEntries does and selects the stored size,
     * either for the preview list of built-in camera i or, when isUsb, for the USB list of the USB
     * camera whose id is i.
     */
    void setPreviewResolutionEntries(String[] entryvalues, int i, boolean isUsb){
        // split drops trailing empty strings, so a stored ";" arrives here as an empty array and
        // nothing changes; a stored empty string instead arrives as one empty entry and fails to
        // parse.
        if (entryvalues.length == 0)
            return;
        List<String> entryValuesList = new ArrayList<String>(Arrays.asList(entryvalues));
        String[] entries = new String[entryvalues.length];
        for (int j = 0; j < entryvalues.length; j++) {
            int previewSizeX = Integer.valueOf(entryvalues[j].split(" ")[0]);
            int previewSizeY = Integer.valueOf(entryvalues[j].split(" ")[2]);
            int previewSize = previewSizeX * previewSizeY;
            String aspectRatio;
            if (((Float.valueOf(previewSizeX) / Float.valueOf(previewSizeY)) >= 1.7))
                aspectRatio = "(16:9)";
             else
                 aspectRatio = "(4:3)";
            if ((previewSize) / 1000000f > 1)
                entries[j] = String.valueOf(Math.round((previewSize) / 1000000f)) + "M " +
                        aspectRatio + " " + entryvalues[j];
            else {
                float megapixels = (Math.round((previewSize * 10f) / 1024f / 1000f)) / 10f;
                megapixels = Math.round(megapixels * 10f) / 10f;
                entries[j] = String.valueOf(megapixels) + "M " + aspectRatio + " " + entryvalues[j];
            }
        }
        List<String> entriesList = new ArrayList<>(Arrays.asList(entries));

        // Which USB list is filled depends on the section key: photo fills usbcam_resolution,
        // video fills usbcam_videoresolution, and any other key, such as car, fills
        // usbcar_videoresolution.
        ListPreference listPref = (ListPreference) ((isUsb) ? (getKey().equals("photoprefcat") ?
        findPreference("usbcam_resolution") : (findPreference(getKey().equals("videoprefcat") ?
        "usbcam_videoresolution" : "usbcar_videoresolution"))) : findPreference("preview_resolution"));
        // A list already removed from this section is not found, and then nothing changes.
        if (listPref == null)
            return;
        listPref.setEntries(entriesList.toArray(new CharSequence[entriesList.size()]));
        listPref.setEntryValues(entryValuesList.toArray(new CharSequence[entryValuesList.size()]));
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        int sizeX;
        int sizeY;
        // USB lists share one stored key per USB id, usbcam_res plus the id, across all three
        // sections; built-in camera 0 reads preview_res and the others preview_res plus the index.
        if (i == 0 || isUsb){
            sizeX = Integer.valueOf(defaultPrefs.getString((isUsb) ? ("usbcam_res" + i) : ("preview_res"), "640 x 480").split(" ")[0]) ;
            sizeY = Integer.valueOf(defaultPrefs.getString((isUsb) ? ("usbcam_res" + i) : ("preview_res"), "640 x 480").split(" ")[2]);
            listPref.setValue(defaultPrefs.getString((isUsb) ? ("usbcam_res" + i) : ("preview_res"), "640 x 480"));
        } else {
            sizeX = Integer.valueOf(defaultPrefs.getString("preview_res" + i, "640 x 480").split(" ")[0]) ;
            sizeY = Integer.valueOf(defaultPrefs.getString("preview_res" + i, "640 x 480").split(" ")[2]);
            listPref.setValue(defaultPrefs.getString("preview_res" + i, "640 x 480"));
        }
        int size = sizeX * sizeY;
        String aspectRatio;
        if (((Float.valueOf(sizeX) / Float.valueOf(sizeY)) >= 1.7))
             aspectRatio = "(16:9)";
        else
            aspectRatio = "(4:3)";
        if ((size) / 1000000f > 1) {
            if (i == 0 || isUsb)
                listPref.setSummary(String.valueOf(Math.round((size) / 1000000f)) +
                        "M " + aspectRatio + " " + defaultPrefs.getString((isUsb) ? ("usbcam_res" + i) : ("preview_res"), "640 x 480"));
            else
                listPref.setSummary(String.valueOf(Math.round((size) / 1000000f)) +
                        "M " + aspectRatio + " " + defaultPrefs.getString("preview_res" + i, "640 x 480"));
        }
        else {
            float actualsize = (Math.round((size * 10f) / 1024f / 1000f)) / 10f;
            if (i == 0 || isUsb)
                listPref.setSummary(String.valueOf(actualsize) + "M " +
                        aspectRatio + " " + defaultPrefs.getString((isUsb) ? ("usbcam_res" + i) : ("preview_res"), "640 x 480"));
            else
                listPref.setSummary(String.valueOf(actualsize) + "M " +
                        aspectRatio + " " + defaultPrefs.getString("preview_res" + i, "640 x 480"));
        }
    }

    /**
     * Runs each time the category row is bound: it finds the tab strip in the row, builds it when
     * it has no tabs, and registers this category for changes in the default SharedPreferences.
     */
    @Override
    protected void onBindView(View view){
        super.onBindView(view);
        // tabLayout is still null only before the first bind, which is when the child lookups must
        // run.
        if (tabLayout == null)
            firstBind = true;
        else
            firstBind = false;

        tabLayout = view.findViewById(R.id.tablayoutphotopref);
        // A strip that already has tabs is left alone, so its selection survives rebinding.
        if (tabLayout.getTabCount() == 0)
            reloadCameraTabs(true);

        final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        defaultPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Hands each NumberPickerDialogPreference child this category through its section field before
     * it joins the group, including children re-added on a tab switch.
     */
    @Override
    protected boolean onPrepareAddPreference(Preference preference) {
        if (preference instanceof NumberPickerDialogPreference)
            ((NumberPickerDialogPreference) preference).section = this;
        return super.onPrepareAddPreference(preference);
    }

    /**
     * The built-in camera of this section's selected tab; USB tabs come first.
     */
    int tabCameraIndex() {
        // USB tabs make the result negative: with one USB id, position 0 gives -1 and position 1
        // gives built-in camera 0.
        return tabLayout.getSelectedTabPosition() - (prefs.getString("usbCameras", "").equals("") ? 0 :
                prefs.getString("usbCameras", "").split(";").length);
    }

    /**
     * The key under which the tabs keep this section's list or checkbox choice for the camera of
     * the selected tab, or null for a choice that is not kept per camera.
     */
    private String cameraKey(String key) {
        int i = tabCameraIndex();
        // Index 0 maps to the unsuffixed key for most choices, matching the keys the apply methods
        // read.
        String suffix = i == 0 ? "" : String.valueOf(i);
        switch (key) {
            case "preview_resolution":
                return "preview_res" + suffix;
            case "photo_resolution":
                return "photo_res" + suffix;
            case "flash_picture":
                return "flash_picture_list" + suffix;
            case "night_mode":
                // Night mode and car resolution keep the index even for camera 0, as
                // applyPhotoSettings and setCarResolutionEntries read them.
                return "nightmode" + i;
            case "video_resolution":
                return "video_res" + suffix;
            case "flash_video":
                return i == 0 ? "flash_video_list" : "flash_video_list1";
            case "car_resolution":
                return "car_res" + i;
            case "usbcam_resolution":
            case "usbcam_videoresolution":
            case "usbcar_videoresolution":
                // All three USB lists store under usbcam_res plus the id of the selected USB tab,
                // the key setPreviewResolutionEntries reads, so the selected tab must be a USB
                // tab.
                return "usbcam_res" + prefs.getString("usbCameras", "").split(";")[tabLayout.getSelectedTabPosition()];
        }
        return null;
    }

    /**
     * Called for every key written to the default SharedPreferences, not only this section's
     * children.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A choice in this section is kept for the camera of its selected tab.
        String cameraKey = findPreference(key) == null ? null : cameraKey(key);
        // Writing cameraKey calls this method again with that key; none of the keys cameraKey
        // returns matches a child key this class uses, so findPreference gives null and the nested
        // call copies nothing.
        if (cameraKey != null) {
            // The child's type picks the getter, so a checkbox is copied as a boolean and a list
            // as a string.
            if (findPreference(key) instanceof CheckBoxPreference)
                prefs.edit().putBoolean(cameraKey, prefs.getBoolean(key, false)).apply();
            else
                prefs.edit().putString(cameraKey, prefs.getString(key, "")).apply();
        }
        // A change to usbCameras or videocodecs rebuilds the tabs and reapplies the camera at
        // cameraIndex.
        if (("usbCameras".equals(key)) || "videocodecs".equals(key)){
            reloadCameraTabs(true);
            // The rebuild runs with the listener detached, so the switch is run here by hand; when
            // USB tabs exist, cameraIndex was reset to 0 and this is the first USB tab.
            onCameraTabSelected(tabLayout.getTabAt(cameraIndex));
        }
    }


    /**
     * The two-argument form is the one used when the category is inflated from XML; both
     * constructors only keep the context and the default SharedPreferences.
     */
    public MyPreferenceCat(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }
}
