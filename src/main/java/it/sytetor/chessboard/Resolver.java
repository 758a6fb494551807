/*
 * Turns board squares, UCI text, algebraic notation or a target position into Move objects for a
 * CompletePosition, using X88 on the position's x88 board to generate and check moves. Most public
 * methods validate their arguments and then hand off to the private getMove or getMoves. Those
 * wrap the raw int moves from X88 and, if asked, build notation through completeNotation. Parsing
 * uses one parser per thread, kept in ThreadLocals. getMoveFromTargetPosition works backwards by
 * comparing two boards, then confirms its guess by running the move on a copy.
 */
package it.sytetor.chessboard;

/**
 * Gestore delle mosse.
 */
public final class Resolver {

    /**
     * Each thread lazily gets its own NotationParser, because getMoveFromNotation first sets the
     * notation and then reads several results from the same instance; sharing one parser across
     * threads would let calls overwrite each other between those steps.
     */
    private static final ThreadLocal<NotationParser> notationParserThreadLocal = new ThreadLocal<NotationParser>() {
        @Override
        protected synchronized NotationParser initialValue() {
            return new NotationParser();
        }
    };

    /**
     * Same per-thread scheme for ShortNotationParser, whose setShortNotation rewrites every field
     * the getters later return.
     */
    private static final ThreadLocal<ShortNotationParser> shortNotationParserThreadLocal = new ThreadLocal<ShortNotationParser>() {
        @Override
        protected synchronized ShortNotationParser initialValue() {
            return new ShortNotationParser();
        }
    };

    // Case di partenza e arrivo del re negli arrocchi, per colore e tipo di arrocco
    private static final int[][][] KING_CASTLE_SQUARES = new int[][][]{
        {{4, 6}, {4, 2}},
        {{60, 62}, {60, 58}}
    };

    /**
     * Private constructor: only static methods are offered.
     */
    private Resolver() {
    }

    /**
     * Risolve una mossa.
     * @param completePosition Una posizione completa.
     * @param fromSquare Una casa della scacchiera (0 .. 63).
     * @param toSquare Una casa della scacchiera (0 .. 63)
     * @param autoPromotion Se la mossa è una trasformazione pedone indefinita, la completa con il pezzo di tipo 1, altrimenti la lascia indefinita.
     * @return La prima mossa trovata, null se non ha trovato mosse.
     */
    public static Move getMove(CompletePosition completePosition, int fromSquare, int toSquare, boolean autoPromotion) {
        // Delegates with notation building on, so the returned move carries its notation and, when
        // its promotion is defined, a check or mate suffix.
        return getMove(completePosition, fromSquare, toSquare, autoPromotion, true);
    }

    /**
     * Risolve una mossa.
     * Versione senza notazione, che fornisce una mossa con migliori prestazioni.
     * @param completePosition Una posizione completa.
     * @param fromSquare Una casa della scacchiera (0 .. 63).
     * @param toSquare Una casa della scacchiera (0 .. 63)
     * @param autoPromotion Se la mossa è una trasformazione pedone indefinita, la completa con il pezzo di tipo 1, altrimenti la lascia indefinita.
     * @return La prima mossa trovata, null se non ha trovato mosse.
     */
    public static Move getMoveWithoutNotation(CompletePosition completePosition, int fromSquare, int toSquare, boolean autoPromotion) {
        return getMove(completePosition, fromSquare, toSquare, autoPromotion, false);
    }

