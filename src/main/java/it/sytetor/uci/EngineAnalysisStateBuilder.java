/*
 * Turns an EngineInfo snapshot into the EngineAnalysisState held by this builder.
 * setAnalyzedPosition must be called before setEngineInfo, because each line's move strings are
 * resolved by replaying them from that position. setEngineInfo clears the state, copies the active
 * color and depth, then builds one EngineLine per info line. getEngineAnalysisState always returns
 * the same instance, so callers see it rewritten on each update.
 */
package it.sytetor.uci;

import it.sytetor.chessboard.CompletePosition;
import it.sytetor.chessboard.IllegalNotationException;
import it.sytetor.chessboard.Move;
import it.sytetor.chessboard.PromotionUndefinedException;
import it.sytetor.chessboard.Resolver;
import it.sytetor.uci.EngineAnalysisState.EngineLine;
import it.sytetor.uci.EngineAnalysisState.EngineMove;
import it.sytetor.uci.EngineInfo.EngineInfoLine;

final class EngineAnalysisStateBuilder {
					
	/**
	 * One instance, reused across updates: it is cleared and refilled, never replaced.
	 */
	private final EngineAnalysisState engineAnalysisState=new EngineAnalysisState();			
	
	private CompletePosition analyzedPosition;
	
	void setAnalyzedPosition(CompletePosition analyzedPosition) {
		this.analyzedPosition=analyzedPosition;		
	}
	
	void setEngineInfo(EngineInfo engineInfo) throws IllegalNotationException, PromotionUndefinedException {
		
		engineAnalysisState.clear();
				
		engineAnalysisState.setActiveColor(analyzedPosition.getActiveColor());
		engineAnalysisState.setDepth(engineInfo.getDepth());	
				
		EngineInfoLine[] lines=engineInfo.getLines();
		
		EngineLine[] engineLines=new EngineLine[lines.length];
		for (int i=0 ; i<lines.length ; i++) {
			engineLines[i]=new EngineLine();			
			setLine(lines[i], engineLines[i]);
		}
		
		engineAnalysisState.setLines(engineLines);		
	}
	
	private void setLine(EngineInfoLine engineInfoLine, EngineLine engineLine) throws IllegalNotationException, PromotionUndefinedException {
						
		Integer mateInMoves=engineInfoLine.getMateInMoves();
		// Mate takes precedence: when both mate and score are set only mate is stored, and when
		// neither is set the line gets neither.
		if (mateInMoves!=null) engineLine.setMateInMoves(mateInMoves); else {
			Integer engineScore=engineInfoLine.getScore();
			if (engineScore!=null) engineLine.setScore(engineScore);
		}
				
		String[] moves=engineInfoLine.getMoves();
		EngineMove[] engineMoves=new EngineMove[moves.length];
				
		// Each line starts from a new position built from analyzedPosition and advanced move by
		// move, so every line of the same update begins at the analyzed position.
		CompletePosition enginePosition=new CompletePosition(analyzedPosition);

		for (int i=0 ; i<moves.length ; i++) {
			Move move=Resolver.getMoveFromShortNotation(enginePosition, moves[i]);
			// Color and move number are read before executing the move, so each EngineMove records
			// the side that played it and the move number it was played at.
			engineMoves[i]=new EngineMove(enginePosition.getActiveColor(), enginePosition.getMoveNumber(), move);
			Resolver.executeMove(enginePosition, move);		
		}
				
		engineLine.setMoves(engineMoves);
		
		Integer[] wdl=engineInfoLine.getWDL();
		if (wdl!=null) engineLine.setWDL(wdl);
	}
	
	EngineAnalysisState getEngineAnalysisState() {
		return engineAnalysisState;
	}
}
