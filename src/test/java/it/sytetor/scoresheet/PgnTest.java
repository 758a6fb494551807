/*
 * Covers reading, parsing and writing PGN. PgnReader splits a stream into games and skips a UTF-8
 * byte-order mark. PgnToScoresheet builds the move tree with comments, clock commands, NAGs and
 * nested variations, and rejects illegal or unbalanced movetext. ScoresheetToPgn and PgnWriter
 * write the tree back, and reading that text gives an equal scoresheet. A write error on the
 * stream surfaces only when the writer is closed.
 */
package it.sytetor.scoresheet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class PgnTest {

    /**
     * Package-visible so ScoresheetTest parses the same game. It mixes a quoted comma, a non-ASCII
     * letter, clock commands inside comments, a $1 NAG, a !? suffix and a variation nested inside
     * another variation.
     */
    static final String GAME = """
            [Event "Città open"]
            [White "Rossi, Ugo"]
            [Black "Bianchi"]
            [Result "1-0"]
            [ECO "C20"]

            {Before [%clk 0:05:00] the game} 1. e4 $1 e5 2. Nf3!? {[%clk 0:01:00] Best by test} (2. Bc4 Nc6 (2... Nf6 3. d3) 3. Qh5) 2... Nc6 3. Bb5 a6 1-0
            """;

    @Test
    void readGamesWithAndWithoutByteOrderMark() throws Exception {
        String two = GAME + "\n[Event \"B\"]\n\n1. d4 d5 *\n";
        for (boolean bom : new boolean[] {false, true}) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (bom) {
                // These are the three bytes of the UTF-8 byte-order mark; the reader must skip
                // them so the first game still starts with its Event tag.
                bytes.write(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
            }
            bytes.write(two.getBytes(StandardCharsets.UTF_8));
            PgnReader reader = new PgnReader(new ByteArrayInputStream(bytes.toByteArray()), "UTF-8");
            assertTrue(reader.hasMoreScoresheet());
            // Returns the first game as raw text and advances the reader, so the next call parses
            // the second game.
            assertTrue(reader.nextScoresheetAsPgn().startsWith("[Event \"Città open\"]"));
            Scoresheet second = reader.nextScoresheet();
            assertEquals("B", second.getTag(Scoresheet.EVENT));
            assertFalse(reader.hasMoreScoresheet());
            // Once hasMoreScoresheet has answered false, asking again throws instead of repeating
            // false.
            assertThrows(IllegalStateException.class, reader::hasMoreScoresheet);
            Scoresheet[] all = new PgnReader(new ByteArrayInputStream(bytes.toByteArray()), "UTF-8").getScoresheets();
            assertEquals(2, all.length);
            assertEquals("Città open", all[0].getTag(Scoresheet.EVENT));
        }
    }

    @Test
    void parseGame() throws Exception {
        Scoresheet scoresheet = PgnToScoresheet.getScoresheet(GAME);
        assertEquals("Rossi, Ugo", scoresheet.getTag(Scoresheet.WHITE));
        assertEquals("1-0", scoresheet.getTag(Scoresheet.RESULT));
        // Tag names come back in the order they appear in the file, and reading adds no tags that
        // were absent.
        assertArrayEquals(new String[] {"Event", "White", "Black", "Result", "ECO"}, scoresheet.getTagNames());
        ScoresheetPosition root = scoresheet.getRootPosition();
        // The [%clk] command is taken out of the comment and stored as tag clk. The remaining text
        // pieces, "Before" and "the game", are joined with one space.
        assertEquals("Before the game", root.getComment());
        assertEquals("0:05:00", root.getTag("clk"));
        ScoresheetMove e4 = root.getMainMove();
        assertEquals("e4", e4.getNotation());
        assertEquals("e2e4", e4.getShortNotation());
        // The $1 after e4 becomes NAG 1, and the !? suffix on Nf3 is stored as NAG 5.
        assertArrayEquals(new int[] {1}, e4.getNags());
        ScoresheetPosition afterE5 = root.getMainChild().getMainChild();
        // The main move Nf3 is at index 0 and the Bc4 variation at index 1. Inside Bc4, Nc6 is
        // main and the nested Nf6 line is index 1.
        assertEquals(2, afterE5.getNumberOfChildren());
        assertEquals("Nf3", afterE5.getMainMove().getNotation());
        assertArrayEquals(new int[] {5}, afterE5.getMainMove().getNags());
        ScoresheetPosition afterNf3 = afterE5.getMainChild();
        assertEquals("Best by test", afterNf3.getComment());
        assertEquals("0:01:00", afterNf3.getTag("clk"));
        ScoresheetPosition afterBc4 = afterE5.getChild(1);
        assertEquals("Bc4", afterE5.getMove(1).getNotation());
        assertEquals(2, afterBc4.getNumberOfChildren());
        assertEquals("Nf6", afterBc4.getMove(1).getNotation());
        assertEquals("d3", afterBc4.getChild(1).getMainMove().getNotation());
        assertEquals("Qh5", afterBc4.getMainChild().getMainMove().getNotation());
        // The half-move clock is 1 because a knight moved. There is no en passant square because
        // the last move was not a pawn double step.
        assertEquals("rnbqkbnr/pppp1ppp/8/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R b KQkq - 1 2", afterNf3.getFen());

        // The first input has an illegal second move; the second has a closing parenthesis with no
        // opening one.
        assertThrows(InvalidPgnException.class, () -> PgnToScoresheet.getScoresheet("1. e4 e4 *"));
        assertThrows(InvalidPgnException.class, () -> PgnToScoresheet.getScoresheet("1. e4 e5) *"));
    }

    @Test
    void movetextWithoutResultKeepsTheGame() throws Exception {
        // Movetext without a result token still keeps its moves, and the Result tag stays unset.
        Scoresheet scoresheet = PgnToScoresheet.getScoresheet("1. e4 e5");
        assertEquals("e5", scoresheet.getRootPosition().getMainChild().getMainMove().getNotation());
        assertNull(scoresheet.getTag(Scoresheet.RESULT));
    }

    @Test
    void commentsAfterVariationsRepeatedOrGluedAreKept() throws Exception {
        // Two comments after e4, one after the variation, one opening the 1... c5 variation and a
        // ;note glued to e5 all appear here. The position after e4 collects {A}, {B}, {C} and {D},
        // joined by single spaces, and the main line still goes on to Nf3.
        Scoresheet scoresheet = PgnToScoresheet.getScoresheet("1. e4 {A} {B} (1. d4) {C} 1... e5;note\n({D} 1... c5) 2. Nf3 *");
        ScoresheetPosition afterE4 = scoresheet.getRootPosition().getMainChild();
        assertEquals("A B C D", afterE4.getComment());
        assertEquals("Nf3", afterE4.getMainChild().getMainMove().getNotation());
        // A result right after a move is a separate token, not part of the move text.
        PgnTokenizer tokenizer = new PgnTokenizer("e4 1-0");
        assertEquals(PgnToken.MOVE_TEXT, tokenizer.nextToken().getType());
        assertTrue(tokenizer.hasMoreTokens());
        assertEquals("1-0", tokenizer.nextToken().getValue());
    }

    @Test
    void resultTokenFillsMissingResultTag() throws Exception {
        Scoresheet scoresheet = PgnToScoresheet.getScoresheet("1. e4 e5 1-0");
        assertEquals("1-0", scoresheet.getTag(Scoresheet.RESULT));
        assertTrue(ScoresheetToPgn.getPgn(scoresheet).endsWith("1. e4 e5 1-0\n"));
        // A Result tag already present wins over a result token that disagrees with it.
        assertEquals("0-1", PgnToScoresheet.getScoresheet("[Result \"0-1\"]\n\n1. e4 e5 1-0").getTag(Scoresheet.RESULT));
    }

    @Test
    void writeGameAndReadItBack() throws Exception {
        Scoresheet scoresheet = PgnToScoresheet.getScoresheet(GAME);
        String pgn = ScoresheetToPgn.getPgn(scoresheet);
        // The writer adds a Site tag with "?" right after Event even though the parsed game had
        // none.
        assertTrue(pgn.startsWith("[Event \"Città open\"]\n[Site \"?\"]\n"), pgn);
        assertEquals(scoresheet, PgnToScoresheet.getScoresheet(pgn));
        // With both flags false, the output is movetext only: no tag section and no result. The !?
        // suffix comes back as $5, and each clock command is written inside its comment ahead of
        // the text.
        String movetext = ScoresheetToPgn.getPgn(scoresheet, false, false);
        assertTrue(movetext.startsWith("{[%clk 0:05:00] Before the game} 1. e4 $1 e5 2. Nf3 $5 {[%clk 0:01:00] Best by"), movetext);
        // After a variation closes, Black's move is numbered again as 2... so the text can be read
        // back.
        assertTrue(movetext.endsWith("(2. Bc4 Nc6 (2... Nf6 3. d3) 3. Qh5) 2... Nc6 3. Bb5 a6"), movetext);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PgnWriter writer = new PgnWriter(out, "UTF-8")) {
            writer.write(scoresheet);
            // The second game starts from a FEN with Black to move at move 30, so its first move
            // is written with the 30... number.
            writer.write(PgnToScoresheet.getScoresheet("[SetUp \"1\"]\n[FEN \"4k3/8/8/8/8/8/4P3/4K3 b - - 0 30\"]\n\n30... Kd7 31. e4 1/2-1/2"));
        }
        Scoresheet[] read = new PgnReader(new ByteArrayInputStream(out.toByteArray()), "UTF-8").getScoresheets();
        assertEquals(scoresheet, read[0]);
        assertEquals("4k3/8/8/8/8/8/4P3/4K3 b - - 0 30", read[1].getRootPosition().getFen());
        // Every write fails. The write call itself succeeds and the IOException appears only at
        // close, so the data must be buffered until then.
        PgnWriter broken = new PgnWriter(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        }, "UTF-8");
        broken.write(scoresheet);
        assertThrows(IOException.class, broken::close);
    }

    @Test
    void commandsAndCommentAreSpaced() throws Exception {
        Scoresheet scoresheet = new Scoresheet();
        ScoresheetPosition position = scoresheet.getRootPosition().addMoveAsMain("e4", "e2e4", "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1");
        position.setTag("clk", "0:01:00");
        position.setComment("Best by test");
        String pgn = ScoresheetToPgn.getPgn(scoresheet, false, false);
        // The clock command and the comment share one brace pair, command first, separated by one
        // space.
        assertEquals("1. e4 {[%clk 0:01:00] Best by test}", pgn);
        assertEquals(scoresheet, PgnToScoresheet.getScoresheet(pgn));
    }
}