    /**
     * Shared body of both single-move lookups. Arguments are validated before x88 is touched, so a
     * bad square or an invalid position raises IllegalArgumentException instead of reaching X88.
     * Only the first candidate X88 returns is used; any further entries are ignored.
     */
    private static Move getMove(CompletePosition completePosition, int fromSquare, int toSquare, boolean autoPromotion, boolean withNotation) {
        if(completePosition == null) {
            throw new NullPointerException();
        }
        if(!Chess.isSquare(fromSquare)) {
            throw new IllegalArgumentException();
        }
        if(!Chess.isSquare(toSquare)) {
            throw new IllegalArgumentException();
        }
        if(!completePosition.isValid()) {
            throw new IllegalArgumentException();
        }
        int[] moves = X88.getMoves(completePosition.x88, fromSquare, toSquare);
        // X88 returns an array whose slot 300 holds the number of moves stored from index 0; every
        // X88 result in this class is read with this convention.
        int length = moves[300];
        if(length==0) {
            return null;
        }
        Move move = new Move(moves[0]);
        // Piece type 1 is filled in only on request; otherwise the promotion stays undefined,
        // completeNotation writes '?' and adds no check or mate suffix.
        if(move.isPromotionUndefined() && autoPromotion) {
            move.setPromotionPieceType(1);
        }
        if(withNotation) {
            completeNotation(completePosition, move);
        }
        return move;
    }

    /**
     * Genera un array di mosse legali.
     * Versione senza notazione, che fornisce un array con migliori prestazioni.
     * @param completePosition Una posizione completa.
     * @return Un array di mosse legali, vuoto se non ci sono mosse.
     */
    public static Move[] getMovesWithoutNotation(CompletePosition completePosition) {
        if(completePosition == null) {
            throw new NullPointerException();
        }
        if(!completePosition.isValid()) {
            throw new IllegalArgumentException();
        }
        // Passes -1 instead of a square, the value the square-less overloads use; the overloads
        // that take a square check it with Chess.isSquare first.
        return getMoves(completePosition, -1, false);
    }

    /**
     * Genera un array di mosse legali.
     * @param completePosition Una posizione completa.
     * @return Un array di mosse legali, vuoto se non ci sono mosse.
     */
    public static Move[] getMoves(CompletePosition completePosition) {
        if(completePosition == null) {
            throw new NullPointerException();
        }
        if(!completePosition.isValid()) {
            throw new IllegalArgumentException();
        }
        return getMoves(completePosition, -1, true);
    }

    /**
     * Genera un array di mosse legali.
     * @param completePosition Una posizione completa.
     * @param fromSquare La partenza delle mosse.
     * @return Un array di mosse legali, vuoto se non ci sono mosse.
     */
    public static Move[] getMoves(CompletePosition completePosition, int fromSquare) {
        if(completePosition == null) {
            throw new NullPointerException();
        }
        if(!Chess.isSquare(fromSquare)) {
            throw new IllegalArgumentException();
        }
        if(!completePosition.isValid()) {
            throw new IllegalArgumentException();
        }
        return getMoves(completePosition, fromSquare, true);
    }

    /**
     * Genera un array di mosse legali.
     * Versione senza notazione, che fornisce un array con migliori prestazioni.
     * @param completePosition Una posizione completa.
     * @param fromSquare La partenza delle mosse.
     * @return Un array di mosse legali, vuoto se non ci sono mosse.
     */
    public static Move[] getMovesWithoutNotation(CompletePosition completePosition, int fromSquare) {
        if(completePosition == null) {
            throw new NullPointerException();
        }
        if(!Chess.isSquare(fromSquare)) {
            throw new IllegalArgumentException();
        }
        if(!completePosition.isValid()) {
            throw new IllegalArgumentException();
        }
        return getMoves(completePosition, fromSquare, false);
    }

    /**
     * Wraps the first moves[300] raw moves as Move objects in X88's order; with zero moves the
     * result is an empty array, never null. Requesting notation adds one X88 query per move plus a
     * completeMove call for each defined move.
     */
    private static Move[] getMoves(CompletePosition completePosition, int fromSquare, boolean withNotation) {
        int[] moves = X88.getMoves(completePosition.x88, fromSquare);
        int length = moves[300];
        Move[] moves2 = new Move[length];
        for (int i = 0; i<length; i++) {
            moves2[i] = new Move(moves[i]);
            if(withNotation) {
                completeNotation(completePosition, moves2[i]);
            }
        }
        return moves2;
    }

