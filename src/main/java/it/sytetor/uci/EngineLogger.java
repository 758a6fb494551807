/*
 * Callback interface that receives UCI message strings, one per log call.
 */
package it.sytetor.uci;

public interface EngineLogger {
	
	public void log(String uciMessage);
}
