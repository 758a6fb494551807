/*
 * Holds one snapshot of engine analysis: the side to move, the search depth, and one EngineLine
 * per variation, each with moves, a cp or mate score and optional wdl values. The setters and
 * clear are package-private, so only uci package code fills or resets the snapshot, and public
 * callers can only read it. Any field may be null, meaning it was not reported. getDescription
 * renders whatever is present as a UCI-style "info" line.
 */
package it.sytetor.uci;

import it.sytetor.chessboard.Move;

/**
 * This class represents engine analysis state, providing all the information obtained from
 * engine agent during analysis or thinking.
 * <p>
 * Note that the represented analysis state does not constitute the complete analysis,
 * but is part of it as received from engine agent.
 *
 */
public final class EngineAnalysisState {

    private Integer activeColor;
    private Integer depth = null;
    private EngineLine[] lines = null;

    /**
     * Resets every field to null, after which getDescription yields just "info".
     */
    void clear() {
        activeColor = null;
        depth = null;
        lines = null;
    }

    /**
     * Returns the position color to which the analysis refers.
     *
     * @return the position color
     */
    public Integer getActiveColor() {
        return activeColor;
    }

    void setActiveColor(Integer activeColor) {
        this.activeColor = activeColor;
    }

    /**
     * Returns the depth which the search has reached.
     *
     * @return the depth
     */
    public Integer getDepth() {
        return depth;
    }

    void setDepth(Integer depth) {
        this.depth = depth;
    }

    /**
     * Returns the variation lines of the analysis.
     *
     * @return the lines
     */
    public EngineLine[] getLines() {
        return lines;
    }

    void setLines(EngineLine[] lines) {
        this.lines = lines;
    }

    /**
     * Returns a textual description of the analysis state.
     *
     * @return the description string
     */
    public String getDescription() {

        StringBuilder builder = new StringBuilder();

        builder.append("info");

        if (activeColor != null) {
            builder.append(" activeColor ").append(activeColor);
        }

        if (depth != null) {
            builder.append(" depth ").append(depth);
        }

        // A single line is labelled "pv"; several lines are labelled "multipv 1", "multipv 2" and
        // so on, numbered from 1. For example, two lines give "info ... multipv 1 <moves> <score>
        // multipv 2 <moves> <score>".
        if (lines != null) {
            int numberOfLines = lines.length;
            if (numberOfLines == 1) {
                addLineDescription(lines[0], 0, builder);
            } else {
                for (int i = 0; i < numberOfLines; i++) {
                    addLineDescription(lines[i], i + 1, builder);
                }
            }
        }

        return builder.toString();
    }

    /**
     * A multipv of 0 selects the plain "pv" label. Missing moves or a missing score print
     * placeholder words instead of failing, so a partial line still gets a description.
     */
    private void addLineDescription(EngineLine line, int multipv, StringBuilder builder) {

        EngineMove[] moves = line.getMoves();
        if (moves != null) {
            if (multipv == 0) {
                builder.append(" pv");
            } else {
                builder.append(" multipv ").append(multipv);
            }
            for (EngineMove move : moves) {
                builder.append(" ").append(move);
            }
        } else {
            builder.append(" nullmoves ");
        }

        // If both are set, the cp score is printed and the mate distance is ignored.
        if (line.getScore() != null) {
            builder.append(" score cp ").append(line.getScore());
        } else if (line.getMateInMoves() != null) {
            builder.append(" score mate ").append(line.getMateInMoves());
        } else {
            builder.append(" nullscore ");
        }

        Integer[] wdl = line.getWDL();
        if (wdl != null) {
            builder.append(" wdl");
            for (Integer integer : wdl) {
                builder.append(" ").append(integer);
            }
        }
    }

    /**
     * Represents an analysis variation line's data.
     *
     */
    public static final class EngineLine {

        /**
         * Null until reported. The description prints score when present, and otherwise
         * mateInMoves.
         */
        private Integer score = null;
        private Integer mateInMoves = null;
        private Integer[] wdl = null;
        private EngineMove[] moves = null;

        /**
         * Return the line score.
         *
         * @return the score
         */
        public Integer getScore() {
            return score;
        }

        void setScore(Integer score) {
            this.score = score;
        }

        /**
         * Returns the number of moves to mate.
         *
         * @return the mate
         */
        public Integer getMateInMoves() {
            return mateInMoves;
        }

        void setMateInMoves(Integer mateInMoves) {
            this.mateInMoves = mateInMoves;
        }

        /**
         * Returns the wdl value.
         *
         * @return the wdl array
         */
        public Integer[] getWDL() {
            return wdl;
        }

        void setWDL(Integer[] wdl) {
            this.wdl = wdl;
        }

        /**
         * Returns array of moves that compose the line.
         *
         * @return the moves array
         */
        public EngineMove[] getMoves() {
            return moves;
        }

        void setMoves(EngineMove[] moves) {
            this.moves = moves;
        }
    }

    /**
     * Represents move used inside an engine line analysis.
     *
     */
    public static final class EngineMove {

        /**
         * Color 0 is printed with a single dot after the number; any other value is printed with
         * two.
         */
        private final int color;
        private final int moveNumber;
        private final Move move;

        // Package private constructor.
        EngineMove(int color, int moveNumber, Move move) {
            this.color = color;
            this.moveNumber = moveNumber;
            this.move = move;
        }

        /**
         * Returns the move number.
         *
         * @return the moveNumber
         */
        public int getMoveNumber() {
            return moveNumber;
        }

        /**
         * Returns the move color.
         *
         * @return the color
         */
        public int getColor() {
            return color;
        }

        /**
         * Returns the move.
         *
         * @return the move
         */
        public Move getMove() {
            return move;
        }

        /**
         * For example, color 1, moveNumber 12 and notation "Nf6" give "12..Nf6", while color 0
         * gives "12.Nf6"; no space separates the number from the move.
         */
        @Override
        public String toString() {
            // Move number always followed by dot.
            // For color other than 0 add another dot.
            return moveNumber + "." + ((color == 0) ? "" : ".") + move.getNotation();
        }
    }
}
