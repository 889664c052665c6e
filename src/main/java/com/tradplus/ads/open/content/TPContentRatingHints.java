package com.tradplus.ads.open.content;

/**
 * Content ratings a load may carry: 0 general audiences, 1 parental guidance, 2 teen, 3 mature.
 */
public final class TPContentRatingHints {

    private TPContentRatingHints() {
    }

    /** 0 is a real rating (general audiences), so it is supported once it is set. */
    public static boolean isSupported(int contentRating) {
        return contentRating >= 0 && contentRating <= 3;
    }
}