    /**
     * Builds algebraic notation and stores it on the move. A non-castling move gets the piece
     * letter (none for piece type 5), any file or rank needed to disambiguate, 'x' on captures,
     * the target square and an '=' promotion suffix; castle types 0 and 1 become O-O and O-O-O,
     * and any other type is rejected.
     */
    private static void completeNotation(CompletePosition completePosition, Move move) {
        StringBuilder notation = new StringBuilder();
        switch (move.getCastleType()) {
            case -1:
                int pieceType = move.getPieceType();
                int fromSquare = move.getFromSquare();
                int toSquare = move.getToSquare();
                if(pieceType!=5) {
                    notation.append(Chess.getPieceChar(pieceType));
                    char letterSpec = '*';
                    char numberSpec = '*';
                    // Lists moves of this piece type that land on toSquare; a count above one
                    // means another piece of the same type could also reach it, so the starting
                    // square must be disambiguated.
                    int[] moves = X88.getMovesOfPieceType(completePosition.x88, pieceType, toSquare, false);
                    int length = moves[300];
                    if(length>1) {
                        // Se ci sono delle ambiguità, devo usare delle specifiche
                        char fromLetter = Chess.getSquareLetter(fromSquare);
                        char fromNumber = Chess.getSquareNumber(fromSquare);
                        // A rival on another file sets the file letter; a rival on the same file
                        // but another rank sets the rank. Pieces sharing a rank therefore get only
                        // the letter, and pieces sharing a file only the number. The entry for the
                        // move itself matches on both and adds nothing.
                        for (int i = 0; i<length; i++) {
                            int legalMoveFromSquare = X88.getFromSquare(moves[i]);
                            if(fromLetter!=Chess.getSquareLetter(legalMoveFromSquare)) {
                                letterSpec = fromLetter;
                            } else if(fromNumber!=Chess.getSquareNumber(legalMoveFromSquare)) {
                                numberSpec = fromNumber;
                            }
                        }
                    }
                    if(letterSpec!='*') {
                        notation.append(letterSpec);
                    }
                    if(numberSpec!='*') {
                        notation.append(numberSpec);
                    }
                }
                // Cattura
                if(move.isCapture()) {
                    // Piece type 5 has no letter, so its captures are prefixed with the lowercase
                    // file of the starting square instead.
                    if(pieceType==5) {
                        notation.append(Character.toLowerCase(Chess.getSquareLetter(fromSquare)));
                    }
                    notation.append('x');
                }
                // The target square is always lowercased; a promotion whose piece is still
                // undefined ends in '=?'.
                notation.append(Character.toLowerCase(Chess.getSquareLetter(toSquare)));
                notation.append(Character.toLowerCase(Chess.getSquareNumber(toSquare)));
                if(move.isPromotionMove()) {
                    notation.append('=');
                    int promotionPieceType = move.getPromotionPieceType();
                    if(promotionPieceType!=-1) {
                        notation.append(Chess.getPieceChar(promotionPieceType));
                    } else {
                        notation.append('?');
                    }
                }
                break;
            case 0:
                notation.append("O-O");
                break;
            case 1:
                notation.append("O-O-O");
                break;
            default:
                throw new IllegalArgumentException();
        }
        // Scacco e matto solo per mosse definite
        if(!move.isPromotionUndefined()) {
            // The move's x88_move is replaced by X88.completeMove's result before isCheck and
            // isCheckmate read it, so the Move object is changed in place, not only its notation.
            move.x88_move = X88.completeMove(completePosition.x88, move.x88_move);
            if(X88.isCheck(move.x88_move)) {
                notation.append('+');
            } else if(X88.isCheckmate(move.x88_move)) {
                notation.append('#');
            }
        }
        move.setNotation(notation.toString());
    }

