/*
 * Checks that SetRingtoneService, given an AudioItem, an asset folder and a RingtoneManager type
 * as intent extras, answers with a RINGTONE_SET or ERROR broadcast and sets the system default
 * sound for that type. Each test calls start, which sends the intent and waits for the first
 * broadcast to land in answers. The test then checks that broadcast's action and the default URI
 * that RingtoneManager reports. Host is reset before each test and its server is stopped after it.
 */
package clar.celtic.luna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /** The bundled sample file: FOLDER/FILE in the assets. */
    private static final String FOLDER = "Audio53575";
    /**
     * FOLDER and FILE together give the asset path "Audio53575/silence.mp3", which the first test
     * reads again to compare bytes.
     */
    private static final String FILE = "silence.mp3";

    /**
     * Collects broadcasts of either action as they arrive; start waits only until it is non-empty,
     * so the tests check get(0).
     */
    private List<Intent> answers;

    @After
    public void tearDown() {
        Host.stopServer(); // a test class in another sandbox has its own Host and needs the port
    }

    @Before
    public void setUp() {
        Host.reset();
        // Subscribing again after each reset gives every test its own list of answers.
        answers = Host.broadcasts(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR);
    }

    @Test
    public void bundledFileBecomesTheDefaultNotificationSound() throws Exception {
        start(new AudioItem(FILE, "Silence", "", StreamType.FILE), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(SetRingtoneService.RINGTONE_SET, answers.get(0).getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(sound);
        // Queries the media row that the new default URI points at; a notification sound must be
        // flagged IS_NOTIFICATION=1 and IS_RINGTONE=0.
        try (Cursor row = Host.app().getContentResolver().query(sound, new String[] {
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_RINGTONE},
                null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Silence", row.getString(0));
            assertEquals(1, row.getInt(1));
            assertEquals(0, row.getInt(2));
        }
        try (InputStream copy = Host.app().getContentResolver().openInputStream(sound);
             InputStream asset = Host.app().getAssets().open(FOLDER + "/" + FILE)) {
            // Equal bytes show that the stored sound holds the whole asset.
            assertArrayEquals(read(asset), read(copy));
        }
    }

    @Test
    public void missingAssetAnswersErrorAndKeepsTheDefault() throws Exception {
        start(new AudioItem("missing.mp3", "Gone", "", StreamType.FILE), RingtoneManager.TYPE_ALARM);

        assertEquals(SetRingtoneService.ERROR, answers.get(0).getAction());
        // After the failed copy the alarm default is still unset, so it reads null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void remoteFileBecomesTheDefaultRingtone() throws Exception {
        // The STREAM item's URL uses the sample server's port 8642, so the server must be up
        // before the service fetches it.
        Host.serveSampleContent();
        start(new AudioItem("http://localhost:8642/silence.mp3", "Remote", "", StreamType.STREAM),
                RingtoneManager.TYPE_RINGTONE);

        assertEquals(SetRingtoneService.RINGTONE_SET, answers.get(0).getAction());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_RINGTONE));
    }

    /** As Audio53575.setTrackAsSound starts it; waits for its answer. */
    private void start(AudioItem item, int type) {
        Intent intent = new Intent(Host.app(), SetRingtoneService.class);
        // The extra keys are written as literals here and must match the names the service reads.
        intent.putExtra("clar.celtic.luna.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("clar.celtic.luna.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("clar.celtic.luna.SetRingtoneService.RINGTONE_TYPE", type);
        Host.app().startService(intent);
        // Waits at most 5000 ms, so a service that never answers fails here rather than with an
        // index error at get(0).
        assertTrue(Host.await(() -> !answers.isEmpty(), 5000));
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads in 4096-byte chunks until read returns -1, and writes only the n bytes each read
        // filled.
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
