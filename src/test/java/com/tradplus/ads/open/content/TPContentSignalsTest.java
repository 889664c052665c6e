/*
 * Checks that content signals made from genres, a duration in seconds and a content rating become
 * a flat load-parameter map only when every rule holds, and an empty map otherwise. Genres are
 * trimmed, null entries dropped and the rest joined with commas.
 */
package com.tradplus.ads.open.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Map;

public class TPContentSignalsTest {

    @Test
    public void validSignalsGiveTheFlatMap() {
        // The genres " Drama ", null and "Comedy" come out as "Drama,Comedy", with the duration
        // and rating copied as they are.
        Map<String, Object> map = TPContentSignals.of(Arrays.asList(" Drama ", null, "Comedy"), 1200, 2)
                .toLoadParamMap();

        assertEquals("Drama,Comedy", map.get("content_genre"));
        assertEquals(1200, map.get("content_len"));
        assertEquals(2, map.get("content_contentrating"));
    }

    @Test
    public void eachRuleMakesTheSignalsInvalid() {
        // A rating of 0 and a rating of 2 are accepted, while -1 and 4 are not; a blank genre and
        // a zero duration each empty the map too.
        assertTrue(TPContentSignals.of("Drama", 60, 0).isValid());
        assertTrue(TPContentSignals.of(" ", 60, 1).toLoadParamMap().isEmpty());
        assertTrue(TPContentSignals.of("Drama", 0, 1).toLoadParamMap().isEmpty());
        assertTrue(TPContentSignals.of("Drama", 60, 4).toLoadParamMap().isEmpty());
        assertTrue(TPContentSignals.of("Drama", 60, -1).toLoadParamMap().isEmpty());
        // A builder that never sets a rating also gives an empty map, so a rating is required.
        assertTrue(TPContentSignals.builder().genres("Drama").durationSeconds(60).build()
                .toLoadParamMap().isEmpty());
    }
}
