/*
 * Holds shared constants: a fixed list of 29 application package ids, an empty int array and two
 * string keys.
 */
package app.store;

public class GamePackages {
    /**
     * The array reference is final but its elements are not, so any code can overwrite an entry;
     * the order and count of entries are whatever is listed here.
     */
    public static final String [] gamePackageNames = {
            "in.mellavo.wordtrip",
            "in.mellavo.tripcross",
            "in.crossy.daily_crossword",
            "in.WordSearch.WordBliss",
            "in.cardgame.solitaire",
            "com.littleengine.wordpal",
            "in.crossword.wordplanet",
            "in.mellavo.word_up",
            "in.daily_puzzle.crossword",
            "in.mellavo.wordbingo",
            "in.tripeaks.solitaire",
            "in.mellavo.wordsearch",
            "in.mellavo.jigsaw_puzzle",
            "in.mellavo.wordle",
            "in.mellavo.triple.tile.matchgame.pair.three.puzzle.object.royale",
            "com.wordsearch.wordtrip.crossword.puzzle",
            "com.numbergames.linked2248.tile.numberpuzzle2048",
            "in.mellavo.wordtour",
            "in.mellavo.triple.mahjong.tile",
            "in.mellavo.cryptogram",
            "in.mellavo.crossword.search.fun.word.puzzles",
            "in.mellavo.wordexplorer",
            "in.mellavo.wordsolitaire",
            "in.mellavo.crosswordjam2",
            "in.mellavo.crossword.go",
            "in.mellavo.tripzen",
            "in.mellavo.wordtrip.association",
            "in.mellavo.go1v1.crossword.go",
            "in.mellavo.sudoku.go"
    };

    /**
     * Shared zero-length array, so nothing can be stored in it even though it is public.
     */
    public static final int [] emptyIntArray = {};
    /**
     * Unlike the arrays these keys are not final, so any code can reassign them.
     */
    public static String pushNotifKey = "push_notif";
    public static String othersKey = "others";

}
