/*
 * Public blocking facade over an Engine: a process description creates and initialises the engine,
 * and the search methods send a request and then poll until a listener callback records the best
 * move. The volatile running, move and engineMoveListener fields are the handshake between the
 * calling thread and the callbacks: start sets running, and onEngineMove or onEngineFailure clears
 * it. Any EngineException during a request tears the engine down, and the next search recreates it
 * from the stored description. close drops the description, so no recreation follows.
 */
package it.sytetor.uci;

import it.sytetor.chessboard.CompletePosition;
import it.sytetor.chessboard.IllegalNotationException;
import it.sytetor.chessboard.PromotionUndefinedException;

public final class UciEngineClient {

	/**
	 * Milliseconds the new engine gets to answer readyok when it is created.
	 */
	private static final int MAX_WAIT_FOR_READY_TIMEOUT = 10000;
	/**
	 * Polling step in milliseconds used by waitForMove.
	 */
	private static final int WAIT_INTERVAL = 10;
	private EngineLogger engineLogger;
	private EngineAnalysisStateListener engineAnalysisStateListener;
	private volatile EngineProcessDescription engineProcessDescription = null;
	private volatile Engine engine = null;
	private volatile boolean running = false;
	private String move = null;
	private volatile EngineMoveListener engineMoveListener = null;
	private final EngineAnalysisStateBuilder engineAnalysisStateBuilder = new EngineAnalysisStateBuilder();
	/**
	 * Zero disables each limit: searchStopMillis sends stop once, and searchTimeoutMillis aborts
	 * the wait.
	 */
	private int searchStopMillis = 0;
	private int searchTimeoutMillis = 0;

	public synchronized void setSearchTimeLimits(int stopMillis, int timeoutMillis) {
		// Both values must be non-negative, and when a timeout is set the stop must come strictly
		// earlier. (5000, 8000) is accepted, (8000, 8000) is rejected, and (9000, 0) is accepted
		// because 0 means no timeout.
		if (stopMillis < 0 || timeoutMillis < 0 || (timeoutMillis > 0 && stopMillis >= timeoutMillis)) {
			throw new IllegalArgumentException(
					"Limiti non validi: stopMillis=" + stopMillis + ", timeoutMillis=" + timeoutMillis);
		}
		this.searchStopMillis = stopMillis;
		this.searchTimeoutMillis = timeoutMillis;

	}

	public synchronized void setEngineLogger(EngineLogger engineLogger) {
		this.engineLogger = engineLogger;
	}

	public synchronized void setEngineAnalysisStateListener(EngineAnalysisStateListener engineAnalysisStateListener) {
		this.engineAnalysisStateListener = engineAnalysisStateListener;
	}

	public synchronized void setEngineProcessDescription(EngineProcessDescription engineProcessDescription)
			throws EngineException {
		// The previous engine is shut down before the new description is stored and a new engine
		// is started from it.
		clearUciEngine();
		this.engineProcessDescription = engineProcessDescription;
		initUciEngine();
	}

	private void initUciEngine() throws EngineException {
		final UciEngineClient me = this;
		// Callbacks are forwarded to the private handlers, which update the volatile fields that
		// the polling callers read.
		EngineListener engineListener = new EngineListener() {

			@Override
			public void onEngineInfo(EngineInfo info, EngineInfo infoNotifiedPrec) {
				me.onEngineInfo(info, infoNotifiedPrec);
			}

			@Override
			public void onEngineMove(String move) {
				me.onEngineMove(move);
			}

			@Override
			public void onEngineFailure(Exception e) {
				me.onEngineFailure(e);
			}
		};

		EngineProcessDescription description = this.engineProcessDescription;

		if (description == null) {
			throw new EngineException("Motore chiuso");
		}

		Engine newEngine = new Engine(description);
		// The field is set before init, so if init or the readyok wait fails, clearUciEngine
		// closes this very engine before the exception is rethrown.
		this.engine = newEngine;

		try {
			newEngine.init(this.engineLogger, engineListener);
			newEngine.waitForReady(MAX_WAIT_FOR_READY_TIMEOUT);
		} catch (EngineException e) {
			clearUciEngine();
			throw e;
		}

		// A close from another thread may have dropped the description meanwhile: the new engine
		// is shut down too, so no engine outlives close.
		if (this.engineProcessDescription == null) {
			clearUciEngine();
			newEngine.quit(true);
			throw new EngineException("Motore chiuso");
		}

		// Resets the search handshake so the fresh engine starts idle.
		this.running = false;
		this.move = null;
		this.engineMoveListener = null;
	}

