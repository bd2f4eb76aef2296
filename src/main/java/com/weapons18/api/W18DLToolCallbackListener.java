package com.weapons18.api;

/**
 * What a download reports, each call naming the downloaded file.
 */
public interface W18DLToolCallbackListener {

    void downloadStartRtn(String fileName);

    /** percent is 0 to 100. */
    void downloadProgressRtn(String fileName, float percent);

    /** bytesPerSecond over the whole download. */
    void downloadSpeedRtn(String fileName, long bytesPerSecond);

    void downloadSuccessRtn(String fileName, String localPath);

    void downloadFailRtn(String fileName);

    void downloadCancelRtn(String fileName);
}
