/*
 * Keeps a chess position in one int[160] laid out on 0x88 square numbering, with static routines
 * that work on it. getX88 builds the array from a SimplePosition and marks it valid or invalid.
 * getMoves generates packed int moves, executeMove applies one in place, and completeMove tags a
 * move with the check, checkmate or stalemate state it leads to. Board cells hold piece codes;
 * unused off-board cells hold side to move, castling rights, en passant square, clocks and the
 * validity flag; cells 128-159 hold per-color lists of piece squares with the king first. Move
 * generation edits the array it is given and restores it, so one array must not be used by
 * concurrent callers.
 */
package it.sytetor.chessboard;

abstract class X88 {
    
    /**
     * Metadata slots sit in board cells whose file bits fall outside 0-7 (8 & 0x88 is nonzero), so
     * no square scan reads them as pieces. CASTLE is the first of four slots, 9 to 12, indexed
     * CASTLE + color*2 + castle, where castle is 0 for short and 1 for long.
     */
    private static final int COLOR = 8;
    private static final int CASTLE = 9;
    private static final int ENPASSANT = 13;
    private static final int PLY_COUNT = 14;
    private static final int MOVE_NUMBER = 15;
    
    /**
     * First slot of each color's piece list: 128..143 for white (color 0), 144..159 for black. The
     * first slot always holds that color's king square in 0x88 form.
     */
    private static final int[] PIECE_INDEXES = {128, 144};
    /**
     * Cells 120 and 121, off-board in the top rank, store per color the array index of the last
     * used entry in that color's piece list. A value equal to the start index means only the king
     * is listed.
     */
    private static final int[] PIECE_LAST_INDEXES = {120, 121};
    
    /**
     * Cell 127 holds 1 when getX88 judged the position legal and 0 otherwise.
     */
    private static final int VALID = 127;
    
    /**
     * Ray steps indexed by piece type: 1 queen, 2 rook, 3 bishop. Slot 0 is empty because kings
     * use KING_DELTA and never slide. A step of 16 moves one rank up and a step of 1 moves one
     * file right.
     */
    private static final int[][] PIECES_DELTA = {
        new int[0],
        {16, 17, 1, -15, -16, -17, -1, 15},
        {16, 1, -16, -1},
        {17, -15, -17, 15}
    };
    private static final int[] KING_DELTA = {16, 17, 1, -15, -16, -17, -1, 15};
    /**
     * Knight jumps as 0x88 steps, e.g. 33 = two ranks up (32) plus one file right (1). The 0x88
     * off-board test catches every jump that wraps past an edge.
     */
    private static final int[] KNIGHT_DELTA = {33, 18, -14, -31, -33, -18, 14, 31};
    
    /**
     * Per color, the straight step comes first, then the two diagonal capture steps. White (0)
     * moves toward higher ranks and black toward lower ones.
     */
    private static final int[][] PAWN_DELTA = {
        {16, 15, 17},
        {-16, -15, -17}
    };
    /**
     * Zero-based ranks, as given by square0x88 >> 4: the double-push start rank and the promotion
     * rank for each color.
     */
    private static final int[] PAWN_START_RANK = {1, 6};
    private static final int[] PAWN_END_RANK = {7, 0};
    
    /**
     * Rows indexed castle + color*2. Each row lists the king square, the square the king crosses
     * and the king's target. Then come, on the long side only, the extra square that must be
     * empty, and finally the rook's start square. Entries are already 0x88, e.g. 116 = rank 7 * 16
     * + file 4.
     */
    private static final int[][] CASTLE_SQUARES = {
        //white: short, long
        {4, 5, 6, 7},
        {4, 3, 2, 1, 0},
        //black: short, long
        {116, 117, 118, 119},
        {116, 115, 114, 113, 112},
    };
    
    /**
     * Move word layout: bits 0-7 hold the from square and bits 8-15 the to square, both 0x88; bits
     * 16-20 hold the kind flags below; bits 21-23 the moving piece type; bits 24-27 the status
     * added by completeMove. In the kind field, 0x40000 marks a capture, 0x80000 a promotion and
     * 0x100000 a promotion with no piece chosen yet. For promotions, 0x10000 and 0x20000 pick the
     * piece, from knight (0) to queen (0x30000).
     */
    private static final int MOVE_FLAG_QUIET = 0;
    private static final int MOVE_FLAG_DOUBLE_PAWN_PUSH = 0x10000;
    private static final int MOVE_FLAG_SHORT_CASTLE = 0x20000;
    private static final int MOVE_FLAG_LONG_CASTLE = 0x30000;
    private static final int MOVE_FLAG_CAPTURE = 0x40000;
    private static final int MOVE_FLAG_ENPASSANT = 0x50000;
    private static final int MOVE_FLAG_KNIGHT_PROMOTION = 0x80000;
    private static final int MOVE_FLAG_BISHOP_PROMOTION = 0x90000;
    private static final int MOVE_FLAG_ROOK_PROMOTION = 0xa0000;
    private static final int MOVE_FLAG_QUEEN_PROMOTION = 0xb0000;
    private static final int MOVE_FLAG_KNIGHT_CAPTURE_PROMOTION = 0xc0000;
    private static final int MOVE_FLAG_BISHOP_CAPTURE_PROMOTION = 0xd0000;
    private static final int MOVE_FLAG_ROOK_CAPTURE_PROMOTION = 0xe0000;
    private static final int MOVE_FLAG_QUEEN_CAPTURE_PROMOTION = 0xf0000;
    /**
     * The generator emits these for every promotion. executeMove rejects them, so
     * setPromotionPieceType must replace them first.
     */
    private static final int MOVE_FLAG_UNDEFINED_PROMOTION = 0x180000;
    private static final int MOVE_FLAG_UNDEFINED_CAPTURE_PROMOTION = 0x1c0000;
    
    /**
     * All four values share bit 0x8000000, so isCompleted can detect any of them. The low nibble
     * 1, 2 or 4 tells check, checkmate or stalemate.
     */
    private static final int MOVE_FLAG_NORMAL_POS = 0x8000000;
    private static final int MOVE_FLAG_CHECK_POS = 0x9000000;
    private static final int MOVE_FLAG_CHECKMATE_POS = 0xa000000;
    private static final int MOVE_FLAG_STALEMATE_POS = 0xc000000;
    
    /**
     * Filter values for the private getMoves. ~0 equals -1, which the generator compares against
     * to mean no restriction.
     */
    private static final int ALL_PIECES = ~0;
    private static final int ALL_FROM_SQUARE = ~0;
    private static final int ALL_TO_SQUARE = ~0;
    private static final boolean ONLY_VALID_MOVES = true;
    
    //index = 128 + toSquare0x88 - fromSquare0x88
    //bits 0-4: piece types able to reach the square, bits 5-6: white/black pawn capture,
    //bits from 8: direction
    private static final int[] ATTACKS_DETECTION;
    
    /**
     * Indexed by the direction number kept in bits 8 and up of ATTACKS_DETECTION. Numbers 0-7 are
     * the king and queen directions in KING_DELTA order; 8-15 are the knight jumps in KNIGHT_DELTA
     * order.
     */
    private static final int[] DIRECTION_DELTA = {16, 17, 1, -15, -16, -17, -1, 15, 33, 18, -14, -31, -33, -18, 14, 31};
    
