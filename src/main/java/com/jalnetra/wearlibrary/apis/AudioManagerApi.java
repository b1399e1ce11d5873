/*
 * Registers a loader with PhoneData that reports whether the device is playing music, keyed by the
 * empty MusicActiveSelector class. Calling init creates the object, and its constructor stores it
 * in the static field that getInstance returns. Until init has run, getInstance returns null.
 */
package com.jalnetra.wearlibrary.apis;

import android.content.Context;
import android.media.AudioManager;

import com.jalnetra.wearlibrary.phone.features.PhoneData;
import com.jalnetra.wearlibrary.phone.util.ExecutionQueue;

import java.io.Serializable;

public class AudioManagerApi {
    private static AudioManagerApi instance;

    public static AudioManagerApi getInstance() {
        return instance;
    }

    public static class MusicActiveSelector implements Serializable {
    }

    private Context context;

    public static void init(Context context) {
        new AudioManagerApi(context);
    }

    public AudioManagerApi(final Context context) {
        // The field is set before registration, so if init runs more than once, the last object
        // created replaces the earlier ones.
        instance = this;
        this.context = context;

        PhoneData.register(context, MusicActiveSelector.class, 0, 0, new ExecutionQueue(), new PhoneData.PhoneDataLoader<MusicActiveSelector, Boolean>() {
            @Override
            public Boolean loadData(MusicActiveSelector selector, boolean initialLoad) throws Exception {
                // The audio service is looked up on each load, so each result reflects playback at
                // that moment, and initialLoad makes no difference.
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                return am.isMusicActive();
            }
        });
    }
}
