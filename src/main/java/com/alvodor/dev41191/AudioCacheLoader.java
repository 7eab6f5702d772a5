/*
 * Runs on the IntentService worker thread, one intent at a time: it reads the named cache file
 * into a map, registers that map with AudioCacheService under the same name, and broadcasts the
 * outcome locally, with the file name and the caller's MERGE_AND_DELETE flag passed back
 * unchanged.
 */
package com.alvodor.dev41191;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files, registers its map with AudioCacheService under the
 * file's name and reports LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.example.dev41191.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.dev41191.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(this, fileName));
        } catch (FileNotFoundException e) {
            // This branch comes before the IOException one because FileNotFoundException is its
            // subclass; a missing file is a normal outcome, so nothing is printed and nothing is
            // registered.
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.example.dev41191.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, fileName)
                        .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
