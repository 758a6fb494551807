/*
 * Describes one UCI engine option: a name, an int type code, a default, optional min and max, and
 * a list of allowed values. Fields are filled through the setters or addValue. getUciCommand turns
 * them back into an option line, appending each part only when it is set.
 */
package it.sytetor.uci;

import it.ghero.commons.ArrayLib;

import java.util.ArrayList;
import java.util.List;

/*	
 * 	Implementa un'opzione tipo "option name <id> type <t> default <str> min <min> max <max> var <v1> var <v2>" del protocollo UCI
 */
public final class EngineOption {
		
	
	/**
	 * Type codes. NONE marks an unset type, and getTypeDescription maps each code to its protocol
	 * word.
	 */
	public static final int NONE=-1;
	public static final int CHECK=0;
	public static final int SPIN=1;
	public static final int COMBO=2;
	public static final int BUTTON=3;
	public static final int STRING=4;
		
	private String name;
	private int type=NONE;
	private String defaultValue;
	private List<String> values;
    private Integer min;
    private Integer max;
        
    public static String getTypeDescription(int type) {
    	 	
        String s;
        switch(type) {
	        case NONE: s="NONE"; break;
	        case CHECK: s="check"; break;
	        case SPIN: s="spin"; break;
	        case COMBO: s="combo"; break;
	        case BUTTON: s="button"; break;	        
	        case STRING: s="string"; break;
	        // A code outside NONE to STRING throws here, and getUciCommand passes the exception on
	        // if setType was given such a value.
	        default: throw new IllegalStateException();
        }
        
        return s;
    }
    
    public EngineOption() {    	
    }
        
    public EngineOption(String name) {    	
    	this.name=name;
    }
    
    public String getName() {
    	return name;
    }
    
    public void setName(String name) {
    	this.name=name;
    }
    
    public int getType() {
    	return type;
    }
    
    public void setType(int type) { //	Deve essere tra NONE e STRING
    	this.type=type;
    }
    
    public String getDefaultValue() {
    	return defaultValue;
    }
    
    public void setDefaultValue(String defaultValue) {
    	this.defaultValue=defaultValue;
    }
    
    public Integer getMax() {
    	return max;
    }
    
    public void setMax(Integer max) {
    	this.max=max;
    }
    
    public Integer getMin() {
    	return min;
    }
    
    public void setMin(Integer min) {
    	this.min=min;
    }
    
    public void addValue(String value) {
    	// The list is created lazily, so an option with no values returns null from getValues
    	// rather than an empty array.
    	if (values==null) values=new ArrayList<String>();
    	values.add(value);
	}
    
    public String[] getValues() {
    	return values==null ? null : ArrayLib.getStringArray(values);
    }
    
    /**
     * Example: name Hash, type SPIN, default 16, min 1 and max 1024 give option name Hash type
     * spin default 16 min 1 max 1024. Each value then follows as var, in insertion order.
     */
    String getUciCommand() {
    	
        StringBuilder buf=new StringBuilder();
        buf.append("option");
        buf.append(" name ").append(name);        
        // A NONE type writes no type part at all.
        if (type!=NONE) buf.append(" type ").append(getTypeDescription(type));
        if (defaultValue!=null) buf.append(" default ").append(defaultValue);
        if (min!=null) buf.append(" min ").append(min);
        if (max!=null) buf.append(" max ").append(max);
        
        String[] values=getValues();
        if (values!=null) {
            for (String value : values) buf.append(" var ").append(value);
        }
                
        return buf.toString();
    }
}
