/*
 * Holds one parsed engine info snapshot: search depth, node and speed counters, the move being
 * searched, and one EngineInfoLine per variation. Every field is nullable, and null means the
 * value was not reported. The copy constructor builds new lines and new moves arrays, so a copy
 * does not share them with the original. isMainInfoEquals compares only depth and lines, and
 * getDescription renders the snapshot back as an info-style text line.
 */
package it.sytetor.uci;

import it.ghero.commons.CommonsLib;

import java.util.Arrays;
import java.util.Objects;

final class EngineInfo {
	
	/**
	 * One variation: its moves as notation strings, a centipawn score or a mate count, and
	 * optional win/draw/loss values.
	 */
	static final class EngineInfoLine {

		private String[] moves=null;
		private Integer score=null;
		private Integer mateInMoves=null;
		private Integer[] wdl=null;
		
		EngineInfoLine() {
		}
		
		/**
		 * The moves array is copied into a new array. The Integer fields and the wdl array are
		 * copied by reference, so both lines share one wdl array.
		 */
		EngineInfoLine(EngineInfoLine engineInfoLine) {
			if (engineInfoLine.moves==null) moves=null; else {
				moves=new String[engineInfoLine.moves.length];
				System.arraycopy(engineInfoLine.moves, 0, moves, 0, moves.length);
			}
			score=engineInfoLine.score;
			mateInMoves=engineInfoLine.mateInMoves;
			wdl=engineInfoLine.wdl;
		}
		
		void clear() {
			moves=null;
			score=null;
			mateInMoves=null;
			wdl=null;
		}
		
		/**
		 * A line counts as valid only when it has at least one move; score, mate and wdl are not
		 * checked.
		 */
		boolean isValid() {
			return moves !=null && moves.length>0;
		}
		
		public String[] getMoves() {
			return moves;
		}
		void setMoves(String[] moves) {
			this.moves=moves;
		}
		
		public Integer getScore() {
			return score;
		}
		
		void setScore(Integer score) {
			this.score=score;
		}
		
		public Integer getMateInMoves() {
			return mateInMoves;
		}
		
		void setMateInMoves(Integer mateInMoves) {
			this.mateInMoves=mateInMoves;
		}
		
		public Integer[] getWDL() {
			return wdl;
		}
		
		void setWDL(Integer[] wdl) {
			this.wdl=wdl;
		}
		
