/*
 * Static helpers shared by every package: piece codes and letters (0 king, 1 queen, 2 rook,
 * 3 bishop, 4 knight, 5 pawn; colors 0 white, 1 black), squares 0..63 with a1 = 0 and h8 = 63 and
 * their names, the geometry X88 builds its attack table from, and text, equality and hashes of
 * whole positions. Hashes use Zobrist keys drawn from a fixed-seed Random, so they are the same in
 * every run of the JVM and opening-tree files stay readable.
 */
package it.sytetor.chessboard;

import java.util.Objects;
import java.util.Random;

/**
 * Funzioni di utilità sugli scacchi.
 */
public final class Chess {

    /**
     * Lettere dei pezzi, indicizzate per tipo.
     */
    private static final String PIECE_CHARS = "KQRBNP";

    /**
     * Righe e colonne di ciascuna delle 16 direzioni di X88: prima le otto linee N, NE, E, SE,
     * S, SW, W, NW, poi i salti del cavallo nell'ordine di KNIGHT_DELTA.
     */
    private static final int[] DIRECTION_RANKS = {1, 1, 0, -1, -1, -1, 0, 1, 2, 1, -1, -2, -2, -1, 1, 2};
    private static final int[] DIRECTION_FILES = {0, 1, 1, 1, 0, -1, -1, -1, 1, 2, 2, 1, -1, -2, -2, -1};

    /**
     * Chiavi di Zobrist: [colore * 6 + tipo][casa], lato al tratto, arrocchi e casa en passant.
     */
    private static final long[][] PIECE_KEYS = new long[12][64];
    private static final long BLACK_TO_MOVE_KEY;
    private static final long[] CASTLE_KEYS = new long[4];
    private static final long[] ENPASSANT_KEYS = new long[64];

    static {
        Random random = new Random(20260801L);
        for (long[] keys : PIECE_KEYS) {
            for (int square = 0; square < 64; square++) {
                keys[square] = random.nextLong();
            }
        }
        BLACK_TO_MOVE_KEY = random.nextLong();
        for (int i = 0; i < CASTLE_KEYS.length; i++) {
            CASTLE_KEYS[i] = random.nextLong();
        }
        for (int square = 0; square < 64; square++) {
            ENPASSANT_KEYS[square] = random.nextLong();
        }
    }

    private Chess() {
    }

    public static char getPieceChar(int type) {
        if (!isPieceType(type)) {
            throw new IllegalArgumentException();
        }
        return PIECE_CHARS.charAt(type);
    }

    /**
     * @param ch Una lettera maiuscola K, Q, R, B, N, P.
     * @throws IllegalArgumentException Per ogni altro carattere.
     */
    public static int getPieceType(char ch) {
        int type = PIECE_CHARS.indexOf(ch);
        if (type == -1) {
            throw new IllegalArgumentException();
        }
        return type;
    }

    public static boolean isPieceChar(char ch) {
        return PIECE_CHARS.indexOf(ch) != -1;
    }

    /**
     * La lettera FEN del pezzo: maiuscola per il bianco, minuscola per il nero.
     */
    public static String getPieceString(Piece piece) {
        String pieceString = String.valueOf(getPieceChar(piece.getType()));
        return piece.isWhite() ? pieceString : pieceString.toLowerCase();
    }

    public static boolean isPieceType(int type) {
        return type >= 0 && type <= 5;
    }

    public static boolean isPromotionPieceType(int type) {
        return type >= 1 && type <= 4;
    }

    public static boolean isColor(int color) {
        return color == 0 || color == 1;
    }

    public static int getEnemyColor(int color) {
        return color ^ 1;
    }

    public static boolean isSquare(int square) {
        return square >= 0 && square <= 63;
    }

    /**
     * @param square Il nome della casa, ad esempio "e4" (28).
     * @throws IllegalArgumentException Se non è una casa.
     */
    public static int getSquare(String square) {
        if (!isSquareString(square)) {
            throw new IllegalArgumentException();
        }
        return getSquare(square.charAt(0), square.charAt(1));
    }

    public static int getSquare(char letter, char number) {
        if (!isSquareLetter(letter) || !isSquareNumber(number)) {
            throw new IllegalArgumentException();
        }
        return (number - '1') * 8 + (letter - 'a');
    }

    public static boolean isSquareString(String square) {
        return square != null && square.length() == 2 && isSquareLetter(square.charAt(0)) && isSquareNumber(square.charAt(1));
    }

    public static String getSquareString(int square) {
        return String.valueOf(getSquareLetter(square)) + getSquareNumber(square);
    }

    /**
     * La colonna della casa, da 'a' a 'h'.
     */
    public static char getSquareLetter(int square) {
        if (!isSquare(square)) {
            throw new IllegalArgumentException();
        }
        return (char) ('a' + square % 8);
    }

    /**
     * La traversa della casa, da '1' a '8'.
     */
    public static char getSquareNumber(int square) {
        if (!isSquare(square)) {
            throw new IllegalArgumentException();
        }
        return (char) ('1' + square / 8);
    }

