/*
 * Turns a Scoresheet tree into PGN text: an optional tag-pair header, then the move text with
 * comments and nested variations, then an optional result token. The static getPgn methods fetch a
 * per-thread instance and reset its builder and cursor fields at the start of each call, so the
 * instance is reused but never shared between threads. appendBody walks the position tree
 * recursively. Every body token passes through appendString, appendSingleString and appendSpace,
 * which track the output column and break lines before they reach 80 characters. The appendSpace
 * and forceMoveNumberIndication flags carry layout decisions from one emitted move to the next.
 */
package it.sytetor.scoresheet;

import it.ghero.commons.StringLib;

/**
 * Class that converts a valid <code>Scoresheet</code> object in its Pgn format.
 *
 */
public final class ScoresheetToPgn {

    /**
     * Each thread gets its own converter because a conversion mutates the builder and the layout
     * fields, and concurrent calls on one instance would interleave their output.
     */
    private static final ThreadLocal<ScoresheetToPgn> scoresheetToPgnThreadLocal
            = new ThreadLocal<ScoresheetToPgn>() {
        @Override
        protected synchronized ScoresheetToPgn initialValue() {
            return new ScoresheetToPgn();
        }
    };

    private final StringBuilder builder = new StringBuilder();
    private Scoresheet scoresheet;
    /**
     * Counts characters on the current move-text line. Tag pairs are appended without updating it,
     * and the header ends with a newline, so the body still starts at column 0.
     */
    private int column;
    /**
     * When true, the next move is preceded by a separating space. It is false at the very start
     * and right after an opening parenthesis.
     */
    private boolean appendSpace;
    /**
     * When true, a Black move is printed with its "N..." number. It is set at the start, after any
     * comment, and on entering or leaving a variation.
     */
    private boolean forceMoveNumberIndication;
    /**
     * Records whether the last body output was a space, so that a line break can drop that
     * trailing space.
     */
    private boolean lastAppendIsSpace = false;

    /**
     * Package private constructor.
     */
    ScoresheetToPgn() {
    }

    /**
     * Returns the PGN format for the specified <code>Scoresheet</code>, including the
     * tag pairs and the game result ("*" if not set).
     *
     * @param scoresheet
     * @return the PGN string
     */
    public static String getPgn(Scoresheet scoresheet) {
        // The default includes both the tag-pair header and the result token.
        return getPgn(scoresheet, true, true);
    }

    /**
     * Generates Pgn string from the given parameters.
     *
     * @param scoresheet
     * @param tagPairs
     * @param result
     * @return the PGN string
     */
    public static String getPgn(Scoresheet scoresheet, boolean tagPairs, boolean result) {

        if (scoresheet == null) {
            throw new NullPointerException();
        }

        ScoresheetToPgn scoresheetToPgn = scoresheetToPgnThreadLocal.get();
        return scoresheetToPgn.getPgnFromScoresheet(scoresheet, tagPairs, result);
    }

    private String getPgnFromScoresheet(Scoresheet sheet, boolean tagPairs, boolean result) {

        this.scoresheet = sheet;

        // All per-call state is reset here because the same thread reuses this instance for later
        // conversions.
        builder.setLength(0);
        column = 0;
        appendSpace = false;
        forceMoveNumberIndication = true;

        if (tagPairs) {
            appendTagPairs();
        }
        appendBody();
        if (result) {
            appendResult();
        }

        return builder.toString();
    }

