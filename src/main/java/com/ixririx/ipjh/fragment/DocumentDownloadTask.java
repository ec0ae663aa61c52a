/*
 * Runs off the main thread to hand one document to the system download service. The same string
 * serves as the source URI and as the file name under the public Downloads folder. Once the
 * request is queued, it builds a DocumentDownloadPoller from itself, stores it on the fragment and
 * posts it to the fragment's handler. The poller then reads the fragment, target file and dialog
 * through this task's fields.
 */
package com.ixririx.ipjh.fragment;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.ixririx.ipjh.utils.CommonUtilities;

import java.io.File;

/**
 * Enqueues the document download on a background thread, then starts the poller on the fragment's
 * main-thread handler. If the download cannot be enqueued, the dialog is closed with a message.
 */
class DocumentDownloadTask extends Thread {

    final FacilityBookingDetailsFragment fragment;

    final String fileName;

    /**
     * Local file the poller opens once the download succeeds.
     */
    final File target;

    final ProgressDialog dialog;

    DocumentDownloadTask(FacilityBookingDetailsFragment fragment, String fileName, File target, ProgressDialog dialog) {
        this.fragment = fragment;
        this.fileName = fileName;
        this.target = target;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        try {
            // The Downloads folder is created if absent, since the request below writes into it;
            // the boolean result is ignored.
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
            final DownloadManager manager = (DownloadManager) fragment.getActivity().getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
            // Spaces become %20 before parsing, e.g. "a b.pdf" gives "a%20b.pdf"; the title and
            // the destination name keep the raw string.
            final Uri uri = Uri.parse(fileName.replace(" ", "%20"));
            final DownloadManager.Request request = new DownloadManager.Request(uri)
                    .setTitle(fileName)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            manager.enqueue(request);
            // Storing the poller on the fragment lets both onDestroy and the poller itself remove
            // it from the handler.
            fragment.downloadPoller = new DocumentDownloadPoller(this, manager);
            fragment.handler.postDelayed(fragment.downloadPoller, 1000);
        } catch (Exception e) {
            // Any exception here, including one from a null activity, closes the dialog through
            // endDownloadWait instead of starting a poll.
            CommonUtilities.endDownloadWait(fragment.getActivity(), dialog, true);
        }
    }
}