    public static boolean isSquareLetter(char letter) {
        return letter >= 'a' && letter <= 'h';
    }

    public static boolean isSquareNumber(char number) {
        return number >= '1' && number <= '8';
    }

    /**
     * La traversa della casa (1..8) vista dal colore: la traversa 2 è quella di partenza dei
     * pedoni di entrambi i colori, la 8 quella di promozione.
     */
    public static int getRow(int square, int color) {
        int row = square / 8 + 1;
        return color == 0 ? row : 9 - row;
    }

    /**
     * L'indice in DIRECTION_DELTA di X88 che porta da fromSquare a toSquare: 0..7 per le linee
     * a qualsiasi distanza, 8..15 per i salti del cavallo, -1 altrimenti.
     */
    public static int getDirection(int fromSquare, int toSquare) {
        int ranks = toSquare / 8 - fromSquare / 8;
        int files = toSquare % 8 - fromSquare % 8;
        int distance = getDistance(fromSquare, toSquare);
        if (distance == 0) {
            return -1;
        }
        for (int direction = 0; direction < DIRECTION_RANKS.length; direction++) {
            int steps = direction < 8 ? distance : 1;
            if (DIRECTION_RANKS[direction] * steps == ranks && DIRECTION_FILES[direction] * steps == files) {
                return direction;
            }
        }
        return -1;
    }

    /**
     * Distanza di re: la maggiore tra la differenza di colonna e quella di traversa.
     */
    public static int getDistance(int fromSquare, int toSquare) {
        return Math.max(Math.abs(toSquare / 8 - fromSquare / 8), Math.abs(toSquare % 8 - fromSquare % 8));
    }

    /**
     * Se il pezzo si muove lungo la direzione: donna 0..7, torre le pari, alfiere le dispari,
     * cavallo 8..15.
     */
    public static boolean isPieceDirection(int type, int direction) {
        return switch (type) {
            case 1 -> direction >= 0 && direction < 8;
            case 2 -> direction >= 0 && direction < 8 && direction % 2 == 0;
            case 3 -> direction >= 0 && direction < 8 && direction % 2 == 1;
            case 4 -> direction >= 8 && direction < 16;
            default -> false;
        };
    }

    /**
     * Il campo di posizionamento dei pezzi del FEN.
     */
    public static String getPositionFen(Position position) {
        StringBuilder fen = new StringBuilder();
        for (int row = 7; row >= 0; row--) {
            int empty = 0;
            for (int column = 0; column < 8; column++) {
                Piece piece = position.getPiece(row * 8 + column);
                if (piece == null) {
                    empty++;
                } else {
                    if (empty > 0) {
                        fen.append(empty);
                        empty = 0;
                    }
                    fen.append(getPieceString(piece));
                }
            }
            if (empty > 0) {
                fen.append(empty);
            }
            if (row > 0) {
                fen.append('/');
            }
        }
        return fen.toString();
    }

    public static boolean equalsPositions(Position position1, Position position2) {
        for (int square = 0; square < 64; square++) {
            if (!Objects.equals(position1.getPiece(square), position2.getPiece(square))) {
                return false;
            }
        }
        return true;
    }

    /**
     * La scacchiera in otto righe di testo, dalla traversa 8; '.' indica una casa vuota.
     */
    public static String getPositionString(Position position) {
        StringBuilder buf = new StringBuilder();
        for (int row = 7; row >= 0; row--) {
            for (int column = 0; column < 8; column++) {
                Piece piece = position.getPiece(row * 8 + column);
                buf.append(piece == null ? "." : getPieceString(piece));
            }
            buf.append('\n');
        }
        return buf.toString();
    }

    /**
     * Hash a 64 bit del solo posizionamento dei pezzi.
     */
    public static long hashPosition(Position position) {
        long hash = 0;
        for (int square = 0; square < 64; square++) {
            Piece piece = position.getPiece(square);
            if (piece != null) {
                hash ^= PIECE_KEYS[piece.getColor() * 6 + piece.getType()][square];
            }
        }
        return hash;
    }

    /**
     * Hash a 64 bit di posizionamento, lato al tratto, arrocchi e casa en passant; i contatori
     * delle mosse non ne fanno parte.
     */
    public static long hashCompletePosition(CompletePosition completePosition) {
        long hash = hashPosition(completePosition);
        if (completePosition.getActiveColor() == 1) {
            hash ^= BLACK_TO_MOVE_KEY;
        }
        boolean[][] isAvailableCastle = X88.isAvailableCastle(completePosition.x88);
        for (int color = 0; color <= 1; color++) {
            for (int castle = 0; castle <= 1; castle++) {
                if (isAvailableCastle[color][castle]) {
                    hash ^= CASTLE_KEYS[color * 2 + castle];
                }
            }
        }
        int enpassantSquare = X88.getEnpassantSquare(completePosition.x88);
        if (enpassantSquare != -1) {
            hash ^= ENPASSANT_KEYS[enpassantSquare];
        }
        return hash;
    }
}
