/*
 * Starts recording under an int index and returns the recorded text for it.
 */
package com.tellenia.dv.core.interfaces;

public interface RecorderStream {

    void startRecord(int i);

    String getRecorded(int i);
}
