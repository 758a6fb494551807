/*
 * Daemon thread that polls an engine process's output stream, splits it into lines and passes each
 * line to Engine.receiveMessage. It reads only what available() reports and sleeps 10 ms when
 * nothing is pending, so a stopRunning request is seen within one poll. A partial line stays in
 * the builder until its newline arrives. On any error it quits the engine, reports the exception
 * and leaves the loop, and isRunning turns false only after run has exited.
 */
package it.sytetor.uci;

import java.io.IOException;
import java.io.InputStream;

final class ReadEngineMessageThread extends Thread {
	
	private static final int RUNNING_STATE=0;
	private static final int WAIT_FOR_STOP_RUNNING_STATE=1;
	private static final int NOT_RUNNING_STATE=2;
	
	private static final int BUFFER_SIZE=65536;
	private static final int WAIT_INTERVAL=10; 	//	millis
	
	private final Engine engine;
	private final Process process;
	private final InputStream inputStream;	
	private final byte[] bytes=new byte[BUFFER_SIZE];
	private final StringBuilder builder=new StringBuilder();
	
	/**
	 * volatile, so a state change made by another thread is seen by the loop in run.
	 */
	private volatile int state=RUNNING_STATE;
	
	ReadEngineMessageThread(Engine engine, Process process, InputStream inputStream) {
		
		this.engine=engine;
		this.process=process;
		this.inputStream=inputStream;		
		
		//	Configura il flag daemon
		setDaemon(true);
	}
	
	boolean isRunning() {
		return state!=NOT_RUNNING_STATE;
	}
	
	void stopRunning() {
		state=WAIT_FOR_STOP_RUNNING_STATE;
	}
	
	@Override
	public void run() {

		while(state==RUNNING_STATE) {
						
			try {
				int availableBytes=inputStream.available();
				if (availableBytes>0) {
					
					int numberOfBytes=availableBytes;
					// At most BUFFER_SIZE bytes are read per pass, and the rest is picked up on
					// later iterations.
					if (numberOfBytes>BUFFER_SIZE) numberOfBytes=BUFFER_SIZE;
					int readCount=inputStream.read(bytes, 0, numberOfBytes);
					if (readCount>0) {
						
						// Decoded with the platform default charset and appended after any partial
						// line left from earlier reads.
						builder.append(new String(bytes, 0, readCount));
						sendCommandsIfAny();																			
					}
				} else {

					//	Segnala un errore se il processo del motore è terminato senza lasciare dati da leggere
					if (state==RUNNING_STATE && !process.isAlive() && inputStream.available()==0) throw new IOException("Il processo del motore è terminato inaspettatamente (exit code "+process.exitValue()+")");							
							
					// Sleeping only when no bytes are pending keeps the loop from spinning while
					// the engine is idle.
					Thread.sleep(WAIT_INTERVAL);
				}				
			} catch(Exception e) {
											
				//	Chiude il processo del motore, notifica l'exception e consente che il thread si chiuda naturalmente
				engine.quit(true);
				engine.notifyEngineFailure(e);
				// Set after reporting so that the loop exits; run then marks NOT_RUNNING_STATE.
				state=WAIT_FOR_STOP_RUNNING_STATE; 
			}		
		}
		
		state=NOT_RUNNING_STATE;
	}
	
	private void sendCommandsIfAny() throws Exception {
			
		String message;
		int index=builder.indexOf("\n");
		while(index!=-1) {
								
			// A carriage return before the newline is dropped, so LF and CRLF endings give the
			// same message; for example, bestmove e2e4 followed by CR LF yields bestmove e2e4.
			if (index>0 && builder.charAt(index-1)=='\r') message=builder.substring(0, index-1);
			else message=builder.substring(0, index);				
			
			// The line is removed before it is dispatched, so it is never delivered twice even if
			// receiveMessage throws; the remaining complete lines stay buffered.
			builder.delete(0, index+1);						
			index=builder.indexOf("\n");
			
			engine.receiveMessage(message);
		}				
	}
}
