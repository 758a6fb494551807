/*
 * Checked exception whose message describes a missing or invalid engine definition value.
 */
package it.sytetor.uci;

public class EngineDefinitionException extends Exception {
	
	private static final long serialVersionUID = -843872462442508449L;

	public EngineDefinitionException(String message) {
		super(message);		
	}	
}
