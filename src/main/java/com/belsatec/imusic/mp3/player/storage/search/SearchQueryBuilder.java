package com.belsatec.imusic.mp3.player.storage.search;

/**
 * Joins the search terms (such as artist and album) into one web search query; empty terms are
 * left out.
 */
public class SearchQueryBuilder {

    public static String buildQuery(String first, String second) {
        if (first.isEmpty()) return second;
        return second.isEmpty() ? first : first + " " + second;
    }
}
