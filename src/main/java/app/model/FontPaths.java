/*
 * Ordered table of font file paths, in which a font is identified by its position in the array.
 */
package app.model;

public class FontPaths {

            /**
             * The trailing number on each line is that entry's index, 0 through 49, so any index
             * outside that range throws ArrayIndexOutOfBoundsException. Because entries are found
             * by position, inserting or removing a line shifts every later index, and stored
             * indices then select a different font; new fonts belong at the end. The paths are
             * relative, mix .ttf, .TTF and .otf, and some contain spaces, so each must match its
             * file name exactly, including case. final fixes only the array reference; its
             * elements can still be reassigned.
             */
            public final static String[] fontPaths = {"fonts/Raleway/Raleway-Regular.ttf",//0
            "fonts/amatic/AmaticSC-Regular.ttf",//1
            "fonts/Typewriter/TOXICA__.TTF",//2
            "fonts/Typewriter/Harting.ttf",//3
            "fonts/Roboto/Roboto-Regular.ttf",//4
            "fonts/Typewriter/1942.ttf",//5
            "fonts/Caviar-Dreams/CaviarDreams.ttf",//6
            "fonts/amatic/Amatic-Bold.ttf",//7
            "fonts/Existence-Light/Existence-StencilLight.otf",//8
            "fonts/montserrat/Montserrat-Regular.otf",//9
            "fonts/sail/Sail-Regular.otf",//10
            "fonts/Raleway/Raleway-Black.ttf",//11
            "fonts/Capture-it/Capture_it.ttf",//12
            "fonts/Caviar-Dreams/Caviar_Dreams_Bold.ttf",//13
            "fonts/dancing-script-ot/DancingScript-Regular.otf",//14
            "fonts/Handwriting/Sue Ellen Francisco.ttf",//15
            "fonts/Typewriter/facerg__.TTF",//16
            "fonts/Typewriter/FOXSN___.TTF",//17
            "fonts/FFF-Tusj/FFF_Tusj.ttf",//18
            "fonts/Handwriting/Heart.ttf",//19
            "fonts/Journal/journal.ttf",//20
            "fonts/Handwriting/Joyful Juliana.ttf",//21
            "fonts/Lobster/Lobster_1.3.otf",//22
            "fonts/ostrich-sans/OstrichSans-Black.otf",//23
            "fonts/ostrich-sans/OstrichSans-Bold.otf",//24
            "fonts/Pacifico.ttf",//25
            "fonts/Quicksand/Quicksand-Bold.otf",//26
            "fonts/Quicksand/Quicksand-Regular.otf",//27
            "fonts/ostrich-sans/OstrichSansRounded-Medium.otf",//28
            "fonts/Handwriting/JustMeAgainDownHere.ttf",//29
            "fonts/montserrat/Montserrat-UltraLight.otf",//30
            "fonts/Existence-Light/Existence-UnicaseLight.otf",//31
            "fonts/Capture-it/Capture_it_2.ttf",//32
            "fonts/Chunkfive.otf",//33
            "fonts/Quicksand/Quicksand_Dash.otf",//34
            "fonts/allura/Allura-Regular.otf",//35
            "fonts/Quicksand/Quicksand-Italic.otf",//36
            "fonts/Roboto/Roboto-BlackItalic.ttf",//37
            "fonts/grand-hotel/GrandHotel-Regular.otf",//38
            "fonts/Roboto/Roboto-Bold.ttf",//39
            "fonts/lato/Lato-Bold.ttf",//40
            "fonts/Roboto/Roboto-ThinItalic.ttf",//41
            "fonts/arizonia/Arizonia-Regular.ttf",//42
            "fonts/CAC-Champagne/cac_champagne.ttf",//43
            "fonts/montserrat/Montserrat-ExtraBold.otf",//44
            "fonts/Quicksand/Quicksand-Light.otf",//45
            "fonts/Roboto/Roboto-Thin.ttf",//46
            "fonts/GreatVibes-Regular.otf",//47
            "fonts/AlexBrush-Regular.ttf",//48
            "fonts/Walkway/Walkway_Black.ttf"};//49
}
