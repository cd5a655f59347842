// Stands in for the PRDownloader library, which no registry here serves.
package com.downloader;

public enum Status {
    RUNNING, PAUSED, CANCELLED, UNKNOWN
}