    private void appendTagPairs() {

        String event = scoresheet.getTag("Event");
        String site = scoresheet.getTag("Site");
        String date = scoresheet.getTag("Date");
        String round = scoresheet.getTag("Round");
        String white = scoresheet.getTag("White");
        String black = scoresheet.getTag("Black");
        String result = scoresheet.getTag("Result");

        // The seven main PGN tags are always written.
        appendTagPair("Event", (event == null) ? PgnTags.getEmptyValue("Event") : event);
        appendTagPair("Site", (site == null) ? PgnTags.getEmptyValue("Site") : site);
        appendTagPair("Date", (date == null) ? PgnTags.getEmptyValue("Date") : date);
        appendTagPair("Round", (round == null) ? PgnTags.getEmptyValue("Round") : round);
        appendTagPair("White", (white == null) ? PgnTags.getEmptyValue("White") : white);
        appendTagPair("Black", (black == null) ? PgnTags.getEmptyValue("Black") : black);
        appendTagPair("Result", (result == null) ? PgnTags.getEmptyValue("Result") : result);

        // The whole FEN string is compared, so a root that differs from the standard start only in
        // its move counters also gets SetUp and FEN tags.
        String fen = scoresheet.getRootPosition().getFen();
        if (!fen.equals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1")) {
            // Add SetUp and FEN optional tags in case FEN is not initial.
            appendTagPair("SetUp", "1");
            appendTagPair("FEN", fen);
        }

        // Add all extra tags from scoresheet, skipping tags whose name starts with '%'.
        String[] tagNames = scoresheet.getTagNames();
        for (String tagName : tagNames) {

            // The main tags were already written above with their defaults, so they are skipped
            // here to avoid writing them twice.
            if (PgnTags.isMainTag(tagName)) {
                continue;
            }

            String tagValue = scoresheet.getTag(tagName);
            if (tagName.charAt(0) == '%') {
                continue;
            }

            appendTagPair(tagName, tagValue);
        }

        // An empty line separates the header from the move text.
        builder.append("\n");
    }

    private void appendTagPair(String tagName, String tagValue) {

        builder.append('[').append(tagName).append(' ').append('"');

        // Quotes and backslashes are escaped with a backslash; for example, the value a"b is
        // written as "a\"b".
        char[] chars = tagValue.toCharArray();
        for (char ch : chars) {
            if (ch == '"' || ch == '\\') {
                builder.append('\\');
            }
            builder.append(ch);
        }

        builder.append('"').append(']').append('\n');
    }

    private void appendBody() {

        // A comment or tags on the root position come before the first move, and appendSpace is
        // then set so the first move is separated from them.
        String pgnFormat = getCommentAndTagsPgnFormat(scoresheet.getRootPosition());
        if (!pgnFormat.isEmpty()) {
            appendString(pgnFormat);
            appendSpace = true;
        }

        walkPosition(0, scoresheet.getRootPosition());
    }

    /**
     * Emits moves[0] first, then each other move with its whole subtree inside parentheses, and
     * only then continues the main line from childPositions[0]. This places each variation right
     * after the move it replaces. For example, a root with e4 (reply e5) and an alternative d4
     * (reply d5) traces to "1. e4 (1. d4 d5) 1... e5". The main line is also followed recursively,
     * so the recursion depth grows with the length of the game.
     */
    private void walkPosition(int depthLevel, ScoresheetPosition position) {

        if (position.getNumberOfChildren() == 0) {
            return;
        }

        ScoresheetMove[] moves = position.getMoves();
        ScoresheetPosition[] childPositions = position.getChildren();

        String[] tokens = StringLib.getTokens(position.getFen(), ' ');
        // The last FEN field is the full-move number, and all moves from this position share it,
        // so variations reuse it; for example, a FEN ending in "0 5" gives 5.
        int moveNumberIndication = Integer.parseInt(tokens[tokens.length - 1]);

        viewMove(moveNumberIndication, moves[0], childPositions[0]);

        for (int i = 1; i < moves.length; i++) {
            initVariation();
            viewMove(moveNumberIndication, moves[i], childPositions[i]);
            walkPosition(depthLevel + 1, childPositions[i]);
            endVariation();
        }

        walkPosition(depthLevel, childPositions[0]);
    }