	private void clearUciEngine() {
		// The field is cleared first so concurrent readers see the engine as closed. A polite stop
		// and quit are attempted with errors ignored, and quit(true) always follows.
		Engine closingEngine = this.engine;
		this.engine = null;

		if (closingEngine != null) {
			try {
				closingEngine.stop();
				closingEngine.quit();
			} catch (Exception e) {
			}

			closingEngine.quit(true);
		}

		this.running = false;
		this.move = null;
		this.engineMoveListener = null;
	}

	public EngineProcessDescription getEngineProcessDescription() {
		return this.engineProcessDescription;
	}

	public synchronized String getName() {
		Engine currentEngine = this.engine;
		return currentEngine == null ? null : currentEngine.getName();
	}

	public synchronized String getAuthor() {
		Engine currentEngine = this.engine;
		return currentEngine == null ? null : currentEngine.getAuthor();
	}

	public synchronized EngineOption[] getOptions() {
		Engine currentEngine = this.engine;
		return currentEngine == null ? new EngineOption[0] : currentEngine.getOptions();
	}

	private Engine getEngine() throws EngineException {
		Engine currentEngine = this.engine;
		if (currentEngine == null) {
			throw new EngineException("Motore chiuso");
		}
		return currentEngine;
	}

	private Engine start(
	        String fen,
	        EngineMoveListener engineMoveListener) throws EngineException {

	    // Recreates the engine lazily when an earlier failure cleared it but the description is
	    // still set.
	    if (this.engine == null && this.engineProcessDescription != null) {
	        initUciEngine();
	    }

	    // running must be true before the command is sent, or waitForMove would leave its loop at
	    // once; move is reset so an earlier result is never returned.
	    this.running = true;
	    this.move = null;
	    this.engineMoveListener = engineMoveListener;

	    // The analysed position is tracked only when an analysis-state listener is set.
	    if (this.engineAnalysisStateListener != null) {
	        this.engineAnalysisStateBuilder.setAnalyzedPosition(
	                new CompletePosition(fen));
	    }

	    try {
	        return getEngine();
	    } catch (EngineException e) {
	        this.running = false;
	        throw e;
	    }
	}

	private  void onEngineInfo(EngineInfo engineInfo, EngineInfo infoNotifiedPrec) {
		// Info is ignored outside a search and is forwarded only when its main data differs from
		// the previously notified info. Notation errors while building the state drop that update.
		if (this.running) {
			if (this.engineAnalysisStateListener != null) {
				boolean changed = true;
				if (infoNotifiedPrec != null) {
					changed = engineInfo.isMainInfoEquals(infoNotifiedPrec) == false;
				}
				if (changed) {
					try {
						this.engineAnalysisStateBuilder.setEngineInfo(engineInfo);
						EngineAnalysisState engineAnalysisState = this.engineAnalysisStateBuilder.getEngineAnalysisState();
						this.engineAnalysisStateListener.onEngineAnalysisState(engineAnalysisState);
					} catch (IllegalNotationException e) {
					} catch (PromotionUndefinedException e) {
					}
				}
			}
		}
	}

	private void onEngineMove(String move) {
		EngineMoveListener listener = this.engineMoveListener;
		// The listener is detached before the callback, so it fires at most once per search. move
		// is written before running is cleared, so a waiting caller sees it.
		this.engineMoveListener = null;
		this.move = move;
		this.running = false;

		if (listener != null) {
			listener.onEngineMove(move);
		}
	}