    static {
        // Two on-board 0x88 squares differ by at most 119 either way, so difference + 128 stays
        // within 9..247, inside the 257 cells. Each difference matches exactly one vector, so many
        // (from, to) pairs share an entry; the table relies on reachability depending only on that
        // vector.
        ATTACKS_DETECTION = new int[257];
        for (int fromSquare = 0; fromSquare < 64; fromSquare++) {
            for (int toSquare = 0; toSquare < 64; toSquare++) { 
                // Converts 0..63 to 0x88 by adding 8 per rank: square 12 (rank 1, file 4) gives 12
                // + 8 = 20 = 0x14.
                int toSquare0x88 = toSquare + (toSquare & ~7);
                int fromSquare0x88 = fromSquare + (fromSquare & ~7);
                int index = toSquare0x88 - fromSquare0x88 + 128;
                int attack_detection = 0;
                
                if (isLegalPieceMove(0, fromSquare, toSquare))
                    attack_detection |= 1 << 0;
                if (isLegalPieceMove(1, fromSquare, toSquare))
                    attack_detection |= 1 << 1;
                if (isLegalPieceMove(2, fromSquare, toSquare))
                    attack_detection |= 1 << 2;
                if (isLegalPieceMove(3, fromSquare, toSquare))
                    attack_detection |= 1 << 3;
                if (isLegalPieceMove(4, fromSquare, toSquare))
                    attack_detection |= 1 << 4;
                
                //white and black pawn captures
                if (isLegalPawnMove(fromSquare, toSquare, 0, true))
                    attack_detection |= 1 << 5;
                if (isLegalPawnMove(fromSquare, toSquare, 1, true))
                    attack_detection |= 1 << 6;
                
                // A direction is stored only where some piece can travel the vector. A zero entry
                // therefore lets isUnderAttack reject a square pair with a single lookup.
                if (attack_detection != 0) {
                    int direction = Chess.getDirection(fromSquare, toSquare);
                    attack_detection |= direction << 8;
                }
                
                ATTACKS_DETECTION[index] = attack_detection;
            }
        }
    }
    
    static int[] getX88(
            SimplePosition position,
            int activeColor,
            boolean[][] isAvailableCastle,
            int enpassantSquare,
            int plyCount,
            int moveNumber) {
        // Java zero-fills the new array. The piece-list slots are reset to -1 just below, and
        // every board cell is written in the square loop.
        int[] x88 = new int[160];
        
        for (int color = 0; color <= 1; color++) {
            int start_idx = PIECE_INDEXES[color];
            int end_idx = start_idx + 16;
            for (int idx = start_idx; idx < end_idx; idx++) {
                x88[idx] = -1;
            }
            // The pointer starts at the king slot. Appending a non-king piece pre-increments it,
            // so the first one lands at start + 1.
            x88[PIECE_LAST_INDEXES[color]] = start_idx;
        }
        
        boolean valid = true;
        int[] piecesCount = new int[2];
        int[][] singlePieceCount = new int[2][6];
        for (int square = 0; square < 64; square++) {
            Piece piece = position.getPiece(square);
            int square0x88 = square + (square & ~7);
            if (piece != null) {
                int pieceType = piece.getType();
                int pieceColor = piece.getColor();
                // The board code has the type in bits 0-2 and the color in bit 3; a black rook
                // (type 2) is 2 | 8 = 10.
                x88[square0x88] = pieceType | (pieceColor << 3);
                // The king goes straight to the fixed first slot rather than being appended. This
                // keeps the king-first rule that move generation and the check tests depend on.
                if (pieceType == 0) {
                    x88[PIECE_INDEXES[pieceColor]] = square0x88;
                }
                else {
                    
                    //if trying to set more than 15
                    //piece + king for each color
                    try {
                        // Increments the pointer, then stores the square at the new index. A color
                        // whose list overflows has more than 16 pieces, which the count check
                        // below marks invalid.
                        x88[++x88[PIECE_LAST_INDEXES[pieceColor]]] = square0x88;
                    } catch (ArrayIndexOutOfBoundsException ex) {
                    }
                }
                // Tested before the counters are incremented, so the second king of a color sees a
                // count of 1 and invalidates the position.
                if (pieceType == 0 && singlePieceCount[pieceColor][0] != 0) {
                    valid = false;
                }
                // A pawn on the first or last rank makes the position invalid. The generator steps
                // pawns forward without an off-board test and depends on this rule.
                if (pieceType == 5) { //pawn
                    char square_number = Chess.getSquareNumber(square);
                    if (square_number == '1' || square_number == '8') {
                        valid = false;
                    }
                }
                piecesCount[pieceColor]++;
                singlePieceCount[pieceColor][pieceType]++;
            } else {
                x88[square0x88] = -1;
            }
        }
        
        // State slots are copied as given. Only the en passant square is converted, because every
        // reader treats it as a 0x88 square.
        x88[COLOR] = activeColor;
        for (int color = 0; color <= 1; color++) {
            for (int castle = 0; castle <= 1; castle++) {
                // Example: black long castling (color 1, castle 1) goes to slot 9 + 2 + 1 = 12.
                x88[CASTLE + (color << 1) + castle] = isAvailableCastle[color][castle] ? 1 : 0;
            }
        }
        // -1 means no en passant target and is kept as -1; the conversion would turn it into -1 +
        // (-1 & ~7) = -9.
        x88[ENPASSANT] = enpassantSquare == -1 ? -1 : enpassantSquare + (enpassantSquare & ~7);
        x88[PLY_COUNT] = plyCount;
        x88[MOVE_NUMBER] = moveNumber;
        
        //position must have a king for each color
        if (singlePieceCount[0][0] == 0 || singlePieceCount[1][0] == 0) {
            valid = false;
        }
        //position must have at most 8 pawns for color
        if (singlePieceCount[0][5] > 8 || singlePieceCount[1][5] > 8) {
            valid = false;
        }
        //position must have at most 16 pieces for color
        if (piecesCount[0] > 16 || piecesCount[1] > 16) {
            valid = false;
        }
        //if a color has a promotion piece:
        //the number  of those pieces must be consistent with the number of pawns
        for (int color = 0; color <= 1; color++) {
            for (int pieceType = 1; pieceType <= 4; pieceType++) {
                // Pieces beyond the starting count (one queen, two of each other type) must come
                // from promoted pawns, so they may not exceed the pawns missing from eight. Each
                // type is compared with that shortfall on its own. Example: three white knights
                // and seven pawns give 3 - 2 = 1 extra against 8 - 7 = 1 missing, which is
                // accepted; a fourth knight fails.
                int promotions = singlePieceCount[color][pieceType] - (pieceType == 1 ? 1 : 2);
                if (promotions > 0 && promotions > 8 - singlePieceCount[color][5]) {
                    valid = false;
                    break;
                }
            }
        }
        
        // Runs only when the earlier checks passed. Those guarantee one king per color, so the
        // king slot read below holds a real square.
        if (valid) {
            int oppositeColor = activeColor ^ 1;
            int start_idx = PIECE_INDEXES[oppositeColor];
            // The side that just moved must not be left in check. Its king square is taken from
            // its list slot and tested against every piece of the side to move.
            int kingSquare0x88 = x88[start_idx];
            //if side 'not on move' is under check -> not legal position
            if (isUnderAttack(x88, kingSquare0x88, activeColor)) {
                valid = false;
            }
        }
        x88[VALID] = valid ? 1 : 0;
        
        return x88;
    }
    
