/*
 * Deletes photos from the gallery's folder and rebuilds the gallery's parallel arrays of names,
 * display names, paths, times and modified dates so they stay aligned. It runs on the main thread,
 * posted there by DeleteTask, so it reads and writes gallery fields and views directly. It takes
 * one of three paths: a single photo, a range from a start index to one end, or every selected
 * item. Files go through the document provider when the folder is a content URI tree, or through
 * java.io.File otherwise. Only deletions that return true change the arrays and deletedCount.
 */
package com.dorroto.phototrap;

import android.content.res.Configuration;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.documentfile.provider.DocumentFile;

import com.google.common.primitives.Longs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

class DeleteWorker implements Runnable {
    final DeleteTask task;

    DeleteWorker(DeleteTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        String documentUri;
        int index;
        // Working copies of the name, display-name and path arrays. Deleted entries are removed by
        // value, so with duplicate values the first equal entry is the one dropped.
        ArrayList<String> remainingNames = new ArrayList<>(Arrays.asList(this.task.gallery.fileNames));
        ArrayList<String> remainingDisplayNames = new ArrayList<>(Arrays.asList(this.task.gallery.displayNames));
        ArrayList<String> remainingPaths = new ArrayList<>(Arrays.asList(this.task.gallery.filePaths));
        // Buffers for building shrunk copies of fileTimes and displayModified; the range loops
        // clear them before each position.
        ArrayList<Long> keptTimes = new ArrayList<>();
        ArrayList<Long> keptModified = new ArrayList<>();
        if (!this.task.gallery.isContentUri) {
            new File(this.task.gallery.folderPath).mkdirs();
        }
        // Single or range path: taken with a selection or when count is 0 or 1. With a selection
        // only the first selected item is used, even if more are selected.
        if (this.task.fromSelection || this.task.count <= 1) {
            // Count 0 means the photo on screen; otherwise the index comes from the first selected
            // entry.
            if (this.task.count == 0) {
                // Index of the shown photo: page times photos per page plus the column on the page
                if (this.task.gallery.fourPerPage) {
                    // For example, page 2 with column 3 gives 2*4+3 = 11 here; in list mode it
                    // gives 2*6+3 = 15; in single-photo mode the page number itself is the index.
                    index = (this.task.gallery.viewPager.getCurrentItem() * 4) + this.task.column;
                } else if (!this.task.gallery.listMode.booleanValue()) {
                    index = this.task.gallery.viewPager.getCurrentItem();
                } else {
                    index = (this.task.gallery.viewPager.getCurrentItem() * 6) + this.task.column;
                }
            } else {
                // Fields 1 and 2 of a selected entry are parsed and summed, so "8" and "3" give
                // 11; a non-numeric field throws NumberFormatException.
                String[] selected = this.task.gallery.selectedItems.get(0);
                index = Integer.valueOf(selected[1]).intValue() + Integer.valueOf(selected[2]).intValue();
            }
            // A non-null order deletes a range; null deletes only the photo at index.
            if (this.task.order != null) {
                // "after" deletes every position from index down to 0, and any other order deletes
                // from the last position down to index. Both loops walk downward, so cutting one
                // position out of fileTimes and displayModified never shifts a lower position that
                // is still to be visited.
                if (this.task.order.equals("after")) {
                    for (int position = index; position >= 0; position--) {
                        keptTimes.clear();
                        keptModified.clear();
                        if (this.task.gallery.isContentUri) {
                            // The tree DocumentFile is built from folderPath on first use and
                            // cached on the gallery for every later deletion.
                            if (this.task.gallery.currentDocument == null) {
                                this.task.gallery.currentDocument = DocumentFile.fromTreeUri(this.task.gallery, Uri.parse(this.task.gallery.folderPath));
                            }
                            // The URI combines the tree URI with this entry's filePaths value as
                            // the document ID.
                            documentUri = DocumentsContract.buildChildDocumentsUriUsingTree(this.task.gallery.currentDocument.getUri(), this.task.gallery.filePaths[position]).toString();
                        } else {
                            documentUri = "";
                        }
                        // Only a true result counts: the entry leaves the three lists, both long
                        // arrays are rebuilt without this position, and deletedCount grows. A
                        // false result leaves everything as it was.
                        if (this.task.gallery.isContentUri ? DocumentFile.fromSingleUri(this.task.gallery, Uri.parse(documentUri)).delete() : new File(this.task.gallery.filePaths[position]).delete()) {
                            remainingNames.remove(this.task.gallery.fileNames[position]);
                            remainingDisplayNames.remove(this.task.gallery.displayNames[position]);
                            remainingPaths.remove(this.task.gallery.filePaths[position]);
                            // Copies every time except the one at position, so [t0, t1, t2] with
                            // position 1 becomes [t0, t2].
                            for (int k = 0; k < this.task.gallery.fileTimes.length; k++) {
                                if (k != position) {
                                    keptTimes.add(this.task.gallery.fileTimes[k]);
                                }
                            }
                            this.task.gallery.fileTimes = Longs.toArray(keptTimes);
                            for (int k = 0; k < this.task.gallery.displayModified.length; k++) {
                                if (k != position) {
                                    keptModified.add(this.task.gallery.displayModified[k]);
                                }
                            }
                            this.task.gallery.displayModified = Longs.toArray(keptModified);
                            this.task.deletedCount = this.task.deletedCount + 1;
                        }
                    }
                } else {
                    // For example, 10 photos with index 7 delete positions 9, 8 and 7.
                    int lastIndex = this.task.gallery.displayNames.length - 1;
                    for (int position = lastIndex; position >= index; position--) {
                        keptTimes.clear();
                        keptModified.clear();
                        if (this.task.gallery.isContentUri) {
                            if (this.task.gallery.currentDocument == null) {
                                this.task.gallery.currentDocument = DocumentFile.fromTreeUri(this.task.gallery, Uri.parse(this.task.gallery.folderPath));
                            }
                            documentUri = DocumentsContract.buildChildDocumentsUriUsingTree(this.task.gallery.currentDocument.getUri(), this.task.gallery.filePaths[position]).toString();
                        } else {
                            documentUri = "";
                        }
                        if (this.task.gallery.isContentUri ? DocumentFile.fromSingleUri(this.task.gallery, Uri.parse(documentUri)).delete() : new File(this.task.gallery.filePaths[position]).delete()) {
                            remainingNames.remove(this.task.gallery.fileNames[position]);
                            remainingDisplayNames.remove(this.task.gallery.displayNames[position]);
                            remainingPaths.remove(this.task.gallery.filePaths[position]);
                            for (int k = 0; k < this.task.gallery.fileTimes.length; k++) {
                                if (k != position) {
                                    keptTimes.add(this.task.gallery.fileTimes[k]);
                                }
                            }
                            this.task.gallery.fileTimes = Longs.toArray(keptTimes);
                            for (int k = 0; k < this.task.gallery.displayModified.length; k++) {
                                if (k != position) {
                                    keptModified.add(this.task.gallery.displayModified[k]);
                                }
                            }
                            this.task.gallery.displayModified = Longs.toArray(keptModified);
                            this.task.deletedCount = this.task.deletedCount + 1;
                        }
                    }
                }
                // The gallery's name and path arrays are replaced only after the loop, so every
                // loop position still indexes the original entries.
                remainingNames.trimToSize();
                remainingDisplayNames.trimToSize();
                remainingPaths.trimToSize();
                this.task.gallery.fileNames = remainingNames.toArray(new String[0]);
                this.task.gallery.displayNames = remainingDisplayNames.toArray(new String[0]);
                this.task.gallery.filePaths = remainingPaths.toArray(new String[0]);
            } else {
                // Single delete at index, using the same two deletion routes as the range loops.
                String singleUri = "";
                if (this.task.gallery.isContentUri) {
                    if (this.task.gallery.currentDocument == null) {
                        this.task.gallery.currentDocument = DocumentFile.fromTreeUri(this.task.gallery, Uri.parse(this.task.gallery.folderPath));
                    }
                    singleUri = DocumentsContract.buildChildDocumentsUriUsingTree(this.task.gallery.currentDocument.getUri(), this.task.gallery.filePaths[index]).toString();
                }
                // On success all five arrays lose the entry at index; on failure nothing changes
                // and deletedCount stays 0.
                if (this.task.gallery.isContentUri ? DocumentFile.fromSingleUri(this.task.gallery, Uri.parse(singleUri)).delete() : new File(this.task.gallery.filePaths[index]).delete()) {
                    remainingNames.remove(this.task.gallery.fileNames[index]);
                    remainingDisplayNames.remove(this.task.gallery.displayNames[index]);
                    remainingPaths.remove(this.task.gallery.filePaths[index]);
                    remainingNames.trimToSize();
                    remainingDisplayNames.trimToSize();
                    remainingPaths.trimToSize();
                    this.task.gallery.fileNames = remainingNames.toArray(new String[0]);
                    this.task.gallery.displayNames = remainingDisplayNames.toArray(new String[0]);
                    this.task.gallery.filePaths = remainingPaths.toArray(new String[0]);
                    for (int k = 0; k < this.task.gallery.fileTimes.length; k++) {
                        if (k != index) {
                            keptTimes.add(this.task.gallery.fileTimes[k]);
                        }
                    }
                    this.task.gallery.fileTimes = Longs.toArray(keptTimes);
                    for (int k = 0; k < this.task.gallery.displayModified.length; k++) {
                        if (k != index) {
                            keptModified.add(this.task.gallery.displayModified[k]);
                        }
                    }
                    this.task.gallery.displayModified = Longs.toArray(keptModified);
                    this.task.deletedCount = this.task.deletedCount + 1;
                }
            }
            // The selection is cleared on this path whether or not any delete succeeded.
            this.task.gallery.selectedItems.clear();
        } else {
            // Each selected item carries its own index in fields 1 and 2.
            // The dates are dropped after the loop, so every selected index still points at its own.
            ArrayList<Integer> deletedIndexes = new ArrayList<>();
            // An explicit iterator lets successful items leave the selection during the loop,
            // while items whose delete failed stay selected.
            Iterator iterator = this.task.gallery.selectedItems.iterator();
            while (iterator.hasNext()) {
                String[] selected = (String[]) iterator.next();
                // Same index rule as above, e.g. fields "4" and "2" give 6.
                int selectedIndex = Integer.valueOf(selected[1]).intValue() + Integer.valueOf(selected[2]).intValue();
                if (this.task.gallery.isContentUri) {
                    if (this.task.gallery.currentDocument == null) {
                        this.task.gallery.currentDocument = DocumentFile.fromTreeUri(this.task.gallery, Uri.parse(this.task.gallery.folderPath));
                    }
                    documentUri = DocumentsContract.buildChildDocumentsUriUsingTree(this.task.gallery.currentDocument.getUri(), this.task.gallery.filePaths[selectedIndex]).toString();
                } else {
                    documentUri = "";
                }
                if (this.task.gallery.isContentUri ? DocumentFile.fromSingleUri(this.task.gallery, Uri.parse(documentUri)).delete() : new File(this.task.gallery.filePaths[selectedIndex]).delete()) {
                    remainingNames.remove(this.task.gallery.fileNames[selectedIndex]);
                    remainingDisplayNames.remove(this.task.gallery.displayNames[selectedIndex]);
                    remainingPaths.remove(this.task.gallery.filePaths[selectedIndex]);
                    // Removing through the iterator rather than the collection keeps the iteration
                    // valid.
                    iterator.remove();
                    deletedIndexes.add(selectedIndex);
                    this.task.deletedCount = this.task.deletedCount + 1;
                }
            }
            // One pass drops every deleted index from both time arrays; e.g. deleting 1 and 3 out
            // of 5 keeps 0, 2 and 4. It indexes displayModified with fileTimes' length, so the two
            // arrays must be the same length, and contains(k) compares the boxed k by value.
            for (int k = 0; k < this.task.gallery.fileTimes.length; k++) {
                if (!deletedIndexes.contains(k)) {
                    keptTimes.add(this.task.gallery.fileTimes[k]);
                    keptModified.add(this.task.gallery.displayModified[k]);
                }
            }
            this.task.gallery.fileTimes = Longs.toArray(keptTimes);
            this.task.gallery.displayModified = Longs.toArray(keptModified);
            remainingNames.trimToSize();
            remainingDisplayNames.trimToSize();
            remainingPaths.trimToSize();
            this.task.gallery.fileNames = remainingNames.toArray(new String[0]);
            this.task.gallery.displayNames = remainingDisplayNames.toArray(new String[0]);
            this.task.gallery.filePaths = remainingPaths.toArray(new String[0]);
        }
        // With nothing left and thumbnails not turned off, the pager shows the empty-folder
        // background for the current orientation.
        if (this.task.gallery.displayNames.length == 0 && !this.task.gallery.noThumbMode) {
            this.task.gallery.viewPager.setBackgroundResource(this.task.gallery.orientation == Configuration.ORIENTATION_PORTRAIT ? R.drawable.nofotoport : R.drawable.nofotoland);
        }
        this.task.gallery.pagerAdapter.notifyDataSetChanged();
        // The list view gets a fresh adapter over fileNames, not displayNames.
        this.task.gallery.listView.setAdapter(new ArrayAdapter(this.task.gallery, R.layout.listview_item, this.task.gallery.fileNames));
        this.task.gallery.progressLayout.setVisibility(View.INVISIBLE);
    }
}