    /**
     * Ritorna la mossa avente la notazione corta specificata.
     * La mossa ritornata avrà la notazione completa.
     *
     * @param completePosition Una posizione completa.
     * @param shortNotation La notazione corta della mossa, in formato UCI (Universal Chess Interface).
     * @return La mossa avente la notazione corta specificata.
     * @throws IllegalNotationException Se la notazione non è legale.
     * @throws PromotionUndefinedException Se è una mossa di trasformazione pedone indefinita ed è mancante il pezzo di trasformazione.
     */
    public static Move getMoveFromShortNotation(CompletePosition completePosition, String shortNotation) throws IllegalNotationException, PromotionUndefinedException {
        if(completePosition == null) {
            throw new NullPointerException();
        }
        if(shortNotation == null) {
            throw new NullPointerException();
        }
        // The thread's parser is reused; setShortNotation clears its legality before parsing, so a
        // previous result cannot leak into this call.
        ShortNotationParser shortNotationParser = shortNotationParserThreadLocal.get();
        shortNotationParser.setShortNotation(shortNotation);
        // Mi assicuro che la formalizzazione sia riconosciuta
        if(shortNotationParser.isLegal()) {
            // autoPromotion is false so that an undefined promotion can be completed from the
            // parsed suffix, or rejected when there is none. getMove also rejects an invalid
            // position, and the move it returns already has notation.
            Move move = getMove(completePosition, shortNotationParser.getFromSquare(), shortNotationParser.getToSquare(), false);
            // Nessuna mossa legale corrispondente
            if(move==null) {
                throw new IllegalNotationException(shortNotation);
            }
            int promotePieceType = shortNotationParser.getPromotePieceType();
            // Sospetta mossa di trasformazione pedone
            if(move.isPromotionUndefined()) {
                // Non è stato specificato il pezzo promosso
                if(promotePieceType==-1) {
                    throw new PromotionUndefinedException();
                }
                // completePromotionMove rebuilds the notation, since the move already has one, so
                // the '=?' suffix is replaced and check or mate is added.
                completePromotionMove(completePosition, move, promotePieceType);
            } else {
                // Pezzo promosso indicato per una mossa che non è una trasformazione
                if(promotePieceType!=-1) {
                    // For example, a UCI text with a promotion suffix is rejected when the
                    // matching legal move is not an undefined promotion, even though its squares
                    // match.
                    throw new IllegalNotationException(shortNotation);
                }
            }
            return move;
        } else {
            throw new IllegalNotationException(shortNotation);
        }
    }

    /**
     * Ritorna la mossa avente la notazione specificata.
     * La notazione della mossa ritornata corrisponderà alla notazione specificata.
     * @param position Una posizione completa.
     * @param notation La notazione della mossa.
     * @return La mossa avente la notazione specificata.
     * @throws IllegalNotationException Se la notazione non è legale.
     */
    public static Move getMoveFromNotation(CompletePosition position, String notation) throws IllegalNotationException {
        // Strict by default, so the parsed capture, check and promotion markers must agree with
        // the position.
        return getMoveFromNotation(position, notation, true);
    }

