// Stands in for the PRDownloader library, which no registry here serves.
package com.downloader;

public interface OnStartOrResumeListener {
    void onStartOrResume();
}
