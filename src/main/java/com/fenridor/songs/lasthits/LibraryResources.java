package com.fenridor.songs.lasthits;

/**
 * The resources the library views read, under one name.
 */
public final class LibraryResources {

    private LibraryResources() {
    }

    public static final class Styleable {

        /**
         * Indices: 0 adjust (mask: 1 width, 2 height), 1 heightRatio, 2 ratioView,
         * 3 widthRatio.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
