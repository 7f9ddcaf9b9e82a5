/*
 * Static helpers for page-index arrays: collapsing runs of repeated values, mapping each original
 * position to its run index, and formatting arrays as text.
 */
package com.quabedor.flippad.pdfviewer.util;

import java.util.ArrayList;
import java.util.List;

public class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * Drops only consecutive repeats, so [1,1,2,1] becomes [1,2,1]; duplicates that are not
     * adjacent are kept.
     */
    public static int[] deleteDuplicatedPages(int[] pages) {
        List<Integer> noDuplicatesArray = new ArrayList<>();
        int previousValue = -1; //assuming that -1 is not in the pages

        for (Integer page : pages) {
            if (previousValue != page) {
                noDuplicatesArray.add(page);
            }

            previousValue = page;
        }

        int[] result = new int[noDuplicatesArray.size()];

        for (int i = 0; i < noDuplicatesArray.size(); i++) {
            result[i] = noDuplicatesArray.get(i);
        }

        return result;
    }

    /**
     * Gives each position the index of its run in the collapsed array produced by
     * deleteDuplicatedPages: [5,5,7,7,9] yields [0,0,1,1,2]; empty input returns an empty array.
     */
    public static int[] calculateIndexesInDuplicateArray(int[] array) {
        int[] result = new int[array.length];

        if (array.length == 0) {
            return result;
        }

        int index = 0;
        result[0] = 0;
        for (int i = 1; i < array.length; i++) {
            if (array[i] != array[i - 1]) index++;
            result[i] = index;
        }

        return result;
    }

    /**
     * Produces comma-separated values without spaces, e.g. [1,2,3]; an empty array gives [].
     */
    public static String arrayToString(int[] array) {
        StringBuilder builder = new StringBuilder("[");

        for (int i = 0; i < array.length; i++) {
            builder.append(array[i]);
            if (i != array.length - 1) {
                builder.append(",");
            }
        }

        builder.append("]");

        return builder.toString();
    }
}
