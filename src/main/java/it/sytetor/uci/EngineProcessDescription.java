/*
 * Describes how to launch an engine process: a name, the command array, an optional environment, a
 * working directory, UCI option values and an optional node limit for go commands. It is built
 * either directly from a command array or from a properties file whose keys name the executable,
 * up to ten arguments, options and the node limit. Options are kept in a LinkedHashMap. The
 * Properties object is kept only by the file-based constructor and is null otherwise.
 */
package it.sytetor.uci;

import it.ghero.commons.ArrayLib;
import it.ghero.commons.StringLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class EngineProcessDescription {
	
	/**
	 * Keys read from the definition file. ENGINE_PROCESS_arg is followed by an index from 0 to 9,
	 * and ENGINE_OPTION_ by the option name.
	 */
	private static final String ENGINE_NAME="ENGINE_NAME";
	private static final String ENGINE_PROCESS="ENGINE_PROCESS";
	private static final String ENGINE_PROCESS_ARG="ENGINE_PROCESS_arg";
	private static final String ENGINE_OPTION="ENGINE_OPTION_";	
	private static final String ENGINE_GO_COMMAND_MAX_NODES="ENGINE_goCommandMaxNodes";
	
	private final String engineName;
	private final String[] commandArray;	
	private final String[] environment;
	private final String workingDir;
	private final Properties properties;	
	private final LinkedHashMap<String,String> options=new LinkedHashMap<String,String>();
	private Integer goCommandMaxNodes=null;		
	
	public EngineProcessDescription(String engineName, String[] commandArray) {
		
		// The working directory defaults to the executable's parent folder, found after resolving
		// commandArray[0] against the current directory when it is relative.
		this(engineName, commandArray, null, (new File(commandArray[0])).getAbsoluteFile().getParentFile().getAbsolutePath());
	}

	public EngineProcessDescription(String engineName, String[] commandArray, String workingDir) {
		
		this(engineName, commandArray, null, workingDir);
	}
	
	public EngineProcessDescription(String engineName, String[] commandArray, String[] environment, String workingDir) {
		
		this.engineName=engineName;
		this.commandArray=commandArray;
		this.environment=environment;
		this.workingDir=workingDir;
		this.properties=null; 
	}
	
	/*
	 * 	Crea da definitionFile.
	 * Solleva IOException in caso di problemi di I/O, 
	 *   EngineDefinitionException in caso di dati mancati di definitionFile.
	 *  
	 *  WARNING - Nota che in definitionFile sono salvati dei path relativi al path della cartella di base di definitionFile, 
	 *  dove sono inclusi i file engineProcess, quindi definitionFile è un campo necessario
	 */
	public EngineProcessDescription(File definitionFile) throws IOException, EngineDefinitionException {
				
		properties=new Properties();
		
		// try-with-resources closes the stream even when load throws.
		try (FileInputStream in=new FileInputStream(definitionFile)) {
		    properties.load(in);
		}		
				
		//	Get name
		this.engineName=properties.getProperty(ENGINE_NAME);
		// A blank or missing name is rejected before the executable is looked up.
		if (StringLib.isBlank(engineName)) throw new EngineDefinitionException(ENGINE_NAME+" non definito");
			
		//	Get engine program
		String engineProcess=properties.getProperty(ENGINE_PROCESS);
		if (StringLib.isBlank(engineProcess)) throw new EngineDefinitionException(ENGINE_PROCESS+" non definito");
		
		File engineProcessFile=new File(engineProcess);		
		// A relative executable path is resolved against the definition file's folder; for
		// example, bin/engine next to /x/def.properties becomes /x/bin/engine. When definitionFile
		// has no parent, File(null, path) leaves the path relative to the current directory.
		if (!engineProcessFile.isAbsolute()) {
			
			File definitionFileBaseDir=definitionFile.getParentFile();
			engineProcessFile=new File(definitionFileBaseDir, engineProcessFile.getPath());
		}	
		
		if (!engineProcessFile.isFile() || !engineProcessFile.exists()) throw new EngineDefinitionException("File \""+engineProcessFile.getAbsolutePath()+"\" non trovato");
	
		List<String> commandArrayList=new ArrayList<String>();
		commandArrayList.add(engineProcessFile.getAbsolutePath());
		// Only indices 0 to 9 are read. A blank entry is skipped without ending the scan, so arg0
		// and arg2 without arg1 still add both, in index order.
		for (int i=0 ; i<10 ; i++) {
			String engineProcessArg=properties.getProperty(ENGINE_PROCESS_ARG+i);		
			if (!StringLib.isBlank(engineProcessArg)) commandArrayList.add(engineProcessArg);
		}
		commandArray=ArrayLib.getStringArray(commandArrayList);
		environment=null;
		// The working directory is the folder that holds the resolved executable.
		workingDir=engineProcessFile.getAbsoluteFile().getParentFile().getAbsolutePath();
			
		//	Get options defined as ENGINE_OPTION_<option name>=<option value>
		Set keys=properties.keySet();
		// Properties keeps keys in a hash table, so options read from the file enter the
		// LinkedHashMap in no guaranteed order. A key equal to the bare prefix, or one with a
		// blank value, is ignored.
		for (Object o : keys) {
			String key=(String) o;
			if (key.startsWith(ENGINE_OPTION) && key.length()>ENGINE_OPTION.length()) {
				String name=key.substring(ENGINE_OPTION.length());
				String value=(String) properties.get(key);
				if (!StringLib.isBlank(value)) setOption(name, value);
			}			
		}
						
		//	Get goCommandMaxNodes
		String goCommandMaxNodesProp=(String) properties.get(ENGINE_GO_COMMAND_MAX_NODES);
		if (!StringLib.isBlank(goCommandMaxNodesProp)) {
			try {
				// Parsed in base 10. Any failure, including a value beyond the int range, becomes
				// an EngineDefinitionException that names the key and the value.
				goCommandMaxNodes=Integer.parseInt(goCommandMaxNodesProp, 10);				
			} catch (Exception e) {
				throw new EngineDefinitionException(ENGINE_GO_COMMAND_MAX_NODES+"="+goCommandMaxNodesProp+" non è un numero intero valido");				
			}			
		}		 
	}
	
	public String getEngineName() {
		return engineName;
	}	
	
	public final String[] getCommandArray() {
		return commandArray;
	}
	
	public final String[] getEnvironment() {
		return environment;
	}
	
	public final String getWorkingDir() {
		return workingDir;
	}
	
	public final Properties getProperties() {
		return properties;
	}
	
	/**
	 * Setting a name that already exists replaces its value and keeps its original position.
	 */
	public final void setOption(String name, String value) {
		options.put(name, value);
	}
	
	public final LinkedHashMap<String,String> getOptions() {
		return options;
	}
	
	public final String getOption(String name) {
		return options.get(name);
	}
	
	public final Integer getGoCommandMaxNodes() {
		return goCommandMaxNodes;
	}
	
	public final void setGoCommandMaxNodes(Integer goCommandMaxNodes) {
		this.goCommandMaxNodes=goCommandMaxNodes;
	}
}
