/*
 * Tests how the bridge keeps the page's JSON state in the file that MainActivity.stateFile names.
 * The tests cover saving and reading back, the checks a save goes through, and the rule that some
 * collections may not change without a licence. They also cover the size cap on reading and the
 * snapshot kept before a restore. The stored helper writes raw bytes straight into that file, to
 * set up states the bridge would not write itself.
 */
package it.pelnoren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class StateTest extends AppHost {
    void stored(String json) throws IOException {
        Files.write(MainActivity.stateFile(activity).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void stateSavesAndLoadsBack() throws Exception {
        start();
        // With no file written yet, loadState returns the empty string.
        assertEquals("", bridge.loadState());
        String state = "{\"version\":1,\"profile\":{\"name\":\"Ada\"},\"entries\":{}}";
        assertTrue(bridge.canWriteData(state));
        assertTrue(bridge.saveState(state));
        assertEquals(state, bridge.loadState());
    }

    @Test
    public void saveStateChecksSizeParseVersionThenLicence() throws Exception {
        start();
        // The four refused saves follow the order in the name: too large, unparsable, wrong
        // version, then a change to entries that needs a licence. None of them stores anything.
        assertFalse(bridge.saveState("{\"version\":1,\"x\":\"" + "a".repeat(MainActivity.MAX_BYTES) + "\"}"));
        assertFalse(bridge.saveState("{version"));
        assertFalse(bridge.saveState("{\"version\":2}"));
        assertFalse(bridge.saveState("{\"version\":1,\"entries\":{\"2026-12-16\":8}}"));
        assertEquals("", bridge.loadState());
    }

    @Test
    public void withoutLicenceTrackedCollectionsMustStayTheSame() throws Exception {
        start();
        // Baseline: sites with a given key order and array order, and sent stored as null.
        stored("{\"version\":1,\"sites\":{\"a\":1,\"b\":[1,2]},\"sent\":null}");
        // Key order inside objects is ignored, and profile is not tracked. An absent collection
        // matches an empty [] or {}.
        assertTrue(bridge.canWriteData("{\"version\":1,\"sites\":{\"b\":[1,2],\"a\":1},\"profile\":{}}"));
        // Array order counts, so [2,1] differs from the stored [1,2].
        assertFalse(bridge.canWriteData("{\"version\":1,\"sites\":{\"a\":1,\"b\":[2,1]}}"));
        assertTrue(bridge.canWriteData("{\"version\":1,\"sites\":{\"a\":1,\"b\":[1,2]},\"entries\":[],\"completed\":{}}"));
        // A completed that is absent from the store matches only an empty value, not [1]. A stored
        // null sent does not match {}.
        assertFalse(bridge.canWriteData("{\"version\":1,\"sites\":{\"a\":1,\"b\":[1,2]},\"completed\":[1]}"));
        assertFalse(bridge.canWriteData("{\"version\":1,\"sites\":{\"a\":1,\"b\":[1,2]},\"sent\":{}}"));
        assertFalse(bridge.canWriteData("not json"));
    }

    @Test
    public void brokenStoreReadsAsStorageError() throws Exception {
        start();
        // A stored file one byte over the cap loads as the storageError marker instead of its
        // content.
        stored("x".repeat(MainActivity.MAX_BYTES + 1));
        assertEquals("{\"storageError\":true}", bridge.loadState());
    }

    @Test
    public void readLimitedAcceptsExactlyTheCap() throws Exception {
        // Exactly MAX_BYTES bytes are read back in full; one more byte throws IOException with
        // message FILE_TOO_LARGE.
        byte[] cap = new byte[MainActivity.MAX_BYTES];
        assertArrayEquals(cap, MainActivity.readLimited(new ByteArrayInputStream(cap)));
        IOException error = assertThrows(IOException.class,
            () -> MainActivity.readLimited(new ByteArrayInputStream(new byte[MainActivity.MAX_BYTES + 1])));
        assertEquals("FILE_TOO_LARGE", error.getMessage());
    }

    @Test
    public void snapshotKeepsTheStateBeforeARestore() throws Exception {
        start();
        // A snapshot taken before anything is saved leaves an empty previous state.
        assertTrue(bridge.snapshot());
        assertEquals("", bridge.previousState());
        assertTrue(bridge.saveState("{\"version\":1,\"profile\":{\"n\":1}}"));
        // The snapshot taken while n was 1 remains previousState after the save of n = 2, so
        // saveState does not replace it.
        assertTrue(bridge.snapshot());
        assertTrue(bridge.saveState("{\"version\":1,\"profile\":{\"n\":2}}"));
        assertEquals("{\"version\":1,\"profile\":{\"n\":1}}", bridge.previousState());
    }
}
