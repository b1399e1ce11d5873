package com.jalnetra.wearlibrary.wear.util;

import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Hands objects between activities of this process without the binder's size limit: the object
 * stays in a process-wide map and the Intent carries only its key. The latest 50 are kept.
 */
public class IntentHelper {
    private static final int MAX_OBJECTS = 50;

    private static final Map<String, Object> objects = new LinkedHashMap<String, Object>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
            return size() > MAX_OBJECTS;
        }
    };

    public static void putExtra(Intent intent, String name, Object object) {
        String key = UUID.randomUUID().toString();
        synchronized (objects) {
            objects.put(key, object);
        }
        intent.putExtra(name, key);
    }

    /**
     * Null if the Intent has no such extra (or its object was dropped).
     */
    public static Object getObject(Intent intent, String name) {
        String key = intent.getStringExtra(name);
        if (key == null) {
            return null;
        }
        synchronized (objects) {
            return objects.get(key);
        }
    }
}
