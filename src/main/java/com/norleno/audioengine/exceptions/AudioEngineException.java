/*
 * Checked exception for audio engine failures, with message strings and integer codes for
 * download, content-not-found and playback errors.
 */
package com.norleno.audioengine.exceptions;

public class AudioEngineException extends Exception {
    
    public static final String MSG_DOWNLOAD_FAILED = "Download failed.";
    public static final String MSG_CONTENT_NOT_FOUND = "Content not found.";
    public static final String MSG_PLAYBACK_FAILED = "Playback has failed.";

    /**
     * The codes follow the order of the messages above: 0 download, 1 content not found, 2
     * playback.
     */
    public static final Integer ERROR_DOWNLOAD_FAILED = 0;
    public static final Integer ERROR_CONTENT_NOT_FOUND = 1;
    public static final Integer ERROR_PLAYBACK_FAILED = 2;

    public AudioEngineException() {
        super();
    }

    public AudioEngineException(String detailMessage) {
        super(detailMessage);
    }

    public AudioEngineException(String detailMessage, Throwable throwable) {
        super(detailMessage,throwable);
    }

    /**
     * Only the message and cause reach the superclass, so suppression and stack trace writability
     * keep the Exception defaults.
     */
    public AudioEngineException(String detailMessage, Throwable throwable, boolean enableSuppression, boolean writableStackTrace) {
        super(detailMessage,throwable);
    }

    public AudioEngineException(Throwable throwable) {
        super(throwable);
    }

}