		/**
		 * Hashes the same four fields that equals compares, with arrays hashed by content, so
		 * equal lines always get equal hashes.
		 */
		@Override
		public int hashCode() {
			final int prime=31;
			int result=1;
			result=prime*result+Arrays.hashCode(moves);
			result=prime*result+Objects.hash(mateInMoves, score);
			result=prime*result+Arrays.hashCode(wdl);
			return result;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this==obj) return true;
			if (obj==null) return false;
			if (getClass()!=obj.getClass()) return false;
			EngineInfoLine other=(EngineInfoLine) obj;
			// Arrays are compared by content, so two lines holding distinct arrays with the same
			// moves and wdl values are equal.
			return Objects.equals(mateInMoves, other.mateInMoves) && Arrays.equals(moves, other.moves) && Objects.equals(score, other.score) && Arrays.equals(wdl, other.wdl);
		}			
	}
	
	/**
	 * Counters and search progress, each left null when the engine did not report it.
	 */
	private Integer depth=null;
	private Long nodes=null;
	private String currentMove=null;
	private Integer currentMoveNumber=null;
	private Integer hashFull=null;
	private Integer nodesPerSeconds=null;		
	private EngineInfoLine[] lines=null;
	
	EngineInfo() {
	}
	
	/**
	 * Lines are deep-copied through EngineInfoLine's copy constructor, and a null lines array
	 * stays null.
	 */
	EngineInfo(EngineInfo engineInfo) {
		
		depth=engineInfo.depth;
		nodes=engineInfo.nodes;
		currentMove=engineInfo.currentMove;
		currentMoveNumber=engineInfo.currentMoveNumber;
		hashFull=engineInfo.hashFull;
		nodesPerSeconds=engineInfo.nodesPerSeconds;
						
		if (engineInfo.lines==null) lines=null; else {
			lines=new EngineInfoLine[engineInfo.lines.length];
			for (int i=0 ; i<lines.length ; i++) lines[i]=new EngineInfoLine(engineInfo.lines[i]);			
		}					
	}
	
	Integer getDepth() {
		return depth;
	}
	
	void setDepth(Integer depth) {
		this.depth=depth;
	}
	
	Long getNodes() {
		return nodes;
	}
	
	void setNodes(Long nodes) {
		this.nodes=nodes;
	}
	
	String getCurrentMove() {
		return currentMove;
	}
	
	void setCurrentMove(String currentMove) {
		this.currentMove=currentMove;
	}
		
	Integer getCurrentMoveNumber() {
		return currentMoveNumber;
	}
	
	void setCurrentMoveNumber(Integer currentMoveNumber) {
		this.currentMoveNumber=currentMoveNumber;
	}
	
	Integer getHashFull() {
		return hashFull;
	}
	
	void setHashFull(Integer hashFull) {
		this.hashFull=hashFull;
	}

    public Integer getNodesPerSeconds() {
        return nodesPerSeconds;
    }

    void setNodesPerSeconds(Integer nodesPerSeconds) {
        this.nodesPerSeconds=nodesPerSeconds;
    }
    
	EngineInfoLine[] getLines() {
		return lines;
	}
	
	void setLines(EngineInfoLine[] lines) {
		this.lines=lines;
	}
	
	/*
	 * 	Compara solo depth, moves, score, mate e wdl di ciascuna line con la corrispondente lineInfo di engineInfo.
	 * Per tutti gli altri campi vengono scartati. 	
	 */
	boolean isMainInfoEquals(EngineInfo engineInfo) {
		
		// Depth is checked first. Lines are then compared element by element through
		// EngineInfoLine.equals, so differing nodes, nps, hashfull or current-move values never
		// make two snapshots unequal.
		if (!CommonsLib.equals(engineInfo.depth, depth)) return false;
		return Arrays.equals(engineInfo.lines, lines);		
	}
		
	/**
	 * Builds one line starting with info and appends only the non-null fields, in a fixed order:
	 * current move, current move number, depth, the lines, then nodes, hashfull and nps.
	 */
	String getDescription() {
		
		StringBuilder builder=new StringBuilder();
		builder.append("info");
		
		if (currentMove!=null) builder.append(" currentMove ").append(currentMove);
		if (currentMoveNumber!=null) builder.append(" currentMoveNumber ").append(currentMoveNumber);
		if (depth!=null) builder.append(" depth ").append(depth);
		
		//	aggiunge i campi delle n linee
		if (lines!=null) {
			int numberOfLines=lines.length;
			// A single line is labelled pv, while several lines are numbered from 1; for example,
			// three lines become multipv 1, multipv 2 and multipv 3. An empty array appends
			// nothing.
			if (numberOfLines==1) addLineDescription(lines[0], 0, builder); else {
				for (int i=0 ; i<numberOfLines ; i++) addLineDescription(lines[i], i+1, builder);
			}			
		}
		
		if (nodes!=null) builder.append(" nodes ").append(nodes);
		if (hashFull!=null) builder.append(" hashfull ").append(hashFull);
		if (nodesPerSeconds!=null) builder.append(" nps ").append(nodesPerSeconds);		
			
		return builder.toString();				
	}
	
	private void addLineDescription(EngineInfoLine line, int multipv, StringBuilder builder) {
		
		String[] moves=line.getMoves();
		// Missing moves are written as a nullmoves marker instead of being left out.
		if (moves!=null) {
			if (multipv==0) builder.append(" pv"); else builder.append(" multipv ").append(multipv);
			for (String move : moves) builder.append(" ").append(move);
		} else builder.append(" nullmoves ");					
		
		// The centipawn score is checked before mate, so a line holding both shows only score cp,
		// and a line holding neither shows nullscore.
		if (line.getScore()!=null) builder.append(" score cp ").append(line.getScore());
		else {
			if (line.getMateInMoves()!=null) builder.append(" score mate ").append(line.getMateInMoves());
			else builder.append(" nullscore ");
		}
		
		Integer[] wdl=line.getWDL();
		if (wdl!=null) {
			builder.append(" wdl");
			for (Integer integer : wdl) builder.append(" ").append(integer);
		}
	}		
}