	private void onEngineFailure(Exception e) {
		EngineMoveListener listener = this.engineMoveListener;
		// The dead engine is dropped, so the next search recreates it from the description.
		// running is cleared without a move, so a blocked waitForMove ends with EngineException.
		clearUciEngine();

		if (listener != null) {
			listener.onEngineFailure(e);
		}
	}

	/**
	 * Legge l'output del processo del motore finché non viene trovata la mossa.
	 *
	 * @throws it.sytetor.uci.EngineException
	 */
	public synchronized String searchMove(
	        String fen,
	        int wtime, int btime,
	        int winc,
	        int binc,
	        int movestogo) throws EngineException {

	    // Searches are refused while running is true, as after searchInfiniteMove until its
	    // bestmove arrives.
	    if (this.running) {
	        throw new IllegalStateException();
	    }

	    Engine currentEngine = start(fen, null);

	    try {
	        // Blocks until bestmove arrives. Any EngineException, including a timeout from
	        // waitForMove, closes the engine before it propagates.
	        currentEngine.searchMove(fen, wtime, btime, winc, binc, movestogo);
	        waitForMove();
	        return this.move;
	    } catch (EngineException e) {
	        clearUciEngine();
	        throw e;
	    }
	}

	/**
	 * Legge l'output del processo del motore finché non viene trovata la mossa.
	 *
	 * @throws it.sytetor.uci.EngineException
	 */
	public synchronized String searchMoveTimeLimit(String fen, String[] moves, int millis) throws EngineException {

		if (this.running) {
			throw new IllegalStateException();
		}

		Engine currentEngine = start(fen, null);

		try {
			currentEngine.searchMoveTimeLimit(fen, moves, millis);
			waitForMove();
			return this.move;
		} catch (EngineException e) {
			clearUciEngine();
			throw e;
		}
	}

	/**
	 * Legge l'output del processo del motore finché non viene trovata la mossa.
	 *
	 * @throws it.sytetor.uci.EngineException
	 */
	public synchronized String searchMovePliesLimit(String fen, String[] moves, int plies) throws EngineException {

		if (this.running) {
			throw new IllegalStateException();
		}

		Engine currentEngine = start(fen, null);

		try {
			currentEngine.searchMovePliesLimit(fen, moves, plies);
			waitForMove();
			return this.move;
		} catch (EngineException e) {
			clearUciEngine();
			throw e;
		}
	}

	/**
	 * Legge l'output del processo del motore finché non viene trovata la mossa.
	 *
	 * @throws it.sytetor.uci.EngineException
	 */
	public synchronized String searchMoveNodesLimit(String fen, String[] moves, long nodes) throws EngineException {

		if (this.running) {
			throw new IllegalStateException();
		}

		Engine currentEngine = start(fen, null);

		try {
            currentEngine.searchMoveNodeLimit(fen, moves, nodes);
            waitForMove();
            return this.move;
        } catch (EngineException e) {
            clearUciEngine();
            throw e;
        }
	}

	private void waitForMove() throws EngineException {
        long start = System.currentTimeMillis();
        boolean stopSent = false;

        // Polls every 10 ms. With stop at 5000 and timeout at 8000, stop is sent once after about
        // 5 s, and if no bestmove has come by 8 s the wait fails with EngineException.
        while (this.running) {
            long elapsed = System.currentTimeMillis() - start;

            if (!stopSent && this.searchStopMillis > 0 && elapsed >= this.searchStopMillis) {
                Engine currentEngine = this.engine;
                if (currentEngine != null) {
                    currentEngine.stop();
                }
                stopSent = true;
            }

            if (this.searchTimeoutMillis > 0 && elapsed >= this.searchTimeoutMillis) {
                throw new EngineException(
                        "Il motore non ha risposto entro " + this.searchTimeoutMillis + " ms");
            }

            try {
                Thread.sleep(WAIT_INTERVAL);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new EngineException(e);
            }
        }

        // The loop also ends when onEngineFailure clears running without setting a move.
        if (this.move == null) {
            throw new EngineException();
        }
    }

