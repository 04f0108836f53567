/*
 * Checks the activity's storage services against real files and preferences under Robolectric. Two
 * key-value stores are tested: the defaults, and a cache that the activity shares with gcs Utils.
 * The file tests copy built-in files, rename files across folders, and tell files and folders
 * apart. Each test launches its own activity and uses a JUnit temporary folder, which is discarded
 * afterwards. Utils is released after each test so the next launch starts fresh.
 */
package com.seldera.dating;

import com.obvovel.gcs.Utils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 4, jobs 1-3: preferences and cache, Base64, files. */
@RunWith(RobolectricTestRunner.class)
public class ServicesStorageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** gcs Utils keeps its activity in a static field: it lets go of it, as onDestroy would. */
    @After
    public void releaseUtils() {
        Utils.OnDestroy();
    }

    static DSMainActivity start() {
        // Launches through the same helper as the other tests, which reports OpenGL ES 2.0 before
        // building the activity.
        return Start.launch().get();
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void preferencesAndCacheKeepValues() {
        DSMainActivity a = start();
        a.saveToDefaultsInt("level", 7);
        a.saveToDefaultsString("name", "Ann");
        assertEquals(7, a.getIntFromDefaults("level"));
        assertEquals("Ann", a.getStringFromDefaults("name"));
        // Missing keys come back as 0 for ints and "" for strings; no default has to be supplied.
        assertEquals(0, a.getIntFromDefaults("absent"));
        assertEquals("", a.getStringFromDefaults("absent"));

        a.saveCache("token", "t1");
        assertEquals("t1", a.loadCache("token", "none"));
        // The default passed to loadCache is returned only when the key is missing.
        assertEquals("none", a.loadCache("absent", "none"));
        Utils.SaveCache("session", "s1");
        // A value saved through Utils can be read through the activity, and the reverse, so both
        // use the same cache.
        assertEquals("s1", a.loadCache("session", "none"));
        assertEquals("t1", Utils.LoadCache("token"));
        Utils.RemoveCache("token");
        // Removing a key through Utils makes the activity's read fall back to its default.
        assertEquals("none", a.loadCache("token", "none"));
    }

    @Test
    public void defaultsAndCacheAreSeparateStores() {
        DSMainActivity a = start();
        a.saveToDefaultsString("key", "default");
        a.saveCache("key", "cache");
        // The same key keeps a different value in each store, so writing one store never
        // overwrites the other.
        assertEquals("default", a.getStringFromDefaults("key"));
        assertEquals("cache", a.loadCache("key", ""));
        // A missing key read through Utils returns "", because no default can be passed.
        assertEquals("", Utils.LoadCache("absent"));
    }

    @Test
    public void base64RoundTrip() {
        DSMainActivity a = start();
        byte[] data = {0, 1, 2, (byte) 0xff};
        String text = a.encodeFromBase64(data);
        // The four bytes give eight characters: the first three bytes fill one group, the last
        // byte is padded with "==", and a line break follows.
        assertEquals("AAEC/w==\n", text);
        assertArrayEquals(data, a.decodeFromBase64(text.getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void filesAreCopiedRenamedAndFound() throws Exception {
        DSMainActivity a = start();
        File folder = new File(tmp.getRoot(), "data/sub");
        // The folder data/sub does not exist yet, so the copy has to create the missing parent
        // folders before writing the built-in file.
        assertTrue(a.copyBuiltInFileToFolder("", folder.getPath(), "services_copy.txt"));
        File copy = new File(folder, "services_copy.txt");
        assertEquals("services copy\n", read(copy));
        assertFalse(a.copyBuiltInFileToFolder("", folder.getPath(), "services_absent.txt"));
        // A missing built-in file makes the call return false and leaves no empty file behind.
        assertFalse(new File(folder, "services_absent.txt").exists());

        File moved = new File(tmp.getRoot(), "other/moved.txt");
        // The destination folder does not exist either, so the rename creates it. Afterwards the
        // source is gone and the content has moved.
        assertTrue(a.renameFile(copy.getPath(), moved.getPath()));
        assertFalse(copy.exists());
        assertEquals("services copy\n", read(moved));

        // With true, the name is looked up among built-in files; with false, it is checked as a
        // path on disk.
        assertTrue(a.hasFile("services_copy.txt", true));
        assertFalse(a.hasFile("services_absent.txt", true));
        assertTrue(a.hasFile(moved.getPath(), false));
        assertTrue(a.hasFolder(folder.getPath()));
    }

    @Test
    public void copyKeepsAFileAlreadyThere() throws Exception {
        DSMainActivity a = start();
        File existing = tmp.newFile("services_copy.txt");
        Files.write(existing.toPath(), "mine".getBytes(StandardCharsets.UTF_8));
        // An existing file is kept as it is, and the call still reports success.
        assertTrue(a.copyBuiltInFileToFolder("", tmp.getRoot().getPath(), "services_copy.txt"));
        assertEquals("mine", read(existing));
    }

    @Test
    public void renameRefusesCaseOnlyChangeAndMissingSource() throws Exception {
        DSMainActivity a = start();
        File file = tmp.newFile("Save.dat");
        Files.write(file.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        // A rename that changes only the letter case is refused, and the file keeps its content.
        assertFalse(a.renameFile(file.getPath(), new File(tmp.getRoot(), "save.dat").getPath()));
        assertEquals("x", read(file));
        File target = new File(tmp.getRoot(), "to.dat");
        // When the source is missing, the call returns false and no target file is created.
        assertFalse(a.renameFile(new File(tmp.getRoot(), "none.dat").getPath(), target.getPath()));
        assertFalse(target.exists());
    }

    @Test
    public void existenceChecksTellKindsApartAndMapPackNames() throws Exception {
        DSMainActivity a = start();
        File file = tmp.newFile("f.txt");
        // The upper-case extension is found and the lower-case one is not, so this lookup is
        // case-sensitive.
        assertTrue(a.hasFile("services_pack.P00", true));
        assertFalse(a.hasFile("services_pack.p00", true));
        // hasFile with a folder path and hasFolder with a file path both return false, so each
        // call matches only its own kind.
        assertFalse(a.hasFile(tmp.getRoot().getPath(), false));
        assertFalse(a.hasFolder(file.getPath()));
        assertFalse(a.hasFolder(new File(tmp.getRoot(), "none").getPath()));
    }
}
