/*
 * Supplies a fixed list of 50 font display names and nothing else; there is no lookup code here,
 * so callers pair a name with its file by position.
 */
package io.mi.ra.kee.ui.model;

/**
 * Display names of the bundled fonts, index-aligned with {@link FontPaths#FONT_PATHS}.
 */
public class FontNames {

    /**
     * Position matters, not spelling: index 5 is "Report" while FontPaths index 5 is
     * fonts/Typewriter/1942.ttf, and "Black" at index 11 pairs with Raleway-Black.ttf. Adding,
     * removing or reordering a name needs the same change in FontPaths at the same index.
     */
    public static final String[] FAMILY_NAMES = new String[]{
            "Raleway",
            "Amatic",
            "Toxica",
            "Harting",
            "Roboto",
            "Report",
            "Caviar Light",
            "Amatic-Bold",
            "Stencil",
            "Mont Regular",
            "Aloha",
            "Black",
            "Capture it",
            "Caviar Bold",
            "Dancing",
            "Ellen",
            "Facelift",
            "Fox",
            "Fuchsia",
            "Heart",
            "Journal",
            "Joy",
            "Lobster",
            "Ostrich Black",
            "Ostrich Sans",
            "Pacifico",
            "Quicksand",
            "QuickRegular",
            "Rounded",
            "Script",
            "UltraLight",
            "Unicase Light",
            "Captured",
            "Chunkfive",
            "Dashed",
            "Allura",
            "Slant",
            "Italics Black",
            "Grand Hotel",
            "Roboto Bold",
            "Lato Bold",
            "Italics",
            "Arizonia",
            "Champagne",
            "Mont Bold",
            "Light",
            "Thin",
            "Great vibes",
            "Alex Brush",
            "Walkway"
    };

}
