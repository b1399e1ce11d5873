package com.jalnetra.wearvideos;

import static com.jalnetra.wearlibrary.LinkTestSupport.await;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.jalnetra.wearlibrary.wear.features.AssetLoader;

import devicestubs.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start of the watch program, with Robolectric as its host: WearApplication with its paired
 * phone (PhoneApplication) in the same process and a few sample videos in the phone's MediaStore;
 * launches WearActivity, waits for the folder list, prints the texts on the screen and saves a
 * screenshot (-Dscreenshot=FILE, default target/watch.png). Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WatchTestApplication.class, qualifiers = "w320dp-h320dp-round")
public class WatchStart {
    @Test
    public void start() throws Exception {
        File dir = Files.createTempDirectory("phone-media").toFile();
        String[] videos = { "DCIM/Camera/beach.mp4", "DCIM/Camera/party.mp4", "Movies/trailer.mp4" };
        for (int i = 0; i < videos.length; i++) {
            File video = MediaStoreProvider.makeSampleVideo(new File(dir, videos[i]), 2 + i);
            WatchTestApplication.store.addVideo(video, new GregorianCalendar(2015, i, 10).getTimeInMillis());
        }

        WearActivity activity = Robolectric.buildActivity(WearActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.mainListView);
        await(() -> AssetLoader.isLoaded(activity) && list.getVisibility() == View.VISIBLE && list.getChildCount() > 2);
        android.widget.ImageView firstFolder = list.getChildAt(1).findViewById(R.id.folderListEntryImageView);
        await(() -> firstFolder.getDrawable() != null);

        View screen = activity.getWindow().getDecorView();
        for (String text : WatchAppTest.texts(screen)) {
            System.out.println(text);
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screenshot", "target/watch.png"));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
