/*
 * One DialogPreference class backs several settings. The XML key chooses the dialog layout and
 * sets one flag, onBindDialogView fills pickers or radio buttons from SharedPreferences, and
 * onDialogClosed writes the choice back only when OK was pressed. Both methods test the flags in
 * the same order, and their final else branch serves the delay key and any key that set no flag.
 * Zoom and focus-mode values are kept per camera by appending section.tabCameraIndex() to the key,
 * so section must be assigned before the dialog opens.
 */
package com.dorroto.phototrap;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Arrays;
import java.util.List;

public class NumberPickerDialogPreference extends DialogPreference {
	NumberPicker sensePicker;
	NumberPicker archiveCountPicker;
	NumberPicker archiveUnitPicker;
	NumberPicker minutePicker;
	NumberPicker secondPicker;
	SharedPreferences.Editor editor;
	boolean isVideoLength = false;
	boolean isInterval = false;
	boolean isSense = false;
	boolean isZoom = false;
	boolean isArchiveSize;
	boolean isFocusModePhoto;
	boolean isFocusModeVideo;
	/**
	 * Field initializers run after super(context, attrs), so getContext() is already valid here
	 * and in displayValues.
	 */
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
	private RadioGroup focusModeGroup;
	/**
	 * Labels for picker indices 0 to 10 of the video-length dialog.
	 */
	private String[] displayValues = {getContext().getString(R.string.whilemotion2), "5", "6", "7", "8", "9", "10", "15", "20", "25", "30"};
	/**
	 * Zoom ratios as strings, split from a comma-separated preference; entry 0 is the base that
	 * the picker's whole multiples are measured against.
	 */
	List<String> zoomRatios;
	/**
	 * The camera section that holds this preference; its selected tab names the camera.
	 */
	MyPreferenceCat section;