    static Piece getPiece(
            int[] x88,
            int square) {
        // Reads the board cell for a 0..63 square, where -1 means empty. The code splits into a
        // type (low three bits) and a color (bit 3); e.g. 13 gives type 5, color 1.
        int square0x88 = square + (square & ~7);
        int piece = x88[square0x88];
        if (piece == -1) {
            return null;
        }
        
        int type = (piece & 7);
        int color = piece >>> 3;
        return Piece.newInstance(type, color);
    }
    
    static int getActiveColor(int[] x88) {
        return x88[COLOR];
    }
    
    static boolean[][] isAvailableCastle(int[] x88) {
        // Slot order is white short, white long, black short, black long. A new array is built on
        // each call, so changing it does not affect x88.
        return new boolean[][] {{x88[CASTLE] == 1, x88[CASTLE+1] == 1}, {x88[CASTLE+2] == 1, x88[CASTLE+3] == 1}};
    }
    
    static int getEnpassantSquare(int[] x88) {
        int enpassantSquare0x88 = x88[ENPASSANT];
        if (enpassantSquare0x88 == -1) {
            return -1;
        }
        // Inverse of the 0x88 conversion: the file comes from the low three bits and the rank from
        // bits 4-6. Example: 0x54 (84) gives 4 + 5*8 = 44.
        return (enpassantSquare0x88 & 7) + ((enpassantSquare0x88 >> 4) << 3);
    }
    
    /**
     * @return the halfmove clock (fifty-move rule)
     */
    static int getPlyCount(int[] x88) {
        return x88[PLY_COUNT];
    }
    
    /**
     * @return the fullmove number
     */
    static int getMoveNumber(int[] x88) {
        return x88[MOVE_NUMBER];
    }
    
    static boolean isValid(int[] x88) {
        return x88[VALID] == 1;
    }
    
    /**
     * Copies all 160 cells, so board, state, piece lists and pointers are all separate from the
     * source. completeMove depends on this to try a move without touching the caller's array.
     */
    static int[] clone(int[] x88) {
        int[] result = new int[160];
        System.arraycopy(x88, 0, result, 0, 160);
        return result;
    }
    
    /**
     * These entry points fix onlyValid to true and differ only in which filters stay at -1.
     * Squares are 0..63, and the result carries its move count in cell 300.
     */
    static int[] getMoves(int[] x88, int fromSquare, int toSquare) {
        return getMoves(x88, ALL_PIECES, fromSquare, toSquare, ONLY_VALID_MOVES, false);
    }
    
    static int[] getMoves(int[] x88, int fromSquare) {
        return getMoves(x88, ALL_PIECES, fromSquare, ALL_TO_SQUARE, ONLY_VALID_MOVES, false);
    }
    
    static int[] getMoves(int[] x88) {
        return getMoves(x88, ALL_PIECES, ALL_FROM_SQUARE, ALL_TO_SQUARE, ONLY_VALID_MOVES, false);
    }
    
    /**
     * The generator returns an empty array as soon as one accepted move is found and null when
     * there is none. That is why only null is tested.
     */
    static boolean existsMove(int[] x88) {
        return getMoves(x88, ALL_PIECES, ALL_FROM_SQUARE, ALL_TO_SQUARE, ONLY_VALID_MOVES, true) != null;
    }
    
    /**
     * piece_forced is a piece type 0..5, or -1 for any; toSquare is a 0..63 square or -1. With
     * onlyValid false, only king moves, castling and en passant are still tested for leaving the
     * own king attacked.
     */
    static int[] getMovesOfPieceType(int[] x88, int piece_forced, int toSquare, boolean onlyValid) {
        return getMoves(x88, piece_forced, ALL_FROM_SQUARE, toSquare, onlyValid, false);
    }
    
