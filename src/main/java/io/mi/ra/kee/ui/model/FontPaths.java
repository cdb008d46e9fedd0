/*
 * Supplies the 50 relative file paths of the bundled fonts, mixing .ttf, .TTF and .otf files kept
 * mostly in per-family folders, with a few directly under fonts/. Nothing here opens or checks
 * them, so a wrong path shows up only when some caller loads that entry.
 */
package io.mi.ra.kee.ui.model;

/**
 * Asset paths of the bundled fonts, index-aligned with {@link FontNames#FAMILY_NAMES}.
 */
public class FontPaths {


    /**
     * Each path must stay at the same index as its display name: index 0 is Raleway-Regular.ttf
     * for "Raleway" and index 49 is Walkway_Black.ttf for "Walkway". Every string is the exact
     * relative file name, upper-case extensions and spaces included, as in
     * fonts/Typewriter/TOXICA__.TTF and fonts/Handwriting/Sue Ellen Francisco.ttf. A new font
     * needs one path here and one name in FontNames at the same position, or every later pair
     * shifts.
     */
    public static final String[] FONT_PATHS = new String[]{
            "fonts/Raleway/Raleway-Regular.ttf",
            "fonts/amatic/AmaticSC-Regular.ttf",
            "fonts/Typewriter/TOXICA__.TTF",
            "fonts/Typewriter/Harting.ttf",
            "fonts/Roboto/Roboto-Regular.ttf",
            "fonts/Typewriter/1942.ttf",
            "fonts/Caviar-Dreams/CaviarDreams.ttf",
            "fonts/amatic/Amatic-Bold.ttf",
            "fonts/Existence-Light/Existence-StencilLight.otf",
            "fonts/montserrat/Montserrat-Regular.otf",
            "fonts/sail/Sail-Regular.otf",
            "fonts/Raleway/Raleway-Black.ttf",
            "fonts/Capture-it/Capture_it.ttf",
            "fonts/Caviar-Dreams/Caviar_Dreams_Bold.ttf",
            "fonts/dancing-script-ot/DancingScript-Regular.otf",
            "fonts/Handwriting/Sue Ellen Francisco.ttf",
            "fonts/Typewriter/facerg__.TTF",
            "fonts/Typewriter/FOXSN___.TTF",
            "fonts/FFF-Tusj/FFF_Tusj.ttf",
            "fonts/Handwriting/Heart.ttf",
            "fonts/Journal/journal.ttf",
            "fonts/Handwriting/Joyful Juliana.ttf",
            "fonts/Lobster/Lobster_1.3.otf",
            "fonts/ostrich-sans/OstrichSans-Black.otf",
            "fonts/ostrich-sans/OstrichSans-Bold.otf",
            "fonts/Pacifico.ttf",
            "fonts/Quicksand/Quicksand-Bold.otf",
            "fonts/Quicksand/Quicksand-Regular.otf",
            "fonts/ostrich-sans/OstrichSansRounded-Medium.otf",
            "fonts/Handwriting/JustMeAgainDownHere.ttf",
            "fonts/montserrat/Montserrat-UltraLight.otf",
            "fonts/Existence-Light/Existence-UnicaseLight.otf",
            "fonts/Capture-it/Capture_it_2.ttf",
            "fonts/Chunkfive.otf",
            "fonts/Quicksand/Quicksand_Dash.otf",
            "fonts/allura/Allura-Regular.otf",
            "fonts/Quicksand/Quicksand-Italic.otf",
            "fonts/Roboto/Roboto-BlackItalic.ttf",
            "fonts/grand-hotel/GrandHotel-Regular.otf",
            "fonts/Roboto/Roboto-Bold.ttf",
            "fonts/lato/Lato-Bold.ttf",
            "fonts/Roboto/Roboto-ThinItalic.ttf",
            "fonts/arizonia/Arizonia-Regular.ttf",
            "fonts/CAC-Champagne/cac_champagne.ttf",
            "fonts/montserrat/Montserrat-ExtraBold.otf",
            "fonts/Quicksand/Quicksand-Light.otf",
            "fonts/Roboto/Roboto-Thin.ttf",
            "fonts/GreatVibes-Regular.otf",
            "fonts/AlexBrush-Regular.ttf",
            "fonts/Walkway/Walkway_Black.ttf"
    };
}