    /**
     * Ritorna la mossa avente la notazione specificata.
     * @param completePosition Una posizione completa.
     * @param notation La notazione della mossa.
     * @param strict La notazione della mossa ritornata corrisponde a quella specificata.
     * @return La mossa avente la notazione specificata.
     * @throws IllegalNotationException Se la notazione non è legale.
     */
    public static Move getMoveFromNotation(CompletePosition completePosition, String notation, boolean strict) throws IllegalNotationException {
        if(completePosition == null) {
            throw new NullPointerException();
        }
        if(notation == null) {
            throw new NullPointerException();
        }
        if(!completePosition.isValid()) {
            throw new IllegalArgumentException();
        }
        NotationParser notationParser = notationParserThreadLocal.get();
        notationParser.setNotation(notation);
        // Mi assicuro che la formalizzazione sia riconosciuta
        if(notationParser.isLegal()) {
            Move move = null;
            // Castle type -1 marks an ordinary move; 0 and 1 select an entry of
            // KING_CASTLE_SQUARES.
            switch (notationParser.getCastleType()) {
                case -1:
                    int pieceType = notationParser.getPieceType();
                    int toSquare = notationParser.getToSquare();
                    int promotionPieceType = notationParser.getPromotePieceType();
                    // Candidates are moves of the parsed piece type that land on the parsed target
                    // square. A single candidate is taken directly; with several, the parsed file
                    // and rank hints filter them, and '*' means no hint was given.
                    int[] moves = X88.getMovesOfPieceType(completePosition.x88, pieceType, toSquare, true);
                    int length = moves[300];
                    if(length==1) {
                        move = new Move(moves[0]);
                        if(move.isPromotionUndefined()) {
                            // Il pezzo promosso deve essere indicato nella notazione
                            if(!Chess.isPromotionPieceType(promotionPieceType)) {
                                throw new IllegalNotationException(notation, completePosition.getFen());
                            }
                            move.setPromotionPieceType(promotionPieceType);
                        }
                    } else if(length>1) {
                        char letterSpec = notationParser.getLetterSpec();
                        char numberSpec = notationParser.getNumberSpec();
                        // Cerco la mossa utilizzando le specifiche
                        for (int i = 0; i<length; i++) {
                            Move move2 = new Move(moves[i]);
                            int fromSquare = X88.getFromSquare(move2.x88_move);
                            if((letterSpec!='*' && Chess.getSquareLetter(fromSquare)!=letterSpec)
                                    || (numberSpec!='*' && Chess.getSquareNumber(fromSquare)!=numberSpec)) {
                                continue;
                            }
                            move = move2;
                            break;
                        }
                        if(move!=null) {
                            if(move.isPromotionUndefined()) {
                                if(!Chess.isPromotionPieceType(promotionPieceType)) {
                                    throw new IllegalNotationException(notation, completePosition.getFen());
                                }
                                move.setPromotionPieceType(promotionPieceType);
                            }
                        }
                    }
                    break;
                case 0:
                case 1:
                    // The king's start and target squares come from the active color and castle
                    // type, and X88 then confirms the castle is legal; for example, castle type 0
                    // for color 0 looks up the move from 4 to 6.
                    int[] squares = KING_CASTLE_SQUARES[completePosition.getActiveColor()][notationParser.getCastleType()];
                    int[] moves2 = X88.getMoves(completePosition.x88, squares[0], squares[1]);
                    int length2 = moves2[300];
                    if(length2>0) {
                        move = new Move(moves2[0]);
                    }
                    break;
                default:
                    throw new IllegalStateException();
            }
            // Covers no candidate, no candidate matching the hints, and an illegal castle alike.
            if(move==null) {
                throw new IllegalNotationException(notation, completePosition.getFen());
            }
            // completeNotation runs first because it updates the move through X88.completeMove;
            // the capture, check type and promotion piece are then compared with what was parsed.
            // The notation text itself is not compared.
            if(strict) {
                completeNotation(completePosition, move);
                if(notationParser.isCapture()!=move.isCapture()) {
                    throw new IllegalNotationException(notation, completePosition.getFen());
                }
                if(notationParser.getCheckType()!=move.getCheckType()) {
                    throw new IllegalNotationException(notation, completePosition.getFen());
                }
                if(notationParser.getPromotePieceType()!=move.getPromotionPieceType()) {
                    throw new IllegalNotationException(notation, completePosition.getFen());
                }

            }
            return move;
        } else {
            // Text the parser does not accept is reported without the FEN, unlike a legal-looking
            // notation that fails to resolve.
            throw new IllegalNotationException(notation);
        }
   }

