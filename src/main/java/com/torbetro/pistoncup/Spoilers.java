/*
 * Masks video titles that could give away a result. When protection is on and the title contains a
 * result word such as win, pole or crash, it is replaced by a generic label chosen by session
 * kind.
 */
package com.torbetro.pistoncup;

import java.util.regex.Pattern;

final class Spoilers {
    private static final Pattern REVEAL = Pattern.compile(
        "\\b(?:wins?|won|winner|victory|champions?|pole|crash(?:es)?|beats?|penalt(?:y|ies)|disqualif\\w*|retires?|dnf|dominates?|p[123]|finishes|finishers)\\b",
        Pattern.CASE_INSENSITIVE);

    static String title(String title, boolean protect) {
        if (!protect || !REVEAL.matcher(title).find()) return title;
        String folded = RaceSearch.normal(title);
        // Checks run in order, so a title containing both "qualif" and "race" gets the Qualifying
        // label.
        return folded.contains("qualif") ? "Cup Series · Qualifying"
            : folded.contains("practice") ? "Cup Series · Practice"
            : folded.contains("race") ? "Cup Series · Race coverage"
            : "Cup Series · Video";
    }
}
