package com.lorsavio.lib.im.handler;

/**
 * Told by AudioRecorder, on its recording thread, once a recording has stopped and its file is
 * closed. result is the path of the recorded file.
 */
public interface RecordCallback {
    void callback(Object result);
}
