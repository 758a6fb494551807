/*
 * Parses a short algebraic move string into its parts without consulting a board: castle type,
 * moving piece type, capture flag, optional file and rank specifiers, destination square,
 * promotion piece and check marker. setNotation does all the work, resets the fields, and sets
 * legal only if the whole string was consumed. Every getter throws IllegalStateException until a
 * parse succeeds, so callers check isLegal first. An instance can be reused by calling setNotation
 * again.
 */
package it.sytetor.chessboard;

public final class NotationParser {
	
//----------------------------------------------------------------------------------------
	
	private String notation;
	/**
	 * True only when the last setNotation call consumed every character of the string.
	 */
	private boolean legal;
	private int castleType;
	private int pieceType;
	private boolean isCapture;
	/**
	 * '*' means no file was given; numberSpec uses '*' the same way for the rank.
	 */
	private char letterSpec;
	private char numberSpec;
	/**
	 * Stays -1 for castles, which name no square.
	 */
	private int toSquare;
	private int promotePieceType;
	private int checkType;
	
//----------------------------------------------------------------------------------------
	
	public static final String SHORT_CASTLE_NOTATION = "O-O";
	public static final String LONG_CASTLE_NOTATION = "O-O-O";
	
//----------------------------------------------------------------------------------------
	
	public NotationParser(){
		this(null);
	}
	
//----------------------------------------------------------------------------------------
	
	public NotationParser(String notation){ 
		setNotation(notation);
	}

//----------------------------------------------------------------------------------------
	
	private int findSquareIndex(char[] move, int start){
		int n = -1;
		for(int i = start; i<move.length-1; i++){
			char letter = move[i];
			char number = move[i+1];
			if(letter>='a'&&letter<='h'&&
			   number>='1'&&number<='8'){
				n=i;
				break;
			}
		}
		return n;
	}

//----------------------------------------------------------------------------------------
	
	private int findPromote(char[] move, int start){
		// Reads '=' followed by a piece letter at start and returns 1 to 4 for Q, R, B, N, the
		// same codes Piece uses. Anything else, including a lowercase letter or a missing '=',
		// gives -1.
		int n;
		if(move.length>start+1 && move[start]=='='){
			switch(move[start+1]){
				case 'Q': n=1; break;
				case 'R': n=2; break;
				case 'B': n=3; break;
				case 'N': n=4; break;
				default: n=-1;
			}
		} else {
			n=-1;
		}
		return n;
	}

//----------------------------------------------------------------------------------------
	
	public String getNotation(){
		return notation;
	}
	
//----------------------------------------------------------------------------------------
	