    /**
     * Walks the moving side's piece list and writes packed move words into a fixed array whose
     * cell 300 holds the count. Filters skip pieces by type or from square and targets by to
     * square, compared in 0x88 form. With onlyFirst the search stops at the first accepted move
     * and returns an empty array, or null if none exists. The x88 array is edited to test each
     * candidate and put back before the next candidate or any return.
     */
    private static int[] getMoves(int[] x88, int piece_forced, int fromSquare_forced, int toSquare_forced, boolean onlyValid, boolean onlyFirst) {
        int size = 0;
        // Capacity assumes no position yields more than 300 moves. The count is stored in the last
        // cell rather than returned separately.
        int moves[] = new int[301]; //300 valid moves + count moves

        int activeColor = x88[COLOR];
        int oppositeColor = activeColor ^ 1;
        
        int start_idx = PIECE_INDEXES[activeColor];
        // end_idx is inclusive: it is the stored index of the last entry, not one past it.
        int end_idx = x88[PIECE_LAST_INDEXES[activeColor]];
        int kingSquare0x88 = x88[start_idx];
        
        int opposite_start_idx = PIECE_INDEXES[oppositeColor];
        int opposite_end_idx = x88[PIECE_LAST_INDEXES[oppositeColor]];
        int opposite_attack_number = 0;
        int opposite_attack[] = null;
        // Pre-pass for pins and checks. It collects each enemy piece whose line to our king is
        // blocked, if at all, only by our own pieces. A non-king move can only expose the king to
        // one of these, so later tests try just this list; when the list is empty, such moves need
        // no test at all.
        if (onlyValid) {
            opposite_attack = new int[16];
            for (int idx = opposite_start_idx; idx <= opposite_end_idx; idx++) {
                // allOccupiedSquaresControl is false here, so our pieces on the line are ignored
                // while an enemy piece in between still blocks. Example: white king e1, white
                // bishop e2 and black rook e8, with e3-e7 empty, put the rook in the list.
                if (isUnderAttack(x88, x88[idx], kingSquare0x88, oppositeColor, false)) {
                    opposite_attack[opposite_attack_number++] = x88[idx];
                }
            }
        }
        
        // Filters arrive as 0..63 squares and are converted once, so they compare directly with
        // the 0x88 squares in the loop. A -1 filter stays -1.
        int fromSquare0x88_forced = fromSquare_forced == -1 ? -1 :
                fromSquare_forced + (fromSquare_forced & ~7);
        int toSquare0x88_forced = toSquare_forced == -1 ? -1 :
                toSquare_forced + (toSquare_forced & ~7);
        // Every square in the list is expected to hold a piece of the side to move. The piece type
        // is read from the board cell, not from the list position.
        for (int idx = start_idx; idx <= end_idx; idx++) {
            int fromSquare0x88 = x88[idx];
            if (fromSquare0x88_forced != -1 && fromSquare0x88 != fromSquare0x88_forced) {
                continue;
            }
            int pieceFrom = x88[fromSquare0x88];
            int pieceType = pieceFrom & 7;
            if (piece_forced != -1 && piece_forced != pieceType) {
                continue;
            }
            switch (pieceType) {
                case 0 : { //king
                    // King steps are tested with the full attack scan against every enemy piece,
                    // not the pre-pass list, because the square that must be safe changes with the
                    // move. This test runs even when onlyValid is false.
                    for (int direction = 0; direction < 8; direction++) {
                        int toSquare0x88 = fromSquare0x88 + KING_DELTA[direction];
                        if ((toSquare0x88 & 0x88) != 0 || //off the board
                            toSquare0x88_forced != -1 && toSquare0x88 != toSquare0x88_forced) {
                            continue;
                        }
                        int pieceTo = x88[toSquare0x88];
                        if (pieceTo != -1 && pieceTo >>> 3 == activeColor) continue;
                        // The king's old square is emptied before the test so it cannot block a
                        // slider's line through it. A captured enemy piece stays in its list, but
                        // its cell now holds our king, so it fails the color check and is ignored.
                        x88[toSquare0x88] = pieceFrom;
                        x88[fromSquare0x88] = -1;
                        if (!isUnderAttack(x88, toSquare0x88, oppositeColor)) {
                            moves[size++] = fromSquare0x88 | (toSquare0x88 << 8) | (pieceTo != -1 ? MOVE_FLAG_CAPTURE : 0);
                            if (onlyFirst) {
                                //restore changes on x88
                                x88[fromSquare0x88] = pieceFrom;
                                x88[toSquare0x88] = pieceTo;
                                // Any non-null result signals success to existsMove; its contents
                                // are not used.
                                return new int[0];
                            }
                        }
                        //restore changes on x88
                        x88[fromSquare0x88] = pieceFrom;
                        x88[toSquare0x88] = pieceTo;
                    }
                    int castle;
                    //short castle
                    castle = 0 + (activeColor << 1);
                    if (x88[CASTLE + castle] == 1) {
                        int[] castle_squares = CASTLE_SQUARES[castle];
                        int toSquare0x88 = castle_squares[2];
                        // Short castling needs the right still set, the two squares between king
                        // and rook empty, and the own rook (type 2) on the corner. The king's
                        // square, the crossed square and the target must all be free of attack.
                        if ((toSquare0x88_forced == -1 || toSquare0x88 == toSquare0x88_forced) &&
                            x88[castle_squares[1]] == -1 &&
                            x88[castle_squares[2]] == -1 &&
                            x88[castle_squares[3]] == 2 + (activeColor << 3) &&
                            !isUnderAttack(x88, castle_squares[0], oppositeColor) &&
                            !isUnderAttack(x88, castle_squares[1], oppositeColor) &&
                            !isUnderAttack(x88, castle_squares[2], oppositeColor)) {
                            moves[size++] = fromSquare0x88 | (toSquare0x88 << 8) | MOVE_FLAG_SHORT_CASTLE;
                            if (onlyFirst) {
                                return new int[0];
                            }
                        }
                    }
                    //long castle
                    castle = 1 + (activeColor << 1);
                    if (x88[CASTLE + castle] == 1) {
                        int[] castle_squares = CASTLE_SQUARES[castle];
                        int toSquare0x88 = castle_squares[2];
                        // Written as the negated condition, so any failing requirement leaves the
                        // switch. Long castling also needs the square next to the rook empty. Only
                        // the king's square, the crossed square and the target are tested for
                        // attack, so the square next to the rook may be attacked.
                        if ((toSquare0x88_forced != -1 && toSquare0x88 != toSquare0x88_forced) ||
                            x88[castle_squares[1]] != -1 ||
                            x88[castle_squares[2]] != -1 ||
                            x88[castle_squares[3]] != -1 ||
                            x88[castle_squares[4]] != 2 + (activeColor << 3) ||
                           isUnderAttack(x88, castle_squares[0], oppositeColor) ||
                           isUnderAttack(x88, castle_squares[1], oppositeColor) ||
                           isUnderAttack(x88, castle_squares[2], oppositeColor)) {
                            break;
                        }
                        moves[size++] = fromSquare0x88 | (toSquare0x88 << 8) | MOVE_FLAG_LONG_CASTLE;
                        if (onlyFirst) {
                            return new int[0];
                        }
                        break;
                    }
                    break;
                }
                case 1 : //queen
                case 2 : //rook
                case 3 : { //bishop
                    int[] pieceDirections = PIECES_DELTA[pieceType];
                    // Labelled so that an off-board step or an own piece can abandon the current
                    // ray and continue with the next direction.
                    directions:
                    for (int pieceDirection : pieceDirections) {
                        int toSquare0x88 = fromSquare0x88;
                        int pieceTo;
                        // Each pass advances one step, and the loop continues while the square
                        // just reached was empty. The first enemy-occupied square is therefore
                        // added as a capture and ends the ray. The to-square filter applies only
                        // when recording, so the walk goes on past empty squares that don't match
                        // it.
                        do {
                            toSquare0x88 += pieceDirection;
                            if ((toSquare0x88 & 0x88) != 0) { //off the board
                                continue directions;
                            }
                            pieceTo = x88[toSquare0x88];
                            if (pieceTo != -1 && pieceTo >>> 3 == activeColor) {
                                continue directions;
                            }
                            if (toSquare0x88_forced == -1 || toSquare0x88 == toSquare0x88_forced) {
                                // Needed only when the pre-pass found a possible pinner or
                                // checker. The board edit takes the piece off its line and, on a
                                // capture, overwrites the captured piece so it no longer attacks.
                                if (opposite_attack_number > 0) {
                                    //change x88 before control
                                    x88[toSquare0x88] = pieceFrom;
                                    x88[fromSquare0x88] = -1;
                                    if (!isUnderAttack(x88, opposite_attack, opposite_attack_number, kingSquare0x88, oppositeColor)) {
                                        moves[size++] = fromSquare0x88 | (toSquare0x88 << 8) | (pieceTo != -1 ? MOVE_FLAG_CAPTURE : 0) | (pieceType << 21);
                                        if (onlyFirst) {
                                            //restore changes on x88
                                            x88[fromSquare0x88] = pieceFrom;
                                            x88[toSquare0x88] = pieceTo;
                                            return new int[0];
                                        }
                                    }
                                    //restore changes on x88
                                    x88[fromSquare0x88] = pieceFrom;
                                    x88[toSquare0x88] = pieceTo;
                                }
                                else {
                                    // No enemy piece can reach the king along any line or jump, so
                                    // moving this piece cannot expose it and the move is added
                                    // untested.
                                    moves[size++] = fromSquare0x88 | (toSquare0x88 << 8) | (pieceTo != -1 ? MOVE_FLAG_CAPTURE : 0) | (pieceType << 21);
                                    if (onlyFirst) {
                                        return new int[0];
                                    }
                                }
                            }
                        } while (pieceTo == -1);
                    }
                    break;
                }
                case 4 : { //knight
                    for (int direction = 0; direction < 8; direction++) {
                        // Unlike on a ray, a jump can be rejected by the to-square filter before
                        // its target cell is read.
                        int toSquare0x88 = fromSquare0x88 + KNIGHT_DELTA[direction];
                        if ((toSquare0x88 & 0x88) != 0 || //off the board
                            toSquare0x88_forced != -1 && toSquare0x88 != toSquare0x88_forced) {
                            continue;
                        }
                        int pieceTo = x88[toSquare0x88];
                        if (pieceTo != -1 && pieceTo >>> 3 == activeColor) continue;
                        // Same pin and check test as for the sliding pieces, against the pre-pass
                        // list. The piece type stored in bits 21-23 is 4.
                        if (opposite_attack_number > 0) {
                            //change x88 before control
                            x88[toSquare0x88] = pieceFrom;
                            x88[fromSquare0x88] = -1;
                            if (!isUnderAttack(x88, opposite_attack, opposite_attack_number, kingSquare0x88, oppositeColor)) {
                                moves[size++] = fromSquare0x88 | (toSquare0x88 << 8) | (pieceTo != -1 ? MOVE_FLAG_CAPTURE : 0) | (4 << 21);
                                if (onlyFirst) {
                                    //restore changes on x88
                                    x88[fromSquare0x88] = pieceFrom;
                                    x88[toSquare0x88] = pieceTo;
                                    return new int[0];
                                }
                            }
                            //restore changes on x88
                            x88[fromSquare0x88] = pieceFrom;
                            x88[toSquare0x88] = pieceTo;
                        }
                        else {
                            moves[size++] = fromSquare0x88 | (toSquare0x88 << 8) | (pieceTo != -1 ? MOVE_FLAG_CAPTURE : 0) | (4 << 21);
                            if (onlyFirst) {
                                return new int[0];
                            }
                        }
                    }
                    break;
                }
                case 5 : { //pawn
                    //pawn advancing
                    int[] activeColorPawnDelta = PAWN_DELTA[activeColor];
                    // The single step skips the 0x88 off-board test, so the pawn must stand on
                    // ranks 2-7, as getX88 requires for a valid position. Example: a white pawn on
                    // e2 (0x14) steps to 0x24.
                    int toSquare0x88 = fromSquare0x88 + activeColorPawnDelta[0];
                    int pieceTo = x88[toSquare0x88];
                    //if front cell is empty
                    if (pieceTo == -1) {
                        if (toSquare0x88_forced == -1 || toSquare0x88 == toSquare0x88_forced) {
                            //front move
                            if (onlyValid && opposite_attack_number > 0) {
                                //change x88 before control
                                x88[toSquare0x88] = pieceFrom;
                                x88[fromSquare0x88] = -1;
                                if (!isUnderAttack(x88, opposite_attack, opposite_attack_number, kingSquare0x88, oppositeColor)) {
                                    // Rank test via >> 4. A white pawn reaching rank index 7 (e.g.
                                    // 0x74) or a black pawn reaching 0 gets the
                                    // undefined-promotion flag, and the caller chooses the piece
                                    // later.
                                    if ((toSquare0x88 >> 4) == PAWN_END_RANK[activeColor]) {
                                        moves[size++] = fromSquare0x88 | (toSquare0x88 << 8) | MOVE_FLAG_UNDEFINED_PROMOTION | (5 << 21);
                                    }
                                    else {
                                        moves[size++] = fromSquare0x88 | (toSquare0x88 << 8) | (5 << 21);
                                    }
                                    if (onlyFirst) {
                                        //restore changes on x88
                                        x88[fromSquare0x88] = pieceFrom;
                                        x88[toSquare0x88] = pieceTo;
                                        return new int[0];
                                    }
                                }
                                x88[fromSquare0x88] = pieceFrom;
                                x88[toSquare0x88] = pieceTo;
                            }
                            else {
                                if ((toSquare0x88 >> 4) == PAWN_END_RANK[activeColor]) {
                                    moves[size++] = fromSquare0x88 | (toSquare0x88 << 8) | MOVE_FLAG_UNDEFINED_PROMOTION | (5 << 21);
                                }
                                else {
                                    moves[size++] = fromSquare0x88 | (toSquare0x88 << 8) | (5 << 21);
                                }
                                if (onlyFirst) {
                                    return new int[0];
                                }
                            }
                        }
                        //if is on start rank
                        if ((fromSquare0x88 >> 4) == PAWN_START_RANK[activeColor]) {
                            //front double move
                            toSquare0x88 += activeColorPawnDelta[0];
                            // Nested inside the empty-front test, so a double push is tried only
                            // when the square passed over is empty. toSquare0x88 has moved a
                            // second step forward, e.g. white e2 0x14 to e4 0x34.
                            if (toSquare0x88_forced == -1 || toSquare0x88 == toSquare0x88_forced) {
                                pieceTo = x88[toSquare0x88];
                                if (pieceTo == -1) {
                                    if (onlyValid && opposite_attack_number > 0) {
                                        //change x88 before control
                                        x88[toSquare0x88] = pieceFrom;
                                        x88[fromSquare0x88] = -1;
                                        if (!isUnderAttack(x88, opposite_attack, opposite_attack_number, kingSquare0x88, oppositeColor)) {
                                            moves[size++] = fromSquare0x88 | (toSquare0x88 << 8) | MOVE_FLAG_DOUBLE_PAWN_PUSH | (5 << 21);
                                            if (onlyFirst) {
                                                //restore changes on x88
                                                x88[fromSquare0x88] = pieceFrom;
                                                x88[toSquare0x88] = pieceTo;
                                                return new int[0];
                                            }
                                        }
                                        x88[fromSquare0x88] = pieceFrom;
                                        x88[toSquare0x88] = pieceTo;
                                    }
                                    else {
                                        moves[size++] = fromSquare0x88 | (toSquare0x88 << 8) | MOVE_FLAG_DOUBLE_PAWN_PUSH | (5 << 21);
                                        if (onlyFirst) {
                                            return new int[0];
                                        }
                                    }
                                }
                            }
                        }
                    }
                    //capture/enpassant
                    for (int i = 1; i <= 2; i++) {
                        // These are the diagonal entries 1 and 2 of PAWN_DELTA. For a pawn on the
                        // a or h file, one of them leaves the board and the 0x88 test skips it.
                        toSquare0x88 = fromSquare0x88 + activeColorPawnDelta[i];
                        if ((toSquare0x88 & 0x88) != 0 || //off the board
                            toSquare0x88_forced != -1 && toSquare0x88 != toSquare0x88_forced) {
                            continue;
                        }
                        pieceTo = x88[toSquare0x88];
                        // An occupied diagonal is a capture only when it holds an enemy piece. An
                        // empty diagonal can still be an en passant capture.
                        if (pieceTo != -1) {
                            if (pieceTo >>> 3 != oppositeColor) {
                                //impossible move: there is a piece of the same color
                                continue;
                            }
                            else {
                                if (onlyValid && opposite_attack_number > 0) {
                                    //change x88 before control
                                    x88[toSquare0x88] = pieceFrom;
                                    x88[fromSquare0x88] = -1;
                                    if (!isUnderAttack(x88, opposite_attack, opposite_attack_number, kingSquare0x88, oppositeColor)) {
                                        if ((toSquare0x88 >> 4) == PAWN_END_RANK[activeColor]) {
                                            moves[size++] = fromSquare0x88 | (toSquare0x88 << 8) | MOVE_FLAG_UNDEFINED_CAPTURE_PROMOTION | (5 << 21);
                                        }
                                        else {
                                            moves[size++] = fromSquare0x88 | (toSquare0x88 << 8) | MOVE_FLAG_CAPTURE | (5 << 21);
                                        }
                                        if (onlyFirst) {
                                            //restore changes on x88
                                            x88[fromSquare0x88] = pieceFrom;
                                            x88[toSquare0x88] = pieceTo;
                                            return new int[0];
                                        }
                                    }
                                    x88[fromSquare0x88] = pieceFrom;
                                    x88[toSquare0x88] = pieceTo;
                                }
                                else {
                                    if ((toSquare0x88 >> 4) == PAWN_END_RANK[activeColor]) {
                                        moves[size++] = fromSquare0x88 | (toSquare0x88 << 8) | MOVE_FLAG_UNDEFINED_CAPTURE_PROMOTION | (5 << 21);
                                    }
                                    else {
                                        moves[size++] = fromSquare0x88 | (toSquare0x88 << 8) | MOVE_FLAG_CAPTURE | (5 << 21);
                                    }
                                    if (onlyFirst) {
                                        return new int[0];
                                    }
                                }
                            }
                        }
                        else if (toSquare0x88 == x88[ENPASSANT]) {
                            //change x88 before control
                            x88[toSquare0x88] = pieceFrom;
                            x88[fromSquare0x88] = -1;
                            // En passant uses the full attack scan, not the pre-pass list, because
                            // two pawns leave the same rank at once. An enemy slider behind the
                            // captured pawn was blocked by that pawn in the pre-pass, so it is
                            // absent from the list. Example: white taking on e6 (0x54) removes the
                            // pawn on 0x54 - 16 = 0x44.
                            int oppositePawnSquare = toSquare0x88 + PAWN_DELTA[oppositeColor][0];
                            int prev = x88[oppositePawnSquare];
                            x88[oppositePawnSquare] = -1;
                            if (!isUnderAttack(x88, kingSquare0x88, oppositeColor)) {
                                moves[size++] = fromSquare0x88 | (toSquare0x88 << 8) | MOVE_FLAG_ENPASSANT | (5 << 21);
                                if (onlyFirst) {
                                    //restore changes on x88
                                    x88[fromSquare0x88] = pieceFrom;
                                    // The target square was empty before the capture, so it is
                                    // restored to -1 rather than to a saved value.
                                    x88[toSquare0x88] = -1;
                                    x88[oppositePawnSquare] = prev;
                                    return new int[0];
                                }
                            }
                            x88[fromSquare0x88] = pieceFrom;
                            x88[toSquare0x88] = -1;
                            x88[oppositePawnSquare] = prev;
                        }
                    }
                    break;
                }
            }
        }
        // Reaching this point with onlyFirst set means no move was accepted, and null tells
        // existsMove there is none.
        if (onlyFirst) {
            return null;
        }
        moves[300] = size;
        return moves;
    }
    
