package com.jalnetra.wearvideos;

import android.content.Context;
import android.content.ContextWrapper;

import com.jalnetra.wearlibrary.LinkTestSupport;

import devicestubs.MediaStoreProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The watch app with its paired phone in one process, as a whole-system run has them: the phone's
 * MediaStore (the stand-in), then PhoneApplication on a phone context of its own, then
 * WearApplication. What earlier tests left in static state is cleared first.
 */
public class WatchTestApplication extends WearApplication {
    static MediaStoreProvider store;
    static Context phone;

    @Override
    public void onCreate() {
        try {
            LinkTestSupport.resetConnections();
            Field libraries = NativeMediaPlayerLibraries.class.getDeclaredField("libFilePaths");
            libraries.setAccessible(true);
            ((List<?>) libraries.get(null)).clear();

            store = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
            phone = LinkTestSupport.phoneContext(this);
            PhoneApplication phoneApp = new PhoneApplication();
            Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
            attach.setAccessible(true);
            attach.invoke(phoneApp, phone);
            phoneApp.onCreate();
            LinkTestSupport.awaitJoined();
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
