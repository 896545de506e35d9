/*
 * Runs the store's pack list parser, `retrievePacksMap` on a fresh pack fragment, over hand-built
 * JSON. The checks cover how the parser chooses a pack type and sample count, fills the category,
 * reads the creation date and escapes URLs. It also handles repeated skus and fails the whole list
 * when a pack has no download link.
 */
package com.evlevan.crossdj.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.evlevan.crossdj.fragments.concrete.CrossDJStorePackFragment;
import com.evlevan.crossdj.objects.PackStoreDesc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.GregorianCalendar;
import java.util.Map;

/** The pack list JSON as the store reads it. */
@RunWith(RobolectricTestRunner.class)
public class PackJsonTest {

    /**
     * Every field the parser reads, with spaces in two URLs so escaping can be checked.
     */
    private static JSONObject pack(String sku) throws JSONException {
        return new JSONObject().put("inapplink", sku).put("title", sku + " title").put("short description", "d")
                .put("discount_android", 0).put("artwork_272", "http://h/a b.png").put("artwork_652", "http://h/a.png")
                .put("cellartwork_652", "http://h/c.png").put("preview", "http://h/p.mp3").put("resourcelink", "http://h/my pack.zip");
    }

    /**
     * Wraps the packs in an "inapp" array, the shape the parser reads.
     */
    private static Map<String, PackStoreDesc> parse(JSONObject... packs) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject pack : packs) array.put(pack);
        return new CrossDJStorePackFragment().retrievePacksMap(new JSONObject().put("inapp", array));
    }

    @Test
    public void packTypesDatesAndUrls() throws JSONException {
        // Two type-and-preload packs that differ only in case and date format, one plain pack with
        // a category, and one marked inactive.
        Map<String, PackStoreDesc> packs = parse(
                pack("preloaded").put("type", "pack_crossdj").put("preload", "yes").put("date creation", "2020/01/02"),
                pack("oneline").put("type", "pack_crossdj").put("preload", "YES").put("date creation", "2020-01-02"),
                pack("beatsnap").put("category", 7),
                pack("inactive").put("inactive_android", true));

        // The inactive pack is dropped and the others keep their JSON order.
        assertEquals("[preloaded, oneline, beatsnap]", packs.keySet().toString());
        assertEquals(PackStoreDesc.PACK_TYPE_PRELOADED_ONELINE, packs.get("preloaded").packType);
        // A preloaded pack counts 6 samples; the plain pack further down, typed as beatsnap,
        // counts 24.
        assertEquals(6, packs.get("preloaded").packNumSamples);
        // An upper-case "YES" does not count as preloaded, so this pack is a download pack.
        assertEquals(PackStoreDesc.PACK_TYPE_DOWNLOAD_ONELINE, packs.get("oneline").packType);
        assertEquals(PackStoreDesc.PACK_TYPE_DOWNLOAD_BEATSNAP, packs.get("beatsnap").packType);
        assertEquals(24, packs.get("beatsnap").packNumSamples);
        assertEquals(7, packs.get("beatsnap").genreCategoryID);
        // The preloaded pack has no category in its JSON, yet it gets 26, while the plain pack
        // keeps the 7 it was given.
        assertEquals(26, packs.get("preloaded").genreCategoryID);
        // The dashed date is not parsed and leaves 0; the slashed date gives local midnight of 2
        // January 2020.
        assertEquals(0, packs.get("oneline").creationTimeInMs);
        assertEquals(new GregorianCalendar(2020, 0, 2).getTimeInMillis(), packs.get("preloaded").creationTimeInMs);
        // A space becomes %20 in both the download and the artwork URL.
        assertEquals("http://h/my%20pack.zip", packs.get("beatsnap").downloadURL);
        assertEquals("http://h/a%20b.png", packs.get("beatsnap").artworkURL);
    }

    @Test
    public void aDuplicateKeepsItsPlaceAndAMissingFieldFailsTheList() throws JSONException {
        // The third entry repeats sku a: its values replace the first ones, but a keeps its first
        // position, ahead of b.
        Map<String, PackStoreDesc> packs = parse(pack("a"), pack("b"), pack("a").put("title", "newer"));
        assertEquals("[a, b]", packs.keySet().toString());
        assertEquals("newer", packs.get("a").packTitle);

        JSONObject noLink = pack("c");
        noLink.remove("resourcelink");
        // One pack without resourcelink makes the whole parse throw, not just skip that pack.
        try {
            parse(pack("a"), noLink);
            fail("a pack without its download link was accepted");
        } catch (JSONException expected) {
        }
    }
}
