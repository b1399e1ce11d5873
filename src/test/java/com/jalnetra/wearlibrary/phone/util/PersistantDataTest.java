/*
 * Exercises PersistantData under Robolectric. The tests save an object under a name and load it
 * back, place names containing slashes as paths under the files directory, load a default for a
 * missing file, and check shrinkDirectory on a directory with more files than a limit. Each save
 * test writes twice, so the second save replaces an existing file. It then checks that no name.tmp
 * file is left next to the target.
 */
package com.jalnetra.wearlibrary.phone.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistantDataTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void saveThenLoadRoundTrips() {
        ArrayList<String> value = new ArrayList<>(Arrays.asList("a", "b"));
        PersistantData.save(context, "plain", "old");
        PersistantData.save(context, "plain", value);
        // load returns the list that replaced the earlier string; the third argument is used only
        // when nothing can be read.
        assertEquals(value, PersistantData.load(context, "plain", "none"));
        assertFalse(context.getFileStreamPath("plain.tmp").exists());
    }

    @Test
    public void namesWithSlashArePathsUnderFilesDir() {
        PersistantData.save(context, "dir/sub/item", "old");
        PersistantData.save(context, "dir/sub/item", 42);
        assertTrue(new File(context.getFilesDir(), "dir/sub/item").isFile());
        assertFalse(new File(context.getFilesDir(), "dir/sub/item.tmp").exists());
        // The value comes back as the boxed Integer that was saved, not as the default 0.
        assertEquals(Integer.valueOf(42), PersistantData.load(context, "dir/sub/item", 0));
    }

    @Test
    public void missingFileLoadsDefaultAndNullNameLoadsNull() {
        assertEquals("def", PersistantData.load(context, "missing", "def"));
        // A path whose directories do not exist also yields the default rather than an exception.
        assertEquals("def", PersistantData.load(context, "no/such/file", "def"));
        // A null name returns null even though a default is passed.
        assertNull(PersistantData.load(context, null, "def"));
    }

    @Test
    public void shrinkDirectoryKeepsHalfOnlyWhenOverLimit() throws Exception {
        File dir = new File(context.getFilesDir(), "cache");
        dir.mkdirs();
        for (int i = 0; i < 10; i++) {
            new File(dir, "f" + i).createNewFile();
        }
        PersistantData.shrinkDirectory(context, "cache", 10);
        // Ten files against a limit of 10 is not over the limit, so nothing is removed.
        assertEquals(10, dir.list().length);
        for (int i = 10; i < 15; i++) {
            new File(dir, "f" + i).createNewFile();
        }
        PersistantData.shrinkDirectory(context, "cache", 10);
        // Fifteen files are over the limit of 10, and 5 remain, which is half of the limit.
        assertEquals(5, dir.list().length);
        // A directory that does not exist must not throw, even with a limit of 0.
        PersistantData.shrinkDirectory(context, "absent", 0);
    }
}