    /**
     * Applies a move from getMoves to x88 in place; its promotion piece must already be chosen. It
     * updates piece lists, board, en passant square, castling rights, side to move and both
     * clocks. Legality is not checked, and each list search assumes the square it seeks is listed,
     * so only moves generated for this same array belong here.
     */
    static void executeMove(int[] x88, int move) {
        // Only the two 0x88 squares are unpacked here. The kind bits are read further down for the
        // special cases.
        int fromSquare0x88 = move & 0xff;
        int toSquare0x88 = (move & 0xff00) >>> 8;
        int activeColor = x88[COLOR];
        int oppositeColor = activeColor ^ 1;
        boolean reset_ply = false;
        
        //change the location of the moved piece
        int idx = PIECE_INDEXES[activeColor];
        while (x88[idx] != fromSquare0x88) idx++;
        // The moving piece's list entry is updated in place, so list order, and with it the king's
        // first slot, does not change.
        x88[idx] = toSquare0x88;
        
        // Must run before the board copy below, while the target cell still shows the captured
        // piece. The captured entry is overwritten with the color's last entry and the pointer
        // drops by one, keeping the list without gaps.
        if (x88[toSquare0x88] != -1) {
            int idx1 = PIECE_INDEXES[oppositeColor];
            while (x88[idx1] != toSquare0x88) idx1++;
            //remove the captured piece:
            //replace it with the last piece of the captured color
            x88[idx1] = x88[x88[PIECE_LAST_INDEXES[oppositeColor]]--];
        }
        
        //move the piece on the board
        x88[toSquare0x88] = x88[fromSquare0x88];
        // The piece code moves unchanged; for promotions the switch below replaces it.
        x88[fromSquare0x88] = -1;
        
        // Masks bits 16-20, the kind field. Status bits from completeMove are ignored, so
        // completed and plain moves execute alike.
        int extraInfo = move & 0x1f0000;
        switch (extraInfo) {
            case MOVE_FLAG_QUIET :
                // A single pawn step restarts the halfmove clock like every other pawn move.
                reset_ply = (x88[toSquare0x88] & 7) == 5;
                x88[ENPASSANT] = -1;
                break;
                
            case MOVE_FLAG_DOUBLE_PAWN_PUSH :
                // The en passant target is the square passed over: from e2 (0x14), white sets 0x14
                // + 16 = 0x24.
                x88[ENPASSANT] = fromSquare0x88 + PAWN_DELTA[activeColor][0];
                reset_ply = true;
                break;
                
            case MOVE_FLAG_CAPTURE :
                reset_ply = true;
                x88[ENPASSANT] = -1;
                break;
                
            case MOVE_FLAG_ENPASSANT : { //capture with enpassant
                // The captured pawn is not on the target square. It sits one step behind it from
                // the mover's side, so it is cleared from the board and removed from its list
                // here.
                int toSquareEnpassant0x88 = toSquare0x88 + PAWN_DELTA[oppositeColor][0];
                x88[toSquareEnpassant0x88] = -1;
                int idx1 = PIECE_INDEXES[oppositeColor];
                while (x88[idx1] != toSquareEnpassant0x88) idx1++;
                x88[idx1] = x88[x88[PIECE_LAST_INDEXES[oppositeColor]]--];
                reset_ply = true;
                x88[ENPASSANT] = -1;
                break;
            }
            case MOVE_FLAG_SHORT_CASTLE : {
                // The king was already moved by the generic code above, so only the rook is
                // relocated. It goes from the corner in slot 3 to the crossed square in slot 1,
                // e.g. h1 (7) to f1 (5), and its list entry follows.
                int[] castleSquares = CASTLE_SQUARES[0 + (activeColor << 1)];
                x88[castleSquares[1]] = x88[castleSquares[3]];
                x88[castleSquares[3]] = -1;
                int fromSquareRook0x88 = castleSquares[3];
                idx = PIECE_INDEXES[activeColor];
                while (x88[idx] != fromSquareRook0x88) idx++;
                x88[idx] = castleSquares[1];
                
                x88[ENPASSANT] = -1;
                break;
            }
            case MOVE_FLAG_LONG_CASTLE : {
                // On the long side the rook goes from slot 4 to slot 1: a1 (0) to d1 (3), or a8
                // (112) to d8 (115).
                int[] castleSquares = CASTLE_SQUARES[1 + (activeColor << 1)];
                x88[castleSquares[1]] = x88[castleSquares[4]];
                x88[castleSquares[4]] = -1;
                int fromSquareRook0x88 = castleSquares[4];
                idx = PIECE_INDEXES[activeColor];
                while (x88[idx] != fromSquareRook0x88) idx++;
                x88[idx] = castleSquares[1];
                
                x88[ENPASSANT] = -1;
                break;
            }
            // The pawn code copied onto the target is replaced with the chosen piece in the
            // mover's color, e.g. black knight 4 + 8 = 12. The capture variants need nothing more,
            // because the captured piece was removed above.
            case MOVE_FLAG_KNIGHT_CAPTURE_PROMOTION :
            case MOVE_FLAG_KNIGHT_PROMOTION :
                reset_ply = true;
                x88[toSquare0x88] = 4 + (activeColor << 3);
                x88[ENPASSANT] = -1;
                break;
            case MOVE_FLAG_BISHOP_CAPTURE_PROMOTION :
            case MOVE_FLAG_BISHOP_PROMOTION :
                x88[toSquare0x88] = 3 + (activeColor << 3);
                reset_ply = true;
                x88[ENPASSANT] = -1;
                break;
            case MOVE_FLAG_ROOK_CAPTURE_PROMOTION:
            case MOVE_FLAG_ROOK_PROMOTION:
                x88[toSquare0x88] = 2 + (activeColor << 3);
                reset_ply = true;
                x88[ENPASSANT] = -1;
                break;
            case MOVE_FLAG_QUEEN_CAPTURE_PROMOTION :
            case MOVE_FLAG_QUEEN_PROMOTION:
                x88[toSquare0x88] = 1 + (activeColor << 3);
                reset_ply = true;
                x88[ENPASSANT] = -1;
                break;
            // The two undefined-promotion flags, and any kind value not listed, end up here. A
            // promotion must therefore be completed with setPromotionPieceType before it is
            // executed.
            default :
                throw new IllegalStateException();
        }
        //a move from the king or rook start square removes the castle rights,
        //and so does a capture on a rook start square
        removeCastleRights(x88, fromSquare0x88);
        removeCastleRights(x88, toSquare0x88);
        
        x88[COLOR] = oppositeColor;
        // The fullmove number grows only after black (color 1) has moved.
        if (activeColor == 1) {
            x88[MOVE_NUMBER]++;
        }
        // Pawn moves (single steps, double pushes, en passant and promotions) and captures set the
        // halfmove clock to 0; every other move adds one.
        if (reset_ply)
            x88[PLY_COUNT] = 0;
        else
            x88[PLY_COUNT]++;
    }
    
