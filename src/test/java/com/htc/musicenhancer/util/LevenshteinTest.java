/*
 * Checks Levenshtein.areStringsTheSame on pairs placed just inside and just outside the percentage
 * limit, plus empty strings.
 */
package com.htc.musicenhancer.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevenshteinTest {
    // Same when the edit distance is at most the percentage of the longer string's length.
    @Test
    public void editDistanceWithinPercentOfTheLongerString() {
        assertTrue(Levenshtein.areStringsTheSame("", "", 30));
        assertTrue(Levenshtein.areStringsTheSame("Greatest Hits", "Greatest Hits", 0));
        assertTrue(Levenshtein.areStringsTheSame("abcdefghij", "abcXefgYiZ", 30));   // 3 of 10
        assertFalse(Levenshtein.areStringsTheSame("abcdefghij", "abcXefgYZZ", 30));  // 4 of 10
        // Appending " Remastered" costs 11 edits against a longer length of 21: 55% allows 11.55,
        // so it passes, while 50% allows only 10.5.
        assertTrue(Levenshtein.areStringsTheSame("Abbey Road", "Abbey Road Remastered", 55)); // 11 of 21
        assertFalse(Levenshtein.areStringsTheSame("Abbey Road", "Abbey Road Remastered", 50));
        // Three deletions against a longer length of 3 allow only 0.9 at 30%, so a non-empty
        // string does not match an empty one here.
        assertFalse(Levenshtein.areStringsTheSame("abc", "", 30));
    }
}
