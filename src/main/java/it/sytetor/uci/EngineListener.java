package it.sytetor.uci;

/*
 * 	Interfaccia listener per l'implementazione utilizzata da Engine objects
 * 	per ricevere gli update di engineInfo e/o del bestMove 
 */
interface EngineListener extends EngineInfoListener, EngineMoveListener {
}