    /**
     * Ritorna la mossa che porta alla posizione specificata.
     *
     * @param completePosition Una posizione completa.
     * @param targetPosition Una posizione obiettivo da raggiungere.
     * @return La mossa che porta alla posizione specificata, null se non esiste.
     */
    public static Move getMoveFromTargetPosition(CompletePosition completePosition, Position targetPosition) {
        if(completePosition == null) {
            throw new NullPointerException();
        }
        if(targetPosition == null) {
            throw new NullPointerException();
        }
        if(!completePosition.isValid()) {
            throw new IllegalArgumentException();
        }
        // Compares the two boards square by square. Squares the side to move leaves go to the from
        // slots, and squares where one of its pieces appears go to the to slots. One opponent
        // piece that vanishes is taken as captured en passant. Two slots of each kind allow for
        // the king and rook of a castle; anything beyond that returns null.
        int color = completePosition.getActiveColor();
        int fromSquare1 = -1;
        int fromSquare2 = -1;
        int toSquare1 = -1;
        int toSquare2 = -1;
        int enpassantSquare = -1;
        for (int square = 0; square<64; square++) {
            Piece chessPiece1 = completePosition.getPiece(square);
            Piece chessPiece2 = targetPosition.getPiece(square);
            if(chessPiece1==null) {
                // Mi aspetto un nuovo pezzo, potrebbe essere la mossa che mi manca
                if(chessPiece2!=null) {
                    if(chessPiece2.getColor()!=color) {
                        // Stranamente appare un pezzo dell'avversario
                        return null;
                    } else {
                        // Squares are scanned in increasing order, so slot 1 always holds the
                        // lower square; the castling test below accepts the king squares in either
                        // slot.
                        if(toSquare1==-1) {
                            toSquare1 = square;
                        } else if(toSquare2==-1) {
                            // Ammissibili solo castles
                            toSquare2 = square;
                        } else {
                            // Impossibile procedere
                            return null;
                        }
                    }
                }
           } else {
                // Non è in corrispondenza del pezzo della posizione obiettivo
                if(chessPiece1.getColor()==color) {
                    // A changed square that began with a piece of the side to move must end empty;
                    // any other piece there rejects the target.
                    if(!chessPiece1.equals(chessPiece2)) {
                        if(chessPiece2!=null) {
                            // Stranamente appare un pezzo del mio colore
                            return null;
                        } else {
                            if(fromSquare1==-1) {
                                // Non si sa prima quale pezzo potrebbe muoversi
                                fromSquare1 = square;
                            } else if(fromSquare2==-1) {
                                // Ammissibili solo castles
                                fromSquare2 = square;
                            } else {
                                // Impossibile procedere
                                return null;
                            }
                        }
                    }
                } else {
                    // Opponent squares: one left empty is the single allowed en passant victim,
                    // one taken by a piece of the side to move is a capture destination, and one
                    // holding a different opponent piece passes here but fails the final board
                    // comparison.
                    if(!chessPiece1.equals(chessPiece2)) {
                        if(chessPiece2==null) {
                            if(enpassantSquare==-1) {
                                // Sicuramente catturato en passant
                                enpassantSquare = square;
                            } else {
                                // Impossibile procedere
                                return null;
                            }
                        } else {
                            if(chessPiece2.getColor()==color) {
                                // Non si sa prima se la cattura sarà inserita nel primo slot
                                if(toSquare1==-1) {
                                    toSquare1 = square;
                                } else if(toSquare2==-1) {
                                    // Ammissibili solo castles
                                    toSquare2 = square;
                                } else {
                                    // Impossibile procedere
                                    return null;
                                }
                            }
                        }
                    }
                }
            }
        }

        if(fromSquare1==-1 || toSquare1==-1) {
            // Non valorizzati primi due slot, impossibile procedere
            return null;
        }
        int from = -1;
        int to = -1;
        // Two sources and two destinations must include a castle's king squares; both colors and
        // both castle types are tried. For example, a king leaving 4 for 6 sets from 4 and to 6,
        // and the rook squares are left to X88 and the final check.
        if(fromSquare2!=-1 && toSquare2!=-1) {
            if(enpassantSquare!=-1) {
                // Non potrebbe verificarsi che ho tutti e 4 gli slot valorizzati compreso l'en passant
                return null;
            }
            // Con due partenze e due arrivi può trattarsi solo di un arrocco
            boolean found = false;
            for (int c = 0; c<=1; c++) {
                for (int castleType = 0; castleType<=1; castleType++) {
                    int[][] kingCastleSquares = Resolver.KING_CASTLE_SQUARES[c];
                    if( (fromSquare1==kingCastleSquares[castleType][0] || fromSquare2==kingCastleSquares[castleType][0])
                            && (toSquare1==kingCastleSquares[castleType][1] || toSquare2==kingCastleSquares[castleType][1])) {
                        found = true;
                        from = kingCastleSquares[castleType][0];
                        to = kingCastleSquares[castleType][1];
                        break;
                    }
                }
            }
            if(!found) {
                return null;
            }
        } else {
            // Impossibile settare solo uno dei due slot, nelle posizioni corrette sempre valorizzati
            if(fromSquare2!=-1 || toSquare2!=-1) {
                return null;
            }
            // Ho 2 slot per le mosse normali/en passant/catture e promozioni
            from = fromSquare1;
            to = toSquare1;
        }
        if(from==-1) {
            // Se è ancora non valorizzato
            return null;
        }
        // autoPromotion is off so the promotion piece can be read from the target square; if that
        // square holds a type that is not a promotion type, the result is null.
        Move move = getMove(completePosition, from, to, false);
        if(move!=null) {
            if(move.isPromotionUndefined()) {
                Piece chessPiece = targetPosition.getPiece(to);
                if(!Chess.isPromotionPieceType(chessPiece.getType())) {
                    return null;
                }
                completePromotionMove(completePosition, move, chessPiece.getType());
            }
            // Verifica che la mossa porti effettivamente alla posizione obiettivo
            CompletePosition pos = new CompletePosition(completePosition);
            // The candidate runs on a copy and the result is compared with the target, so the
            // caller's position is unchanged and differences the scan let through, such as a
            // swapped opponent piece, still give null.
            executeMove(pos, move);
            if(!Chess.equalsPositions(pos, targetPosition)) {
                return null;
            }

        }
        // Null when X88 found no move from `from` to `to`.
        return move;
    }

