/*
 * Edits the ScoresheetPosition tree by hand. It covers inserting children as main, as last or at
 * an index, promoting, swapping and removing them, and looking them up by notation. It also checks
 * variant bookkeeping, depth and the next-branch search, and position ids. Square markers and
 * arrows are stored as position tags, and clone and clear behave independently of the original.
 */
package it.sytetor.scoresheet;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ScoresheetTest {

    private static final String AFTER_E4 = "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1";
    private static final String AFTER_D4 = "rnbqkbnr/pppppppp/8/8/3P4/8/PPP1PPPP/RNBQKBNR b KQkq d3 0 1";
    private static final String AFTER_C4 = "rnbqkbnr/pppppppp/8/8/2P5/8/PP1PPPPP/RNBQKBNR b KQkq c3 0 1";
    private static final String AFTER_E4_E5 = "rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w KQkq e6 0 2";

    @Test
    void editTheTree() {
        Scoresheet scoresheet = new Scoresheet();
        ScoresheetPosition root = scoresheet.getRootPosition();
        // addMoveAsLast appends, addMoveAsMain inserts at index 0 and addMove inserts at the given
        // index. That leaves d4, c4, e4.
        ScoresheetPosition e4 = root.addMoveAsLast("e4", "e2e4", AFTER_E4);
        ScoresheetPosition d4 = root.addMoveAsMain("d4", "d2d4", AFTER_D4);
        root.addMove("c4", "c2c4", AFTER_C4, 1);
        assertArrayEquals(new String[] {"d4", "c4", "e4"}, names(root));
        // Promotion moves e4 to index 0 and shifts the other children down by one.
        root.promoteChildByNotation("e4");
        assertArrayEquals(new String[] {"e4", "d4", "c4"}, names(root));
        root.swapChildren(1, 2);
        assertArrayEquals(new String[] {"e4", "c4", "d4"}, names(root));
        assertSame(d4, root.getChildByShortNotation("d2d4"));
        assertEquals(2, root.getIndexByNotation("d4"));
        root.removeChildByShortNotation("c2c4");
        assertArrayEquals(new String[] {"e4", "d4"}, names(root));

        ScoresheetPosition e5 = e4.addMoveAsLast("e5", "e7e5", AFTER_E4_E5);
        assertTrue(e5.isMainVariant());
        assertFalse(d4.isMainVariant());
        // The root is depth 0, so e5 is depth 2.
        assertEquals(2, e5.getDepth());
        // A variant records the parent position, the move into the child and the child's index
        // among its siblings. d4 is second, so its index is 1.
        ScoresheetVariant variant = d4.getScoresheetVariant();
        assertSame(root, variant.getPosition());
        assertEquals("d4", variant.getMove().getNotation());
        assertEquals(1, variant.getIndex());
        assertEquals(0, e5.getScoresheetVariant().getIndex());
        assertNull(root.getScoresheetVariant());
        // The search does not count the starting position itself: the root already has two
        // children, yet null comes back until e4 gains a second child.
        assertNull(root.forwardToNextBranch());
        e4.addMoveAsLast("c5", "c7c5", "rnbqkbnr/pp1ppppp/8/2p5/4P3/8/PPPP1PPP/RNBQKBNR w KQkq c6 0 2");
        assertSame(e4, root.forwardToNextBranch());
        assertSame(e5, scoresheet.getPosition(e5.getId()));
        assertNull(scoresheet.getPosition(-1));
    }

    private static String[] names(ScoresheetPosition position) {
        ScoresheetMove[] moves = position.getMoves();
        String[] names = new String[moves.length];
        for (int i = 0; i < moves.length; i++) {
            names[i] = moves[i].getNotation();
        }
        return names;
    }

    @Test
    void tagsMarkersAndArrows() {
        ScoresheetPosition position = new Scoresheet().getRootPosition();
        position.setTag("clk", "0:01:00");
        // Squares run 0 to 63 with a1 as 0, so 28 is e4 and 35 is d5, as the csl tag shows. A
        // second marker on the same square replaces the colour instead of adding another entry.
        position.addSquareMarker(28, HighlightedColors.GREEN);
        position.addSquareMarker(35, HighlightedColors.RED);
        position.addSquareMarker(28, HighlightedColors.YELLOW);
        assertEquals("Ye4,Rd5", position.getTag("csl"));
        position.removeSquareMarker(35);
        // After removal only e4 remains, with YELLOW stored as code 0.
        assertArrayEquals(new int[][] {{28, 0}}, position.getSquareMarkers());
        position.addArrow(12, 28, HighlightedColors.BLUE);
        position.addArrow(28, 12, HighlightedColors.RED);
        // An arrow between the same two squares in the opposite direction replaces the earlier
        // one, so one arrow remains, from 28 to 12 with RED's code.
        assertArrayEquals(new int[][] {{28, 12, 3}}, position.getArrows());
        position.removeArrow(28, 12);
        // Removing the last arrow leaves null rather than an empty array, and no arrow tag remains
        // among the tag names.
        assertNull(position.getArrows());
        assertArrayEquals(new String[] {"clk", "csl"}, position.getTagNames());
        // Square 64, colour code 4 and a | inside a tag value are all rejected.
        assertThrows(IllegalArgumentException.class, () -> position.addSquareMarker(64, 0));
        assertThrows(IllegalArgumentException.class, () -> position.addArrow(1, 2, 4));
        assertThrows(IllegalArgumentException.class, () -> position.setTag("a", "b|c"));
        // Setting a tag to null removes it.
        position.setTag("clk", null);
        assertFalse(position.existsTag("clk"));
    }

    @Test
    void clearAndClone() throws Exception {
        Scoresheet scoresheet = PgnToScoresheet.getScoresheet(PgnTest.GAME);
        Scoresheet clone = scoresheet.getClone();
        assertEquals(scoresheet, clone);
        assertFalse(clone.isClear());
        // Clearing keeps only the main-line moves: variations, comments and NAGs go. The original
        // still has its Bc4 variation, so the clone shares no nodes with it.
        clone.clear();
        assertTrue(clone.isClear());
        assertNotEquals(scoresheet, clone);
        assertEquals("1. e4 e5 2. Nf3 Nc6 3. Bb5 a6", ScoresheetToPgn.getPgn(clone, false, false));
        assertEquals(2, scoresheet.getRootPosition().getMainChild().getMainChild().getNumberOfChildren());
        // A blank value leaves the tag unset.
        clone.setTag(Scoresheet.WHITE, " ");
        assertNull(clone.getTag(Scoresheet.WHITE));
        clone.removeAllTags();
        assertEquals(0, clone.getTagNames().length);
    }
}
