/*
 * Checks the index arithmetic of a play order, its wraparound and its fallbacks to 0, and the
 * empty string for unknown or empty input. It also checks how MusicPlayerData resolves an order, a
 * start and a position to a track, and what MusicPlayerHelper returns for JSON with missing keys
 * or invalid text.
 */
package jp.jaltavel.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The playlist rules that playback rests on: order rotation, GUID lookups and partial JSON. */
public class MusicPlayerDataTest {
    /**
     * With no arguments, varargs passes a zero-length array, not null, so order() is a valid empty
     * order.
     */
    private static MusicPlayerOrderData order(String... guids) {
        MusicPlayerOrderData order = new MusicPlayerOrderData();
        order.MusicGuids = guids;
        return order;
    }

    /**
     * Two tracks, a and b, without enclosing braces, so each test can append OrderDatas or leave
     * it out.
     */
    private static final String TRACKS = "\"PlaylistGuid\":\"p\",\"MusicInfoDatas\":["
            + "{\"MusicId\":1,\"MusicGuid\":\"a\",\"LamentName\":\"A\",\"ArtistName\":\"\",\"AudioFilePath\":\"\",\"ImageFilePath\":\"\"},"
            + "{\"MusicId\":2,\"MusicGuid\":\"b\",\"LamentName\":\"B\",\"ArtistName\":\"\",\"AudioFilePath\":\"\",\"ImageFilePath\":\"\"}]";

    @Test
    public void startIndexRotatesTheOrderAndWraps() {
        MusicPlayerOrderData order = order("a", "b", "c");
        assertEquals(2, order.getStartIndex("c"));
        assertEquals(0, order.getStartIndex("x"));
        assertEquals(0, order.getStartIndex(""));
        // Position i from start s is element (s + i) % 3: (2, 0) gives c, and (2, 1) wraps to
        // element 0, a.
        assertEquals("c", order.getGuidByIndex(2, 0));
        assertEquals("a", order.getGuidByIndex(2, 1));
        assertEquals(1, order.getConvertedIndex(2, 2));
        // getIndexByGuid inverts that: b sits at 1, so from start 1 it is position 0, and c from
        // start 0 is position 2.
        assertEquals(0, order.getIndexByGuid(1, "b"));
        assertEquals(2, order.getIndexByGuid(0, "c"));
        assertEquals(0, order.getIndexByGuid(0, "x"));

        MusicPlayerOrderData empty = order();
        // An empty order still yields 0 rather than dividing by its zero length.
        assertEquals(0, empty.getConvertedIndex(3, 4));
        assertEquals("", empty.getGuidByIndex(0, 0));
    }

    @Test
    public void musicDataIsFoundByGuidThroughTheChosenOrder() {
        MusicPlayerData data = MusicPlayerHelper.createMusicPlayerData(
                "{" + TRACKS + ",\"OrderDatas\":[{\"MusicGuids\":[\"a\",\"b\"]},{\"MusicGuids\":[\"b\",\"x\"]},{\"MusicGuids\":[]}]}");
        assertEquals(2, data.count());
        assertEquals(3, data.orderCount());
        // Order 0 from start 1, position 0, is b; order 1 from start 0, position 0, is also b.
        assertEquals("B", data.getMusicData(0, 1, 0).LamentName);
        assertEquals("B", data.getMusicData(1, 0, 0).LamentName);
        // x is at position 1 of order 1, even though no track has that GUID.
        assertEquals(1, data.getStartIndex(1, "x"));
        // Position 1 of order 1 is x, which matches no track, so null is returned.
        assertNull(data.getMusicData(1, 0, 1));
        assertNull(data.getMusicData(2, 0, 0));
    }

    @Test
    public void jsonMissingAKeyKeepsWhatWasParsed() {
        MusicPlayerData noOrders = MusicPlayerHelper.createMusicPlayerData("{" + TRACKS + "}");
        assertEquals("p", noOrders.PlaylistGuid);
        assertEquals("A", noOrders.MusicInfoDatas[0].LamentName);
        assertNull(noOrders.OrderDatas);

        MusicPlayerData noTracks = MusicPlayerHelper.createMusicPlayerData("{\"PlaylistGuid\":\"p\"}");
        // Without MusicInfoDatas, even the PlaylistGuid that is present stays unset.
        assertNull(noTracks.PlaylistGuid);
        assertNull(noTracks.MusicInfoDatas);
        MusicPlayerData broken = MusicPlayerHelper.createMusicPlayerData("not json");
        // Invalid text still yields a MusicPlayerData object, with null tracks.
        assertNull(broken.MusicInfoDatas);
    }
}
