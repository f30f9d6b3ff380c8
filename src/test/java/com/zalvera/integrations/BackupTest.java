/*
 * Drives the backup agent named in the manifest through Robolectric, checking the record a backup
 * sends for the profile file, the state it leaves between passes, and which entity a restore
 * writes back. setUp builds the agent through BackupAgentController so it has a context, then
 * points profile at the agent's files directory and state at a file in the application cache.
 * backup() and restore() both reopen that same state file with truncation, so each pass replaces
 * whatever the previous one left. Expected records are built with ints() and record() and compared
 * byte for byte against what the agent produced.
 */
package com.zalvera.integrations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import com.zalvera.baliboo.Game;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Cloud backup of UserProfile.json by the manifest's backup agent. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * The int every record carries right after the xp; restore tests feed other values here to
     * show such records are passed over whatever their xp.
     */
    private static final int MAGIC = 0x00F3C900;
    private Application app;
    private BackupAgentImpl agent;
    private File profile;
    private File state;

    @Before
    public void setUp() throws Exception {
        // A static flag, so setting it here also leaves it on for any later test in the same
        // process.
        IntegrationConfig.BACKUP_ENABLED = true;
        app = RuntimeEnvironment.getApplication();
        // the backup manager makes the agent the manifest names
        agent = BackupAgentController.of((BackupAgentImpl) Class.forName(
                app.getApplicationInfo().backupAgentName).getDeclaredConstructor().newInstance()).create().get();
        // Only profile is read back by the tests; state is shared by backup() and restore(), so
        // whichever ran last decides what the state file holds.
        profile = new File(agent.getFilesDir(), "UserProfile.json");
        state = new File(app.getCacheDir(), "backup.state");
    }

    private static ParcelFileDescriptor open(File file, int mode) throws IOException {
        return ParcelFileDescriptor.open(file, mode);
    }

    /**
     * DataOutputStream writes each value as four big-endian bytes, so ints(2, 120) gives eight
     * bytes, 00 00 00 02 then 00 00 00 78.
     */
    private static byte[] ints(int... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int v : values) {
            out.writeInt(v);
        }
        return bytes.toByteArray();
    }

    /**
     * The layout is three ints (xp, magic, payload length) followed by the UTF-8 payload, so a
     * 17-byte JSON gives 12 + 17 = 29 bytes.
     */
    private static byte[] record(int xp, int magic, String json) throws IOException {
        byte[] p = json.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(ints(xp, magic, p.length));
        bytes.write(p);
        return bytes.toByteArray();
    }

    /** One backup pass with the given old state; the new state goes to the state file. */
    private List<BackupDataEntity> backup(byte[] oldState) throws IOException {
        // The old state goes into its own file because onBackup reads it through a read-only
        // descriptor; the first test call passes an empty array, meaning no earlier pass.
        File old = new File(app.getCacheDir(), "backup.old");
        Files.write(old.toPath(), oldState);
        BackupDataOutput data = BackupDataOutputFactory.newInstance();
        // MODE_TRUNCATE empties the new-state file first, so what a test reads afterwards is only
        // what this pass wrote.
        agent.onBackup(open(old, ParcelFileDescriptor.MODE_READ_ONLY), data, open(state,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE));
        return shadowOf(data).getEntities();
    }

    /** One restore of the given entities; answers the profile file afterwards. */
    private String restore(BackupDataEntity... entities) throws IOException {
        BackupDataInputBuilder input = BackupDataInputBuilder.newBuilder();
        for (BackupDataEntity e : entities) {
            input.addEntity(e);
        }
        // 41 is the app version code handed to onRestore; the state file is truncated here too, so
        // the restore's state replaces the one left by a backup.
        agent.onRestore(input.build(), 41, open(state,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE));
        return new String(Files.readAllBytes(profile.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void engineDataChangeReachesTheBackupManager() {
        Game.start();
        // The count is read after Game.start(), so the assertion measures only the single
        // notifyDataChanged call.
        int before = shadowOf(BaseIntegration.getBackupManager()).getDataChangedCount();
        CommonUtilites.notifyDataChanged();
        assertEquals(before + 1, shadowOf(BaseIntegration.getBackupManager()).getDataChangedCount());
        Game.stop();
    }

    @Test
    public void backupIsWrittenFirstThenOnlyWhenXpGrew() throws IOException {
        String json = "{\"experience\":120,\"name\":\"Ann\"}";
        Files.write(profile.toPath(), json.getBytes(StandardCharsets.UTF_8));
        // The record key joins a fixed prefix with the current user id, which is how restore tells
        // this user's record from those of others.
        String key = "pr2user" + BalibooAppMetr.getUserId();

        // A first pass sends two entities: the keyed record, then "profile" with a data size of
        // -1, which in backup data deletes that key.
        List<BackupDataEntity> first = backup(new byte[0]);
        assertEquals(2, first.size());
        assertEquals(key, first.get(0).key());
        assertArrayEquals(record(120, MAGIC, json), first.get(0).data());
        assertEquals("profile", first.get(1).key());
        assertEquals(-1, first.get(1).dataSize());
        // The state is two ints, 2 and then the xp just sent; the next pass compares its xp
        // against the second one.
        assertArrayEquals(ints(2, 120), Files.readAllBytes(state.toPath()));

        // same xp: nothing is sent, the state is still written
        assertTrue(backup(ints(2, 120)).isEmpty());
        assertArrayEquals(ints(2, 120), Files.readAllBytes(state.toPath()));

        String grown = "{\"experience\":150}";
        Files.write(profile.toPath(), grown.getBytes(StandardCharsets.UTF_8));
        // The xp of 150 exceeds the 120 in the old state, so the full record is sent again and the
        // state now holds 150.
        List<BackupDataEntity> later = backup(ints(2, 120));
        assertArrayEquals(record(150, MAGIC, grown), later.get(0).data());
        assertArrayEquals(ints(2, 150), Files.readAllBytes(state.toPath()));
    }

    @Test
    public void restoreChoosesCurrentUserThenHighestXpThenOldKey() throws IOException {
        String key = "pr2user" + BalibooAppMetr.getUserId();
        // Entities under the "profile" key use another layout: an int, then two writeUTF strings,
        // of which only the second becomes the profile.
        ByteArrayOutputStream old = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(old);
        out.writeInt(10);
        out.writeUTF("skipped");
        out.writeUTF("{\"experience\":10}");
        BackupDataEntity oldKey = BackupDataEntity.create("profile", old.toByteArray());
        BackupDataEntity other50 = BackupDataEntity.create("pr2userA", record(50, MAGIC, "{\"experience\":50}"));
        BackupDataEntity other80 = BackupDataEntity.create("pr2userB", record(80, MAGIC, "{\"experience\":80}"));
        // other90Bad and mineBad differ from valid records only in the magic int, so their higher
        // xp must never win.
        BackupDataEntity other90Bad = BackupDataEntity.create("pr2userC", record(90, 7, "{\"experience\":90}"));
        BackupDataEntity mine = BackupDataEntity.create(key, record(20, MAGIC, "{\"experience\":20}"));
        BackupDataEntity mineBad = BackupDataEntity.create(key, record(99, 0x00F3C901, "{\"experience\":99}"));

        // A valid record for the current user wins even against a higher xp: 20 beats 80, mineBad
        // is skipped, and the state becomes 2 and 20.
        assertEquals("{\"experience\":20}", restore(oldKey, other80, mineBad, mine, other50));
        assertArrayEquals(ints(2, 20), Files.readAllBytes(state.toPath()));
        // With no valid record of the current user, the highest xp among valid ones wins: 80, not
        // the 90 whose magic is wrong.
        assertEquals("{\"experience\":80}", restore(oldKey, other50, other80, other90Bad, mineBad));
        // When no keyed record is valid, the "profile" entity is used, giving its second string
        // with experience 10.
        assertEquals("{\"experience\":10}", restore(mineBad, oldKey, other90Bad));
        // nothing recognised leaves the profile as it was
        assertEquals("{\"experience\":10}", restore(BackupDataEntity.create("other", "x")));
    }

    @Test
    public void extractXpReadsTheNumberAfterExperience() {
        // The xp is taken only when digits follow the colon directly; a space, a quoted number or
        // a missing key each leave _xp at 0.
        agent.extractXp("{\"experience\":350,\"level\":4}");
        assertEquals(350, agent._xp);
        agent.extractXp("{\"level\":4,\"experience\":350}");
        assertEquals(350, agent._xp);
        agent.extractXp("{\"experience\": 350}");
        assertEquals(0, agent._xp);
        agent.extractXp("{\"experience\":\"350\"}");
        assertEquals(0, agent._xp);
        agent.extractXp("{\"level\":4}");
        assertEquals(0, agent._xp);
    }
}
