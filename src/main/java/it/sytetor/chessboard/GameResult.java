/*
 * Models how a finished game ended as an immutable pair of int codes: result picks the score that
 * toString prints, and cause records which nested subclass produced it. Each nested subclass fixes
 * its cause code: 0 checkmate, 1 stalemate, 2 or 3 for both timeout kinds depending on color, 4
 * resign, 5 fifty moves, 6 triple repeat, 7 insufficient material, 8 agreement. The result is
 * either a fixed 2 or derived from a color argument. Equality and hashing read only the two codes,
 * so instances compare by value across subclasses.
 */
package it.sytetor.chessboard;

import java.io.Serializable;

public abstract class GameResult implements Serializable {
	
//----------------------------------------------------------------------------------------
	
	private static final long serialVersionUID = 6457790852788398197L;
	
//----------------------------------------------------------------------------------------
	
	private final int result;
	/**
	 * Set by the subclass constructor. Two subclasses can share a cause: Timeout(0) and
	 * TimeoutInsufficentMaterial(0) both store 2, and then only result tells them apart.
	 */
	private final int cause;
	
//----------------------------------------------------------------------------------------
	
	protected GameResult(int result, int cause) {
		this.result = result;
		this.cause = cause;
	}
	
//----------------------------------------------------------------------------------------
	
	public final int getResult() {
		return result;
	}
	
//----------------------------------------------------------------------------------------
	
	public final int getCause() {
		return cause;
	}
	
//----------------------------------------------------------------------------------------
	
	@Override
	public boolean equals(Object obj) {
		if(obj==null) return false;
		if(obj==this) return true;
		if(obj instanceof GameResult) {
			GameResult gameResult = (GameResult)obj;
			// The subclass is not compared, so a Stalemate equals any other GameResult holding
			// result 2 and cause 1.
			return result==gameResult.result && cause==gameResult.cause;
		}
		return false;
	}
	
//----------------------------------------------------------------------------------------
	
	@Override
	public int hashCode() {
		// Hashes the decimal concatenation: result 2 with cause 5 gives "25". Equal pairs always
		// build the same string, which keeps the equals contract.
		return (String.valueOf(result) + cause).hashCode();
	}
	
//----------------------------------------------------------------------------------------
	
	@Override
	public String toString() {
		String s;
		// result: 0 = white wins, 1 = black wins, 2 = draw
		switch(result) {
			case 0: s = "1-0"; break;
			case 1: s = "0-1"; break;
			case 2: s = "1/2-1/2"; break;
			// Throws rather than returning a placeholder, so a result code outside 0..2 shows up
			// as soon as the result is printed.
			default: throw new IllegalStateException();
		}
		return s;
	}
	
//========================================================================================
	
	public static class Checkmate extends GameResult{
		private static final long serialVersionUID = -4067746281268193168L;
		public Checkmate(int color) {
			// Java requires super to run first, so the color is checked only after the fields are
			// set; on failure the half-built object is simply discarded. The color is stored as
			// the result unchanged, so Checkmate(0) prints "1-0".
			super(color, 0);
			if(!Chess.isColor(color)) throw new IllegalArgumentException();
		}
	}
	
//========================================================================================
	
	public static class Stalemate extends GameResult{
		private static final long serialVersionUID = 6408606179104937718L;
		public Stalemate() {
			// Stalemate, FiftyMoves, TripleRepeat, InsufficentMaterial and Agreement all store
			// result 2, printed "1/2-1/2", and differ only in cause.
			super(2, 1);
		}
	}
	
//========================================================================================
	
	public static class Timeout extends GameResult{
		private static final long serialVersionUID = -1561310492762921630L;
		public Timeout(int color) {
			// The result is whatever Chess.getEnemyColor returns for color. The cause records
			// which color ran out of time: 0 maps to 2, and any other value to 3.
			super(Chess.getEnemyColor(color), (color==0)?2:3);
			if(!Chess.isColor(color)) throw new IllegalArgumentException();
		}
	}
	
//========================================================================================
	
	public static class TimeoutInsufficentMaterial extends GameResult{
		private static final long serialVersionUID = -1561310492762921630L;
		public TimeoutInsufficentMaterial(int color) {
			// Always a draw. Color only selects cause 2 for color 0 or 3 otherwise, and it is not
			// validated here.
			super(2, (color==0)?2:3);
		}
	}
	
//========================================================================================
	
	public static class Resign extends GameResult{
		private static final long serialVersionUID = -5772355105268540561L;
		public Resign(int color) {
			// The color is stored unchanged as the result, so Resign(1) prints "0-1".
			super(color, 4);
			if(!Chess.isColor(color)) throw new IllegalArgumentException();
		}
	}
	
//========================================================================================
	
	public static class FiftyMoves extends GameResult{
		private static final long serialVersionUID = 1913708704161695237L;
		public FiftyMoves() {
			super(2, 5);
		}
	}
	
//========================================================================================
	
	public static class TripleRepeat extends GameResult{
		private static final long serialVersionUID = 4409892313028326876L;
		public TripleRepeat() {
			super(2, 6);
		}
	}
	
//========================================================================================
	
	public static class InsufficentMaterial extends GameResult{
		private static final long serialVersionUID = 8769266730812351161L;
		public InsufficentMaterial() {
			super(2, 7);
		}
	}
	
//========================================================================================
	
	public static class Agreement extends GameResult{
		private static final long serialVersionUID = 8769266730812351161L;
		public Agreement() {
			super(2, 8);
		}
	}

//----------------------------------------------------------------------------------------
	
}