	public void setNotation(String notation){
		this.notation = notation;
		legal = false;
		// A null string leaves legal false and skips resetting the other fields; the stale values
		// stay, but the getters cannot expose them.
		if(notation==null) return;
		pieceType = -1;
		isCapture = false;
		letterSpec = '*';
		numberSpec = '*';
		toSquare = -1;
		promotePieceType = -1;
		int i;
		char[] notationChars = notation.toCharArray();
		// the long castle must be tested first, since it starts with the short one
		if(notation.startsWith(LONG_CASTLE_NOTATION)){
			castleType = 1;
			i = 5;
		} else if(notation.startsWith(SHORT_CASTLE_NOTATION)){
			castleType = 0;
			i = 3;
		} else if(notationChars.length<1) {
			return;
		} else {
			castleType = -1;
			char c0 = notationChars[0];
			int squareIndex = findSquareIndex(notationChars, 0);
			// A leading file letter means a pawn move, type 5. "exd5" matches the capture form
			// with squareIndex 2 and ends at i 4; "e4" matches the plain form with squareIndex 0
			// and ends at i 2.
			if(Chess.isSquareLetter(c0)){
				pieceType = 5;
				if(squareIndex==2 && notationChars[1]=='x'){
					isCapture = true;
					letterSpec = c0;
					toSquare = Chess.getSquare(notationChars[2], notationChars[3]);
					i = 4;
				} else if(squareIndex==0){
					toSquare = Chess.getSquare(c0, notationChars[1]);
					i = 2;
				} else {
					return;
				}
				promotePieceType = findPromote(notationChars, i);
				if(promotePieceType!=-1){
					// A promotion is accepted only when Chess.getRow reports row 1 or 8 for the
					// destination: "e8=Q" moves i from 2 to 4, while "e5=Q" fails.
					int row = Chess.getRow(toSquare, 0);
					if(row==1||row==8){
						i += 2;
					} else {
						return;
					}
				}
			} else if(Chess.isPieceChar(c0) && c0!=Chess.getPieceChar(5)) {
				pieceType = Chess.getPieceType(c0);
				int squareIndex2 = findSquareIndex(notationChars, squareIndex + 2);
				// Traces: "Nf3" gives squareIndex 1 with no second square and ends at i 3. "Nbd2"
				// and "N1d2" give squareIndex 2 with a file or rank specifier. "Nbxd2" gives 3,
				// "Ng1f3" gives 1 and 3, and "Ng1xf3" gives 1 and 4.
				if(squareIndex==1 && squareIndex2==-1){
					toSquare = Chess.getSquare(notationChars[1], notationChars[2]);
					i = 3;
				} else if(squareIndex==2){
					char spec1 = notationChars[1];
					if(Chess.isSquareLetter(spec1) || Chess.isSquareNumber(spec1)){
						if(Chess.isSquareLetter(spec1)) {
							letterSpec = spec1;
						} else {
							numberSpec = spec1;
						}
						toSquare = Chess.getSquare(notationChars[2], notationChars[3]);
					} else if(spec1=='x'){
						isCapture = true;
						toSquare = Chess.getSquare(notationChars[2], notationChars[3]);
					} else {
						return;
					}
					i = 4;
				} else if(squareIndex==3){
					char spec1 = notationChars[1];
					char spec2 = notationChars[2];
					if((Chess.isSquareLetter(spec1) || Chess.isSquareNumber(spec1)) && 
					   spec2 == 'x'){
						isCapture = true;
						if(Chess.isSquareLetter(spec1)) {
							letterSpec = spec1;
						} else {
							numberSpec = spec1;
						}
						toSquare = Chess.getSquare(notationChars[3], notationChars[4]);
					} else {
						return;
					}
					i = 5;
				} else if(squareIndex==1 && squareIndex2==3){
					letterSpec = notationChars[1];
					numberSpec = notationChars[2];
					toSquare = Chess.getSquare(notationChars[3], notationChars[4]);
					i = 5;
				} else if(squareIndex==1 && squareIndex2==4){
					// The single char between the two squares must be 'x'.
					if(notationChars[3]!='x') return;
					isCapture = true;
					letterSpec = notationChars[1];
					numberSpec = notationChars[2];
					toSquare = Chess.getSquare(notationChars[4], notationChars[5]);
					i = 6;
				} else {
					return;
				}
			} else {
				return;
			}
		}
		// At most one '+' or '#' is read. checkType is set here on every path that reaches this
		// point, castles included.
		if(notationChars.length>i && (notationChars[i]=='+' || notationChars[i]=='#')){
			if(notationChars[i]=='+') {
				checkType = 0;
			} else{
				checkType = 1;
			}
			i++;
		} else {
			checkType = -1;
		}
		// Leftover characters, such as a second suffix or the '!' in "e4!", leave legal false.
		if(i!=notationChars.length) return;
		legal = true;
	}
	
//----------------------------------------------------------------------------------------
	
	public boolean isLegal(){
		return legal;
	}
	
//----------------------------------------------------------------------------------------
	
	public int getCastleType(){ 
		// Every getter has the same guard, so values are exposed only after a legal parse.
		if(!legal) throw new IllegalStateException();
		return castleType;
	}
	
//----------------------------------------------------------------------------------------
	
	public int getPieceType(){ 
		if(!legal) throw new IllegalStateException();
		return pieceType;
	}

//----------------------------------------------------------------------------------------
	
	public boolean isCapture(){ 
		if(!legal) throw new IllegalStateException();
		return isCapture;
	}

//----------------------------------------------------------------------------------------
	
	public char getLetterSpec(){ 
		if(!legal) throw new IllegalStateException();
		return letterSpec;
	}
	
//----------------------------------------------------------------------------------------
	
	public char getNumberSpec(){ 
		if(!legal) throw new IllegalStateException();
		return numberSpec;
	}

//----------------------------------------------------------------------------------------
	
	public int getToSquare(){ 
		if(!legal) throw new IllegalStateException();
		return toSquare;
	}
	
//----------------------------------------------------------------------------------------
	
	public int getPromotePieceType(){ 
		if(!legal) throw new IllegalStateException();
		return promotePieceType;
	}

//----------------------------------------------------------------------------------------
	
	public int getCheckType(){ 
		if(!legal) throw new IllegalStateException();
		return checkType;
	}
	
//----------------------------------------------------------------------------------------
	
}
