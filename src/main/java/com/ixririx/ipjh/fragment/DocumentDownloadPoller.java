/*
 * Polls the system download service and decides what the document download flow does next. On
 * success it opens the saved file. On success or failure it closes the progress dialog and drops
 * itself from the handler. While a download is paused, pending or running it posts itself again a
 * second later. It reaches the fragment, target file and dialog through the task that created it.
 */
package com.ixririx.ipjh.fragment;

import android.app.DownloadManager;
import android.database.Cursor;

class DocumentDownloadPoller implements Runnable {

    final DocumentDownloadTask task;

    final DownloadManager manager;

    DocumentDownloadPoller(DocumentDownloadTask task, DownloadManager manager) {
        this.task = task;
        this.manager = manager;
    }

    @Override
    public void run() {
        final DownloadManager.Query query = new DownloadManager.Query();
        // OR-ing all five status flags makes the query match rows in any of these states; only the
        // first row's status is read below.
        query.setFilterByStatus(DownloadManager.STATUS_PAUSED |
                DownloadManager.STATUS_PENDING |
                DownloadManager.STATUS_RUNNING |
                DownloadManager.STATUS_FAILED |
                DownloadManager.STATUS_SUCCESSFUL);
        final Cursor cursor = manager.query(query);
        // With no rows no case runs, so nothing is reposted and polling ends here.
        if (cursor.moveToFirst()) {
            switch (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    // The extension is the text after the last dot of documentUrl, e.g.
                    // "files/rules.pdf" gives "pdf"; with no dot, lastIndexOf gives -1 and the
                    // whole string is used.
                    task.fragment.openFile(task.target,
                            task.fragment.documentUrl.substring(task.fragment.documentUrl.lastIndexOf(".") + 1));
                    // falls through to close the dialog and stop polling
                case DownloadManager.STATUS_FAILED:
                    task.dialog.dismiss();
                    task.fragment.handler.removeCallbacks(task.fragment.downloadPoller);
                    break;
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    // Reposting itself keeps the one-second polling cycle going.
                    task.fragment.handler.postDelayed(this, 1000);
                    break;
            }
        }
        cursor.close();
    }
}
