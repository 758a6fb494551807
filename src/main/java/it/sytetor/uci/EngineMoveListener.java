/*
 * Callback for a best-move command string and for an engine failure reported as an exception.
 */
package it.sytetor.uci;

public interface EngineMoveListener {
	
	public void onEngineMove(String bestMoveCommand);

	public void onEngineFailure(Exception exception);	
}
