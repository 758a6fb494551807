/*
 * Base class for engine states; each state holds a name and the Engine it belongs to. Every
 * StateCommands method throws IllegalStateException by default, so a subclass accepts only the
 * commands it overrides, and any other command called in that state fails at once. Engine messages
 * are ignored unless processEngineMessage is overridden.
 */
package it.sytetor.uci;

abstract class State implements StateCommands {
	
	protected final String name;
	protected final Engine engine;
			
	State(String name, Engine engine) {
		this.name=name;
		this.engine=engine;
	}
	
	final String getName() {
		return name;
	}
	
	/*
	 * 	Processa i messaggi inviati in modo asincrono dal motore. Di default non fa nulla.
	 */
	public void processEngineMessage(String message) throws Exception {
	}
	
	@Override
	public void searchMove(String fen, int wtime, int btime, int winc, int binc, int movestogo) throws EngineException {
		throw new IllegalStateException();		
	}

	@Override
	public void searchMoveTimeLimit(String fen, String[] moves, int movetime) throws EngineException {
		throw new IllegalStateException();		
	}

	@Override
	public void searchMovePliesLimit(String fen, String[] moves, int plies) throws EngineException {
		throw new IllegalStateException();		
	}

	@Override
	public void searchMoveNodeLimit(String fen, String[] moves, long nodes) throws EngineException {
		throw new IllegalStateException();		
	}

	@Override
	public void searchInfiniteMove(String fen, String[] moves) throws EngineException {
		throw new IllegalStateException();		
	}

	@Override
	public void stop() throws EngineException {
		throw new IllegalStateException();		
	}

	@Override
	public void quit() {
		throw new IllegalStateException();		
	}	
}
