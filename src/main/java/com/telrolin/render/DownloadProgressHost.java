/*
 * Callbacks a view receives as a download starts, progresses, completes or fails.
 */
package com.telrolin.render;

public interface DownloadProgressHost {
    void onDownloadStart();
    void onDownloadProgress(int percent);
    void onDownloadComplete();
    void onDownloadFailed();
}