    private void viewMove(int moveNumberIndication, ScoresheetMove move, ScoresheetPosition position) {

        if (appendSpace) {
            appendSpace();
        }
        appendSpace = true;

        // White moves always carry "N.", but Black moves get "N..." only when forced. After a
        // comment or a variation, a Black reply prints as "5... Nf6"; in plain flow it prints as
        // "Nf6".
        if (move.isWhiteMove() || forceMoveNumberIndication) {
            if (move.isWhiteMove()) {
                appendString(moveNumberIndication + ".");
            } else {
                appendString(moveNumberIndication + "...");
            }
            appendSpace();
        }
        forceMoveNumberIndication = false;

        appendString(move.getMovePgnFormat());

        // A comment belongs to the position the move reaches, so it prints after the move, and the
        // next move must then repeat its number.
        String pgnFormat = getCommentAndTagsPgnFormat(position);
        if (!pgnFormat.isEmpty()) {
            appendSpace();
            appendString(pgnFormat);
            forceMoveNumberIndication = true;
        }
    }

    /**
     * Builds "{...}" with the position's "[%name value]" tags first and the comment after them. It
     * returns an empty string when there is neither, and callers test for that to skip output.
     */
    private String getCommentAndTagsPgnFormat(ScoresheetPosition position) {

        StringBuilder buf = new StringBuilder();

        String comment = position.getComment();
        boolean isEmptyComment = StringLib.isEmpty(comment);

        int numberOfTags = position.getNumberOfTags();

        if (!isEmptyComment || numberOfTags > 0) {
            buf.append('{');
            if (numberOfTags > 0) {
                String tagsPgnFormat = getTagsPgnFormat(position);
                buf.append(tagsPgnFormat);
                if (!isEmptyComment) {
                    buf.append(' ');
                }
            }
            if (!isEmptyComment) {
                buf.append(comment);
            }
            buf.append('}');
        }

        return buf.toString();
    }

    private String getTagsPgnFormat(ScoresheetPosition position) {

        StringBuilder buf = new StringBuilder();

        String[] tagNames = position.getTagNames();
        // Tags are separated by single spaces, with none after the last tag.
        for (int i = 0; i < tagNames.length; i++) {
            if (i > 0) {
                buf.append(' ');
            }
            String tagName = tagNames[i];
            String tagValue = position.getTag(tagName);
            buf.append("[%").append(tagName).append(' ').append(tagValue).append(']');
        }

        return buf.toString();
    }

    /**
     * The space goes before "(", and appendSpace is cleared so the first variation move directly
     * follows the parenthesis, as in "(1. d4".
     */
    private void initVariation() {
        appendSpace();
        appendSingleString("(");
        appendSpace = false;
        forceMoveNumberIndication = true;
    }

    /**
     * The ")" is attached to the last variation token. The next main-line move is then spaced and,
     * if it is Black's, renumbered.
     */
    private void endVariation() {
        appendSingleString(")");
        appendSpace = true;
        forceMoveNumberIndication = true;
    }

    private void appendResult() {

        appendSpace();

        // Uses the Result tag, or "*" when no such tag is set.
        String result = scoresheet.getTag("Result");
        appendString(result == null ? "*" : result);

        builder.append("\n");
    }

    private void appendString(String string) {

        // The text is split on spaces so that a long comment can break between words instead of
        // running past the line limit.
        String[] strings = StringLib.getTokens(string, ' ');

        for (int i = 0; i < strings.length; i++) {
            appendSingleString(strings[i]);
            if (i < strings.length - 1) {
                appendSpace();
            }
        }
    }

    private void appendSingleString(String string) {

        int length = string.length();
        // A line break happens when the token would reach column 80, so lines stay within 79
        // characters unless a single token is longer. For example, at column 76, "Nf3+" (4
        // characters) gives 80 and moves to a new line. Any pending trailing space is removed
        // first.
        if (column + length >= 80) {
            if (lastAppendIsSpace) {
                builder.deleteCharAt(builder.length() - 1);
            }
            builder.append("\n");
            column = 0;
        }

        builder.append(string);
        column += length;

        lastAppendIsSpace = false;
    }

    private void appendSpace() {

        // At the margin a newline replaces the space, so the next token starts at column 0.
        if (column + 1 >= 80) {
            builder.append("\n");
            column = 0;
        } else {
            builder.append(' ');
            column += 1;
        }

        lastAppendIsSpace = true;
    }
}
