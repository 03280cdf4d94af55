/*
 * Runs one document through the cloud archive's set, merge, update, read, query and delete in
 * turn. It then reads and updates the deleted document. Every call reports through the shared
 * IArchiveResult as one line in results. The main looper is idled once, after all calls, so every
 * posted answer is in before the list is compared. The comparison also requires the answers to
 * arrive in call order.
 */
package com.norvomex.firebase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norvomex.base.games.archive.IArchive;
import com.norvomex.base.games.archive.IArchiveResult;
import com.norvomex.core.IvySdk;
import com.norvomex.core.StartSupport;
import com.norvomex.remote.RemoteTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J30 the cloud archive, set up by the start from the example's game-services section. */
@RunWith(RobolectricTestRunner.class)
public class FirestoreImplTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<String> results = new ArrayList<>();
    /**
     * Success lines hold the document id and returned data, while failures hold only the id;
     * writes return empty data, so they read as "ok slot1 ".
     */
    private final IArchiveResult result = new IArchiveResult() {
        public void onSuccess(String collection, String data, String id) {
            results.add("ok " + id + " " + data);
        }

        public void onFailure(String collection, String error, String id) {
            results.add("failed " + id);
        }
    };

    @Test
    public void documentIsWrittenMergedUpdatedQueriedAndDeleted() throws Exception {
        RemoteTestSupport.startServer(StartSupport.serverFolder(folder.getRoot(), "{\"marker\":\"m\"}"));
        StartSupport.start("m");
        IArchive archive = IvySdk.getInstance().getGames().getArchive();
        archive.set("saves", "{\"level\":3,\"bag\":{\"gold\":10}}", "slot1", result);
        // merge keeps level 3 and the existing bag.gold 10 and adds bag.gems 2, rather than
        // replacing the document as set does.
        archive.merge("saves", "{\"bag\":{\"gems\":2}}", "slot1", result);
        // A dotted key reaches a nested field: bag.gold becomes 15 while gems stays 2, and level
        // becomes 4.
        archive.update("saves", "{\"bag.gold\":15,\"level\":4}", "slot1", result);
        archive.read("saves", "slot1", result);
        // The query answer maps each document id to its data, and its id slot holds the query
        // string all.
        archive.query("saves", "all", result);
        archive.delete("saves", "slot1", result);
        // After the delete, both this read and the update below fail, so update does not create a
        // missing document.
        archive.read("saves", "slot1", result);
        archive.update("saves", "{\"level\":5}", "slot1", result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ok slot1 ", "ok slot1 ", "ok slot1 ",
                "ok slot1 {\"level\":4,\"bag\":{\"gold\":15,\"gems\":2}}",
                "ok all {\"slot1\":{\"level\":4,\"bag\":{\"gold\":15,\"gems\":2}}}",
                "ok slot1 ", "failed slot1", "failed slot1"), results);
    }
}