    /**
     * Trasforma una mossa di trasformazione pedone indefinita.
     * Inserisce il pezzo promosso.
     * @param completePosition Una posizione completa.
     * @param move Una mossa di trasformazione pedone indefinita.
     * @param promotionPieceType Un pezzo promosso.
     * @throws IllegalArgumentException Se il pezzo promosso non è valido.
     */
     public static void completePromotionMove(CompletePosition completePosition, Move move, int promotionPieceType) {
        if(completePosition == null) {
            throw new NullPointerException();
        }
        if(move == null) {
            throw new NullPointerException();
        }
         // Accepts any valid piece type except 5 and 0.
         if(!Chess.isPieceType(promotionPieceType) || promotionPieceType==5 || promotionPieceType==0) {
             throw new IllegalArgumentException();
         }
         move.setPromotionPieceType(promotionPieceType);
         // Notation is rebuilt only if the move already had one, so moves from the no-notation
         // methods stay without it.
         if(move.getNotation()!=null) {
             completeNotation(completePosition, move);
         }
    }

    /**
     * Applica meccanicamente una mossa.
     * @param completePosition Una posizione completa.
     * @param move Una mossa.
     * @throws IllegalArgumentException Se è una mossa di trasformazione pedone indefinita.
     */
    public static void executeMove(CompletePosition completePosition, Move move) {
        if(completePosition == null) {
            throw new NullPointerException();
        }
        if(move == null) {
            throw new NullPointerException();
        }
        // Undefined promotions are refused here, before the position is changed.
        if(move.isPromotionUndefined()) {
            throw new IllegalArgumentException();
        }
        completePosition.executeMove(move);
    }

}
