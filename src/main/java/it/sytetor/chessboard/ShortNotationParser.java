/*
 * Parses four- or five-character UCI move text into a start square, a target square and an
 * optional promotion piece type. Each setShortNotation call clears the legal flag and parses
 * again, so one instance can be reused, and the getters refuse to answer until a parse has
 * succeeded.
 */
package it.sytetor.chessboard;

/**
 * Parzializzatore di notazioni corte di mosse, in formato UCI (Universal Chess Interface).
 */
public final class ShortNotationParser {
    
    private String shortNotation;
    private boolean legal;
    private int fromSquare;
    private int toSquare;
    private int promotePieceType;

    public ShortNotationParser() {
        this(null);
    }

    public ShortNotationParser(String shortNotation) {
        setShortNotation(shortNotation);
    }

    public String getShortNotation() {
        return shortNotation;
    }

    /**
     * Analizza la notazione in formato UCI (Universal Chess Interface).
     * @param shortNotation La notazione corta da parzializzare.
     */
    public void setShortNotation(String shortNotation) {
        this.shortNotation = shortNotation;
        // Cleared first, so null, a wrong length or any later failure leaves the parser illegal;
        // fields may keep partial values, but the getters block them.
        legal = false;
        if(shortNotation==null) {
            return;
        }
        int notationLength = shortNotation.length();
        if(notationLength < 4 || notationLength > 5) {
            return;
        }
        // Any exception from Chess.getSquare, Chess.getPieceType or Chess.getRow makes the text
        // illegal.
        try {
            fromSquare = Chess.getSquare(shortNotation.substring(0, 2));
            toSquare = Chess.getSquare(shortNotation.substring(2, 4));
            // Reset so a four-character notation reports -1 rather than the previous promotion
            // piece.
            promotePieceType = -1;
            if(notationLength==5) {
                char promotionChar = shortNotation.charAt(4);
                // Only a non-uppercase character gets past here; it is uppercased before the
                // lookup, so types 5 and 0 are still rejected afterwards.
                if(Character.isUpperCase(promotionChar)) {
                    // Il pezzo promosso deve essere in minuscolo
                    return;
                }
                promotePieceType = Chess.getPieceType(Character.toUpperCase(promotionChar));
                if(promotePieceType==5 || promotePieceType==0) {
                    return;
                }
                // A promotion suffix is accepted only when the rows from Chess.getRow go from 7 to
                // 8 or from 2 to 1; which piece stands on the start square is not checked here.
                int fromRow = Chess.getRow(fromSquare, 0);
                int toRow = Chess.getRow(toSquare, 0);
                boolean row = fromRow==7 && toRow==8; 
                row = row || fromRow==2 && toRow==1;
                if(!row) {
                    return;
                }
            }
        } catch(Exception ex) {
            return;
        }
        legal = true;
    }
    
    public boolean isLegal() {
        return legal;
    }

    /**
     * Ritorna la partenza della mossa, una casa della scacchiera.
     * @return Una casa della scacchiera.
     * @throws IllegalStateException Se non è legale.
     */
    public int getFromSquare() {
        if(!legal) {
            throw new IllegalStateException();
        }
        return fromSquare;
    }

    /**
     * Ritorna l'arrivo della mossa, una casa della scacchiera.
     * @return Una casa della scacchiera.
     * @throws IllegalStateException Se non è legale.
     */
    public int getToSquare() {
        if(!legal) {
            throw new IllegalStateException();
        }
        return toSquare;
    }

    /**
     * Ritorna il pezzo promosso, se disponibile.
     * @return Un pezzo valido, oppure -1.
     * @throws IllegalStateException Se non è legale.
     */
    public int getPromotePieceType() {
        if(!legal) {
            throw new IllegalStateException();
        }
        return promotePieceType;
    }
}