    /**
     * Called with the from square and the to square of a move: a king or rook leaving its start
     * square, or a capture on a rook start square, removes the castle rights that depend on it.
     */
    private static void removeCastleRights(int[] x88, int square0x88) {
        switch (square0x88) {
            // 4 and 116 are the king start squares; a corner square clears the right of its own
            // side, e.g. a1 clears white long (slot 10).
            case 4 : //e1
                x88[CASTLE] = x88[CASTLE + 1] = 0;
                break;
            case 116 : //e8
                x88[CASTLE + 2] = x88[CASTLE + 3] = 0;
                break;
            case 0 : //a1
                x88[CASTLE + 1] = 0;
                break;
            case 7 : //h1
                x88[CASTLE] = 0;
                break;
            case 112 : //a8
                x88[CASTLE + 3] = 0;
                break;
            case 119 : //h8
                x88[CASTLE + 2] = 0;
                break;
        }
    }
    
    /**
     * Maps the kind field to 0 for short castling, 1 for long and -1 for any other move.
     */
    static int getCastleType(int move) {
        int castleType;
        switch (move & 0x1f0000) {
            case MOVE_FLAG_SHORT_CASTLE :
                castleType = 0;
                break;
            case MOVE_FLAG_LONG_CASTLE :
                castleType = 1;
                break;
            default :
                castleType = -1;
        }
        return castleType;
    }
    
