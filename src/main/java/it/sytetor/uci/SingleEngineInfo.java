/*
 * Mutable holder for the fields of one info message: search counters plus a single variation with
 * its moves, score or mate count, wdl values and multipv index. Unlike EngineInfo, it carries just
 * one line and tags it with multipv instead of holding an array of lines. clear resets every
 * reference field to null and multipv to 0, so one instance can be reused for each message.
 */
package it.sytetor.uci;

final class SingleEngineInfo {
		
	private Integer depth = null;
	private Long nodes = null;
	private String currentMove = null;
	private Integer currentMoveNumber = null;
	private Integer hashFull = null;
	private Integer nodesPerSeconds = null;		
	private String[] moves = null;
	private Integer score = null;
	private Integer mateInMoves = null;
	private Integer[] wdl = null;	
	/**
	 * A primitive int, so an absent index reads as 0 rather than null, which is also the value
	 * clear restores.
	 */
	private int multipv;
	
	void clear() {
		
		depth = null;
		nodes = null;
		currentMove = null;
		currentMoveNumber = null;
		hashFull = null;
		nodesPerSeconds = null;
		moves = null;
		score = null;
		mateInMoves = null;
		wdl = null;
		multipv = 0;
	}	
		
	Integer getDepth() {
		return depth;
	}
	
	void setDepth(Integer depth) {
		this.depth = depth;
	}
	
	Long getNodes() {
		return nodes;
	}
	
	void setNodes(Long nodes) {
		this.nodes = nodes;
	}
	
	String getCurrentMove() {
		return currentMove;
	}
	
	void setCurrentMove(String currentMove) {
		this.currentMove = currentMove;
	}
		
	Integer getCurrentMoveNumber() {
		return currentMoveNumber;
	}
	
	void setCurrentMoveNumber(Integer currentMoveNumber) {
		this.currentMoveNumber = currentMoveNumber;
	}
	
	Integer getHashFull() {
		return hashFull;
	}
	
	void setHashFull(Integer hashFull) {
		this.hashFull = hashFull;
	}

    Integer getNodesPerSeconds() {
        return nodesPerSeconds;
    }

    void setNodesPerSeconds(Integer nodesPerSeconds) {
        this.nodesPerSeconds = nodesPerSeconds;
    }
    
	String[] getMoves() {
		return moves;
	}
	
	void setMoves(String[] moves) {
		this.moves = moves;
	}
	
	Integer getScore() {
		return score;
	}
	
	void setScore(Integer score) {
		this.score = score;
	}
	
	Integer getMateInMoves() {
		return mateInMoves;
	}
	
	void setMateInMoves(Integer mateInMoves) {
		this.mateInMoves = mateInMoves;
	}
	
	Integer[] getWDL() {
		return wdl;
	}
	
	void setWDL(Integer[] wdl) {
		this.wdl = wdl;
	}
	
	int getMultipv() {
		return multipv;
	}
	
	void setMultipv(int multipv) {
		this.multipv = multipv;
	}
}
