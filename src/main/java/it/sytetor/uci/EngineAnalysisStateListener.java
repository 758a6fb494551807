/*
 * Callback interface through which an EngineAnalysisState is delivered to a listener.
 */
package it.sytetor.uci;

public interface EngineAnalysisStateListener {
	
	public void onEngineAnalysisState(EngineAnalysisState engineAnalysisState);
}