    static int getPieceType(int move) {
        // Reads bits 21-23. King moves, castling included, carry 0 here.
        return (move & 0x00e00000) >>> 21;
    }
    
    static int getFromSquare(int move) {
        int fromSquare0x88 = move & 0xff;
        // Converts the 0x88 from square in bits 0-7 back to 0..63; getToSquare does the same for
        // bits 8-15.
        return (fromSquare0x88 & 7) + ((fromSquare0x88 >> 4) << 3);
    }
    
    static int getToSquare(int move) {
        int toSquare0x88 = (move & 0xff00) >>> 8;
        return (toSquare0x88 & 7) + ((toSquare0x88 >> 4) << 3);
    }
    
    /**
     * One bit covers plain captures, en passant (0x50000) and capturing promotions
     * (0xc0000-0xf0000).
     */
    static boolean isCapture(int move) {
        //MOVE_FLAG_ENPASSANT contains the capture bit too
        return (move & MOVE_FLAG_CAPTURE) == MOVE_FLAG_CAPTURE;
    }
    
    static boolean isEnpassant(int move) {
        return (move & 0x1f0000) == MOVE_FLAG_ENPASSANT;
    }
    
    static boolean isPromotionUndefined(int move) {
        // Only the generator's two unfinished promotion flags carry bit 0x100000.
        return (move & 0x00100000) == 0x00100000;
    }
    
    /**
     * Example: an undefined capture promotion 0x1c0000 set to queen becomes (0x1c0000 & ~0x130000)
     * | 0x30000 = 0xc0000 | 0x30000 = 0xf0000, the queen capture promotion. The promotion and
     * capture bits are carried over, not added, so the move must already be a promotion.
     */
    static int setPromotionPieceType(int move, int pieceType) {
        //keep the promotion and capture bits, clear the undefined bit and set the piece
        switch (pieceType) {
            case 1 : return (move & ~(0x130000)) | 0x30000; //queen
            case 2 : return (move & ~(0x130000)) | 0x20000; //rook
            case 3 : return (move & ~(0x130000)) | 0x10000; //bishop
            case 4 : return move & ~(0x130000); //knight
            default : throw new IllegalArgumentException();
        }
    }
    
    static boolean isPromotionMove(int move) {
        // Bit 0x80000 is set in every defined and undefined promotion and in no other kind.
        return (move & 0x00080000) != 0;
    }
    
    /**
     * Returns the chosen piece type, or -1 for moves that are not promotions and for promotions
     * still undefined.
     */
    static int getPromotionPieceType(int move) {
        int promotionPieceType;
        switch (move & 0x1f0000) {
            case MOVE_FLAG_KNIGHT_PROMOTION :
            case MOVE_FLAG_KNIGHT_CAPTURE_PROMOTION :
                promotionPieceType = 4;
                break;
            case MOVE_FLAG_BISHOP_PROMOTION :
            case MOVE_FLAG_BISHOP_CAPTURE_PROMOTION :
                promotionPieceType = 3;
                break;
            case MOVE_FLAG_ROOK_PROMOTION :
            case MOVE_FLAG_ROOK_CAPTURE_PROMOTION :
                promotionPieceType = 2;
                break;
            case MOVE_FLAG_QUEEN_PROMOTION :
            case MOVE_FLAG_QUEEN_CAPTURE_PROMOTION :
                promotionPieceType = 1;
                break;
            default :
                promotionPieceType = -1;
        }
        return promotionPieceType;
    }
    
    /**
     * Adds the position status a move leads to, and works on a copy so x88 is left unchanged. The
     * move must have a defined promotion, since executeMove throws on undefined ones.
     */
    static int completeMove(int[] x88, int move) {
        if (isCompleted(move)) { //the move has already been completed
            return move;
        }
        
        int[] new_x88 = clone(x88);
        executeMove(new_x88, move);
        // After executeMove the opponent is to move, so isCheck tests the opponent's king. Then
        // one legal reply decides check versus checkmate; no reply and no check means stalemate.
        if (isCheck(new_x88)) {
            //if there is a legal move in the new position
            if (existsMove(new_x88)) {
                return move | MOVE_FLAG_CHECK_POS;
            }
            return move | MOVE_FLAG_CHECKMATE_POS;
        }
        
        if (!existsMove(new_x88)) {
            return move | MOVE_FLAG_STALEMATE_POS;
        }
        return move | MOVE_FLAG_NORMAL_POS;
    }
    
