/*
 * Holds the genre, duration and content-rating extras for one ad load and turns them into load
 * parameters. Values go through Builder, whose build trims genres, drops null or blank ones and
 * passes a fresh list to the private constructor, which wraps it unmodifiable. Both of factories
 * are shortcuts that always set a rating. isValid needs at least one genre, a positive duration
 * and a rating that was explicitly set and that TPContentRatingHints supports. toLoadParamMap
 * emits its three keys only when that check passes.
 */
package com.tradplus.ads.open.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable per-load content extras (genres, duration, content rating).
 */
public final class TPContentSignals {
    /**
     * Trimmed, non-blank genres in builder order; never null, because a null list becomes the
     * empty list.
     */
    private final List<String> genres;
    private final int durationSeconds;
    private final int contentRating;
    /**
     * True only when Builder.contentRating was called, so an explicit rating of 0 is told apart
     * from an unset one, and isValid rejects the unset case.
     */
    private final boolean contentRatingSet;

    private TPContentSignals(
            List<String> genres,
            int durationSeconds,
            int contentRating,
            boolean contentRatingSet
    ) {
        this.genres = genres == null
                ? Collections.<String>emptyList()
                : Collections.unmodifiableList(genres);
        this.durationSeconds = durationSeconds;
        this.contentRating = contentRating;
        this.contentRatingSet = contentRatingSet;
    }

    /**
     * A null genre still reaches the varargs overload as a one-element array holding null. build
     * drops it, so the result has no genres and is not valid.
     */
    public static TPContentSignals of(String genre, int durationSeconds, int contentRating) {
        return builder()
                .genres(genre)
                .durationSeconds(durationSeconds)
                .contentRating(contentRating)
                .build();
    }

    public static TPContentSignals of(
            List<String> genres,
            int durationSeconds,
            int contentRating
    ) {
        return builder()
                .genres(genres)
                .durationSeconds(durationSeconds)
                .contentRating(contentRating)
                .build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Joins with commas and no spaces, e.g. ["Drama", "Comedy"] gives "Drama,Comedy"; an empty
     * list gives an empty string.
     */
    private static String joinGenres(List<String> genres) {
        StringBuilder sb = new StringBuilder();
        for (String g : genres) {
            if (g == null) {
                continue;
            }
            String t = g.trim();
            if (t.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(t);
        }
        return sb.toString();
    }

    public int getContentRating() {
        return contentRating;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public List<String> getGenres() {
        return genres;
    }

    /**
     * Every check must pass; for example, a duration of 0 alone makes the object invalid.
     */
    public boolean isValid() {
        return !getGenres().isEmpty()
                && durationSeconds > 0
                && contentRatingSet
                && TPContentRatingHints.isSupported(contentRating);
    }

    /**
     * Flat load-parameter extras; empty when the signals are not valid.
     */
    public Map<String, Object> toLoadParamMap() {
        Map<String, Object> m = new HashMap<>();
        // Invalid signals yield an empty map, so a key is never present without the others.
        if (!isValid()) {
            return m;
        }
        m.put("content_genre", joinGenres(genres));
        m.put("content_len", durationSeconds);
        m.put("content_contentrating", contentRating);
        return m;
    }

    public static final class Builder {
        private final List<String> genres = new ArrayList<>();

        private int durationSeconds;

        private int contentRating;

        private boolean contentRatingSet;

        public Builder genres(List<String> genres) {
            // Replaces rather than appends, so a second genres call discards the values from the
            // first.
            this.genres.clear();
            if (genres != null) {
                this.genres.addAll(genres);
            }
            return this;
        }

        public Builder genres(String... genres) {
            this.genres.clear();
            if (genres == null) {
                return this;
            }
            Collections.addAll(this.genres, genres);
            return this;
        }

        /**
         * Filters null/blank; genre list must be non-empty before {@link #build()} yields a valid object.
         */
        public TPContentSignals build() {
            // Copies into a new list, so later builder changes do not reach the built object; e.g.
            // [" Drama ", null, "  "] becomes ["Drama"].
            List<String> normalized = new ArrayList<>();
            for (String g : genres) {
                if (g == null) {
                    continue;
                }
                String t = g.trim();
                if (!t.isEmpty()) {
                    normalized.add(t);
                }
            }
            return new TPContentSignals(
                    normalized,
                    durationSeconds,
                    contentRating,
                    contentRatingSet
            );
        }

        public Builder contentRating(int contentRating) {
            this.contentRating = contentRating;
            this.contentRatingSet = true;
            return this;
        }

        public Builder durationSeconds(int durationSeconds) {
            this.durationSeconds = durationSeconds;
            return this;
        }
    }
}
