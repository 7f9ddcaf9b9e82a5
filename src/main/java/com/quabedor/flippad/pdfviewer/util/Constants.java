/*
 * Viewer settings such as zoom limits and cache sizes, held as public static non-final fields, so
 * any code can change them at runtime.
 */
package com.quabedor.flippad.pdfviewer.util;

public class Constants {
    public static boolean DEBUG_MODE = false;

    public static class Pinch {
        public static float MAXIMUM_ZOOM = 4f;
        public static float MINIMUM_ZOOM = 1f;
    }

    public static class Cache {
        /**
         * The size of the cache
         */
        public static int CACHE_SIZE = 120;
        public static int THUMBNAILS_CACHE_SIZE = 8;
    }


    public static float PART_SIZE = 256;
    public static int PRELOAD_OFFSET = 20;
    public static float THUMBNAIL_RATIO = 0.3f;
}