    static boolean isCompleted(int move) {
        // True for all four status values, since each of them contains bit 0x8000000.
        return (move & MOVE_FLAG_NORMAL_POS) == MOVE_FLAG_NORMAL_POS;
    }
    
    static boolean isCheck(int move) {
        // Distinct from isCheck(int[]) by parameter type. It matches only the check status:
        // checkmate 0xa000000 lacks bit 0x1000000, so a mating move gives false here and true in
        // isCheckmate.
        return (move & MOVE_FLAG_CHECK_POS) == MOVE_FLAG_CHECK_POS;
    }
    
    static boolean isCheckmate(int move) {
        return (move & MOVE_FLAG_CHECKMATE_POS) == MOVE_FLAG_CHECKMATE_POS;
    }
    
    static boolean isStalemate(int move) {
        return (move & MOVE_FLAG_STALEMATE_POS) == MOVE_FLAG_STALEMATE_POS;
    }
    
    /**
     * Geometric test used only to fill ATTACKS_DETECTION; it ignores blocking pieces. The king
     * qualifies by distance 1, and the other pieces by whether Chess.isPieceDirection accepts the
     * direction of the square pair.
     */
    private static boolean isLegalPieceMove(int pieceType, int fromSquare, int toSquare) {
        boolean result;
        switch (pieceType) {
            case 0 : //king
                result = Chess.getDistance(fromSquare, toSquare) == 1;
                break;
            case 1 : //queen
            case 2 : //rook
            case 3 : //bishop
            case 4 : //knight
                int direction = Chess.getDirection(fromSquare, toSquare);
                result = Chess.isPieceDirection(pieceType, direction);
                break;
            default :
                throw new IllegalArgumentException();
        }
        return result;
    }
    
    /**
     * The table builder calls this only with isCapture true, so only the diagonal cases can set a
     * bit. Directions 0 (+16) and 4 (-16) are the white and black pushes, 1 and 7 the white
     * captures (+17, +15) and 3 and 5 the black ones, matching DIRECTION_DELTA.
     */
    private static boolean isLegalPawnMove(int fromSquare, int toSquare, int color, boolean isCapture) {
        int distance = Chess.getDistance(fromSquare, toSquare);
        boolean result;
        switch (Chess.getDirection(fromSquare, toSquare)) {
            case 0 :
                //color must be WHITE
                result = color == 0 && !isCapture && (distance == 1 || 
                        distance == 2 && Chess.getRow(fromSquare, color) == 2);
                break;
            case 4 :
                //color must be BLACK
                result = color == 1 && !isCapture && (distance == 1 || 
                        distance == 2 && Chess.getRow(fromSquare, color) == 2);
                break;
            case 1 :
            case 7 :
                //color must be WHITE
                result = color == 0 && isCapture && 
                        distance == 1;
                break;
            case 3 :
            case 5 :
                //color must be BLACK
                result = color == 1 && isCapture && 
                        distance == 1;
                break;
            // -1 and the remaining directions, including the knight jumps 8-15, are never pawn
            // moves; any other value throws.
            case -1 :
            case 2 :
            case 6 :
            case 8 :
            case 9 :
            case 10 :
            case 11 :
            case 12 :
            case 13 :
            case 14 :
            case 15 :
                result = false;
                break;
            default :
                throw new IllegalArgumentException();
        }
        return result;
    }
    
    //allOccupiedSquaresControl == true => all squares in between must be empty
    //allOccupiedSquaresControl == false => only pieces of the 'color' color block the attack
    private static boolean isUnderAttack(int[] x88, int fromSquare0x88, int toSquare0x88, int color, 
            boolean allOccupiedSquaresControl) {
        // Tests whether the piece on fromSquare0x88 attacks toSquare0x88, where color is the
        // attacker's side.
        int piece = x88[fromSquare0x88];
        // This also covers an empty from square, since -1 >>> 3 is a large positive number, never
        // 0 or 1. The same test drops enemy list entries whose square a tested move has just taken
        // over.
        if (piece >>> 3 != color) {
            //impossible move: there is not a piece of the 'color' color
            return false;
        }
        
        // One lookup tells whether the square pair lies on any piece's pattern; a zero entry
        // rejects it before the piece type is read.
        int attack_detection = ATTACKS_DETECTION[toSquare0x88 - fromSquare0x88 + 128];
        if (attack_detection == 0) {
            return false;
        }
        
        int pieceType = piece & 7;
        boolean result;
        switch (pieceType) {
            case 0 : //king
                result = (attack_detection & (1 << pieceType)) != 0;
                break;
            case 1 : //queen
            case 2 : //rook
            case 3 : //bishop
                result = (attack_detection & (1 << pieceType)) != 0;
                if (result) {
                    // Bits 8 and up give the direction. Stepping its delta from the attacker
                    // reaches toSquare0x88 exactly, because the table put the vector on this line.
                    // Only the squares strictly between are inspected, so the target itself may be
                    // occupied.
                    int direction = attack_detection >>> 8;
                    int delta = DIRECTION_DELTA[direction];
                    int sq = fromSquare0x88 + delta;
                    while (sq != toSquare0x88) {
                        int p = x88[sq];
                        if (allOccupiedSquaresControl) {
                            if (p != -1) { //occupied cell == not detected attack
                                result = false;
                                break;
                            }
                        }
                        else {
                            //empty cell is legal - an occupied cell by opposite piece is legal - an occupied cell by same color piece isn't legal
                            if (p != -1 && p >>> 3 == color) {
                                result = false;
                                break;
                            }
                        }
                        sq += delta;
                    }
                }
                break;
            case 4 : //knight
                result = (attack_detection & (1 << pieceType)) != 0;
                break;
            case 5 : //pawn
                // 32 << color selects bit 5 for a white pawn and bit 6 for a black one, the
                // forward diagonal steps of that color.
                result = (attack_detection & (32 << color)) != 0;
                break;
            default : throw new IllegalStateException();
        }
        return result;
    }
    
    //allOccupiedSquaresControl = true
    private static boolean isUnderAttack(int[] x88, int toSquare0x88, int color) {
        // Scans every listed piece of color, king included, with full blocking, and stops at the
        // first attacker. Because the loop ends at the last-entry pointer, pieces removed from the
        // list are skipped.
        int start_idx = PIECE_INDEXES[color];
        int end_idx = x88[PIECE_LAST_INDEXES[color]];
        for (int idx = start_idx; idx <= end_idx; idx++) {
            if (isUnderAttack(x88, x88[idx], toSquare0x88, color, true))
                return true;
        }
        return false;
    }
    
    //allOccupiedSquaresControl = true
    private static boolean isUnderAttack(int[] x88, int[] fromSquares, int length, int toSquare0x88, int color) {
        // Same test over a given subset of squares, the pre-pass list from getMoves, so pins and
        // checks are caught without scanning the whole enemy list.
        for (int i = 0; i < length; i++) {
            if (isUnderAttack(x88, fromSquares[i], toSquare0x88, color, true))
                return true;
        }
        return false;
    }
    
    static boolean isCheck(int[] x88) {
        int activeColor = x88[COLOR];
        int oppositeColor = activeColor ^ 1;
        
        //king of the side to move
        int start_idx = PIECE_INDEXES[activeColor];
        // The king slot gives the king's square directly, which is why the list always keeps the
        // king first.
        int kingSquare0x88 = x88[start_idx];
        
        return isUnderAttack(x88, kingSquare0x88, oppositeColor);
    }
}