	public NumberPickerDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(R.string.cancel);
		setDialogIcon(null);
		// Looks for the attribute named key. Delay, video_length, interval, sense and zoom return
		// at once, while the last three cases keep looping over the remaining attributes. A key
		// matching none of them sets no flag, so bind and close treat it as delay.
		for (int i = 0; i < attrs.getAttributeCount(); i++) {
			if (attrs.getAttributeName(i).equals("key")) {
				if (attrs.getAttributeValue(i).equals("delay")) {
					setDialogLayoutResource(R.layout.setvideolength);
					return;
				}

				if (attrs.getAttributeValue(i).equals("video_length")) {
					isVideoLength = true;
					setDialogLayoutResource(R.layout.setvideolength);
					return;
				}
				if (attrs.getAttributeValue(i).equals("interval")) {
					isInterval = true;
					setDialogLayoutResource(R.layout.interval);
					return;
				}
				if (attrs.getAttributeValue(i).equals("sense")) {
					isSense = true;
					setDialogLayoutResource(R.layout.setvideolength);
					return;
				}
				if (attrs.getAttributeValue(i).equals("zoomPhoto") || attrs.getAttributeValue(i).equals("zoomVideo")) {
					// This early read uses CurrentCamId; onBindDialogView reads the list again for
					// the section's camera when the dialog opens.
					String ratios = prefs.getString("zoomRatio" + prefs.getInt("CurrentCamId", 0), "");
					zoomRatios = Arrays.asList(ratios.split(","));

					isZoom = true;
					setDialogLayoutResource(R.layout.setvideolength);
					return;
				}
				if (attrs.getAttributeValue(i).equals("archivesize")) {
					isArchiveSize = true;
					setDialogLayoutResource(R.layout.archivesize);
				} else if (attrs.getAttributeValue(i).equals("focusmodephoto")) {
					isFocusModePhoto = true;
					setDialogLayoutResource(R.layout.focusmode);
				} else if (attrs.getAttributeValue(i).equals("focusmodevideo")) {
					isFocusModeVideo = true;
					setDialogLayoutResource(R.layout.focusmode);
				}
			}
		}
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		if (isVideoLength) {
			sensePicker = view.findViewById(R.id.npSense);
			sensePicker.setMinValue(0);
			sensePicker.setDisplayedValues(displayValues);
			sensePicker.setMaxValue(10);
			sensePicker.setEnabled(true);
			// Index 0 means "while motion"; 1-5 are 5-9 s, 6-10 are 10-30 s in steps of 5
			int i = 0;
			// A stored 7 gives index 3 (label 7), 20 gives 20/5+4 = 8 (label 20), and 12 gives 6
			// (label 10) because integer division rounds down; values under 5 stay at index 0.
			if (prefs.getInt("video_length", 5) >= 5 && prefs.getInt("video_length", 5) < 10)
				i = prefs.getInt("video_length", 5) - 4;
			else if (prefs.getInt("video_length", 5) >= 10)
				i = (prefs.getInt("video_length", 5) / 5) + 4;
			sensePicker.setValue(i);
		} else if (isInterval) {
			minutePicker = view.findViewById(R.id.npM);
			secondPicker = view.findViewById(R.id.npS);

			minutePicker.setMinValue(0);
			minutePicker.setMaxValue(59);
			minutePicker.setEnabled(true);
			// The interval is kept in seconds and split across two pickers: 75 shows 1 minute and
			// 15 seconds.
			minutePicker.setValue(prefs.getInt("interval", 15) / 60);
			secondPicker.setMinValue(0);
			secondPicker.setMaxValue(59);
			secondPicker.setEnabled(true);
			secondPicker.setValue(prefs.getInt("interval", 15) % 60);

		} else if (isSense) {
			sensePicker = view.findViewById(R.id.npSense);
			sensePicker.setMinValue(1);
			sensePicker.setMaxValue(10);
			sensePicker.setEnabled(true);
			sensePicker.setValue(prefs.getInt("sense", 5));
		} else if (isZoom) {
			String ratios = prefs.getString("zoomRatio" + section.tabCameraIndex(), "");

			zoomRatios = Arrays.asList(ratios.split(","));

			sensePicker = view.findViewById(R.id.npSense);
			// The picker offers whole multiples of the smallest ratio, up to the largest divided
			// by the smallest, rounded: ratios 100,200,400 give 1 to 4.
			int maxVal = Math.round(Float.parseFloat(zoomRatios.get(zoomRatios.size() - 1)) / Float.parseFloat(zoomRatios.get(0)));
			sensePicker.setMinValue(1);
			sensePicker.setMaxValue(maxVal);
			sensePicker.setEnabled(true);
			// The stored value is a list index, not a ratio; index 2 in 100,200,400 shows 400/100
			// = 4.
			int index = prefs.getInt("zoom" + section.tabCameraIndex(), 0);
			int i = Math.round(Float.parseFloat(zoomRatios.get(index)) / Float.parseFloat(zoomRatios.get(0)));
			sensePicker.setValue(i);

		} else if (isArchiveSize) {

			archiveUnitPicker = view.findViewById(R.id.np1);
			archiveCountPicker = view.findViewById(R.id.np2);
			archiveUnitPicker.setDisplayedValues(new String[]{"Days", "No limit", "Hours"});
			archiveUnitPicker.setMinValue(0);
			archiveUnitPicker.setMaxValue(2);

			// Index 1 is No limit, which has no count, so the count picker is disabled while it is
			// chosen.
			archiveUnitPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
				if (newVal == 1) {
					archiveCountPicker.setEnabled(false);
				} else
					archiveCountPicker.setEnabled(true);
			});
			// Stored as "unit;count"; the default 1;24 opens on No limit with a count of 24.
			archiveUnitPicker.setValue(Integer.parseInt(prefs.getString("archivesize", "1;24").split(";")[0]));
			// setValue does not fire the change listener, so the disabled state for the stored
			// unit has to be set here by hand.
			if (archiveUnitPicker.getValue() == 1)
				archiveCountPicker.setEnabled(false);
			// The range is set before the value because setValue adjusts any value outside the
			// current bounds.
			archiveCountPicker.setMinValue(1);
			archiveCountPicker.setMaxValue(24);
			archiveCountPicker.setValue(Integer.parseInt(prefs.getString("archivesize", "1;24").split(";")[1]));
		} else if (isFocusModePhoto) {
			focusModeGroup = view.findViewById(R.id.rgfocusmode);
			String focusMode = prefs.getString("focusModePhoto" + section.tabCameraIndex(), "auto");
			// A stored mode other than these three leaves every radio button unchecked.
			switch (focusMode) {
				case "auto":
					RadioButton auto = view.findViewById(R.id.auto);
					auto.setChecked(true);
					break;
				case "macro":
					RadioButton macro = view.findViewById(R.id.macro);
					macro.setChecked(true);
					break;
				case "infinity":
					RadioButton infinity = view.findViewById(R.id.infinity);
					infinity.setChecked(true);
					break;
			}


		} else if (isFocusModeVideo) {
			focusModeGroup = view.findViewById(R.id.rgfocusmode);
			String focusMode = prefs.getString("focusModeVideo" + section.tabCameraIndex(), "auto");
			switch (focusMode) {
				case "auto":
					RadioButton auto = view.findViewById(R.id.auto);
					auto.setChecked(true);
					break;
				case "macro":
					RadioButton macro = view.findViewById(R.id.macro);
					macro.setChecked(true);
					break;
				case "infinity":
					RadioButton infinity = view.findViewById(R.id.infinity);
					infinity.setChecked(true);
					break;
			}


		} else {
			sensePicker = view.findViewById(R.id.npSense);
			sensePicker.setMinValue(0);
			sensePicker.setMaxValue(20);
			sensePicker.setEnabled(true);
			// Delay, and any key that set no flag, gets a plain picker from 0 to 20 with a default
			// of 0.
			sensePicker.setValue(prefs.getInt("delay", 0));
		}
	}

	@Override
	protected void onClick() {
		super.onClick();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			editor = prefs.edit();
			if (isVideoLength) {
				int val = 0;
				// The inverse of the bind mapping: index 3 saves 7, index 8 saves (8-4)*5 = 20,
				// and index 0 saves 0 for while motion.
				if (sensePicker.getValue() >= 1 && sensePicker.getValue() < 6) val = sensePicker.getValue() + 4;
				else if (sensePicker.getValue() >= 6) val = (sensePicker.getValue() - 4) * 5;
				editor.putInt("video_length", val);
			} else if (isInterval) {
				// 1 minute and 15 seconds saves 75; the largest value the pickers allow is
				// 59*60+59 = 3599.
				int val = minutePicker.getValue() * 60 + secondPicker.getValue();
				editor.putInt("interval", val);
			} else if (isSense) {
				int val = sensePicker.getValue();
				editor.putInt("sense", val);
			} else if (isZoom) {
				// Multiplies the chosen step by the base ratio and looks up the product as text;
				// with 100,200,400 a pick of 2 finds 200 at index 1.
				int index = zoomRatios.indexOf(String.valueOf(sensePicker.getValue() * Integer.parseInt(zoomRatios.get(0))));
				if (index != -1) {
					editor.putInt("zoom" + section.tabCameraIndex(), index);
				} else {
					// No exact ratio: store the closest supported one
					int differenceMin = Math.abs(sensePicker.getValue() * Integer.parseInt(zoomRatios.get(0)) - Integer.parseInt(zoomRatios.get(0)));
					String approxRatio = zoomRatios.get(0);
					for (String s : zoomRatios) {
						int difference = Math.abs(sensePicker.getValue() * Integer.parseInt(zoomRatios.get(0)) - Integer.parseInt(s));
						if (difference < differenceMin) {
							differenceMin = difference;
							approxRatio = s;
						}
					}
					editor.putInt("zoom" + section.tabCameraIndex(), zoomRatios.indexOf(approxRatio));
				}
			} else if (isArchiveSize) {
				// Saved in the same "unit;count" shape that onBindDialogView parses.
				editor.putString("archivesize", archiveUnitPicker.getValue() + ";" + archiveCountPicker.getValue());
			} else if (isFocusModePhoto) {
				int radioButtonID = focusModeGroup.getCheckedRadioButtonId();
				// With no button checked the id matches no case and nothing is put, though apply()
				// still runs.
				switch (radioButtonID) {
					case R.id.auto:
						editor.putString("focusModePhoto" + section.tabCameraIndex(), "auto");
						break;
					case R.id.macro:
						editor.putString("focusModePhoto" + section.tabCameraIndex(), "macro");
						break;
					case R.id.infinity:
						editor.putString("focusModePhoto" + section.tabCameraIndex(), "infinity");
						break;
				}
			} else if (isFocusModeVideo) {
				int radioButtonID = focusModeGroup.getCheckedRadioButtonId();
				switch (radioButtonID) {
					case R.id.auto:
						editor.putString("focusModeVideo" + section.tabCameraIndex(), "auto");
						break;
					case R.id.macro:
						editor.putString("focusModeVideo" + section.tabCameraIndex(), "macro");
						break;
					case R.id.infinity:
						editor.putString("focusModeVideo" + section.tabCameraIndex(), "infinity");
						break;
				}
			} else {
				int val = sensePicker.getValue();
				editor.putInt("delay", val);
			}
			// A single apply() commits whichever one value the branch above put.
			editor.apply();
		}
	}

}