	public synchronized boolean isReady() {
		Engine currentEngine = this.engine;
		return currentEngine != null && currentEngine.isReady();
	}

	/**
	 * Attende che il motore di scacchi risponda con readyok e che l'eventuale ricerca in corso termini.
	 *
	 * @throws it.sytetor.uci.EngineException
	 */
	public synchronized void waitForReady() throws EngineException {
		try {
			getEngine().waitForReady();
			waitForSearchEnd(0);
		} catch (EngineException e) {
			clearUciEngine();
			throw e;
		}
	}

	/**
	 * Attende che il motore di scacchi risponda con readyok e che l'eventuale ricerca in corso termini.
	 *
	 * @throws it.sytetor.uci.EngineException
	 */
	public synchronized void waitForReady(int timeout) throws EngineException {
		try {
			long start = System.currentTimeMillis();
			getEngine().waitForReady(timeout);
			// The search-end wait gets whatever remains of the timeout: 3000 ms with readyok after
			// 1200 leaves 1800. If nothing remains it gets 1 ms rather than 0, because 0 would
			// mean waiting without limit.
			waitForSearchEnd(timeout > 0 ? Math.max(1, timeout - (System.currentTimeMillis() - start)) : 0);
		} catch (EngineException e) {
			clearUciEngine();
			throw e;
		}
	}

	private void waitForSearchEnd(long timeout) throws EngineException {
		long start = System.currentTimeMillis();

		while (this.running) {
			// A cleared engine cannot deliver bestmove, so the wait stops with an error.
			if (this.engine == null) {
				throw new EngineException("Motore chiuso");
			}

			if (timeout > 0 && System.currentTimeMillis() - start > timeout) {
				throw new EngineException("Il motore non ha concluso la ricerca entro " + timeout + " ms");
			}

			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new EngineException(e);
			}
		}
	}

	/**
	 * Avvia la ricerca infinita della miglior mossa alla posizione indicata; il metodo ritorna
	 * subito, senza attendere la mossa.
	 *
	 * @throws it.sytetor.uci.EngineException
	 */
	public synchronized void searchInfiniteMove(String fen, String[] moves) throws EngineException {
		internalSearchInfiniteMove(fen, moves, null);
	}

	/**
	 * Avvia la ricerca infinita della miglior mossa alla posizione indicata; il metodo ritorna
	 * subito e, al termine della ricerca, la mossa viene notificata a engineMoveListener.
	 *
	 * @see EngineMoveListener
	 * @throws it.sytetor.uci.EngineException
	 */
	public synchronized void searchInfiniteMove(String fen, String[] moves, EngineMoveListener engineMoveListener)
			throws EngineException {
		internalSearchInfiniteMove(fen, moves, engineMoveListener);
	}

	private void internalSearchInfiniteMove(String fen, String[] moves, EngineMoveListener engineMoveListener)
	        throws EngineException {

	    // Returns right after sending go. running stays true until bestmove arrives through
	    // onEngineMove, which hands the move to the optional listener.
	    if (this.running) {
	        throw new IllegalStateException();
	    }

	    Engine currentEngine = start(fen, engineMoveListener);

	    try {
	        currentEngine.searchInfiniteMove(fen, moves);
	    } catch (EngineException e) {
	        clearUciEngine();
	        throw e;
	    }
	}

	/**
	 * Interrompe la ricerca della mossa.
	 *
	 * @throws it.sytetor.uci.EngineException
	 */
	public void stop() throws EngineException {
		// Not synchronized, so it can be called while another thread is blocked in a synchronized
		// search or wait. A failed stop closes the engine.
		Engine currentEngine = this.engine;
		if (currentEngine == null) {
			return;
		}

		try {
			currentEngine.stop();
		} catch (EngineException e) {
			clearUciEngine();
			throw e;
		}
	}

	/**
	 * Chiude il motore.
	 */
	public void close() {
		// The description is cleared before the engine, so a later search cannot recreate the
		// engine and fails with "Motore chiuso" instead.
		this.engineProcessDescription = null;
		clearUciEngine();
	}

}
