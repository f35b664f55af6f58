package com.lansadex.automationserver.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtil {

    /**
     * Extract the value from a name/value pair.
     * @param s the input string. It should look like "name=value".
     * @return  the string containing the value, or <code>null</code>
     *          if tag does not look like "name=value".
     */
    public static String extractValue (String s) {
		// Splits at the first '=', so "a=b=c" gives value "b=c" and "a=" gives an empty string. A
		// null s throws NullPointerException.
		int p = s.indexOf ("=");
		
		if (p == -1) {
			return null;
		}
		
		return s.substring (p+1);
    }
	
    /**
     * Extract the name from a name/value pair.
     * @param s the input string. It should look like "name=value".
     * @return  the string containing the name, or <code>null</code>
     *          if tag is not a name/value pair.
     */
    public static String extractName (String s) {
		// Also splits at the first '=', so "a=b=c" gives name "a" and "=x" gives an empty name.
		int p = s.indexOf ("=");
		if (p == -1) {
			return null;
		}
		
		return s.substring (0,p);
    }
        
	/**
     * Retrieve a Java stack trace as a string.
     * This method uses a StringWriter and a PrintWriter to
     * get the Java stack trace of an exception as a
     * multi-line string value. It can be be added to
     * an existing Logger output message for example.
	 * 
	 * @param throwable    the throw object to print the stack trace for.
	 * 
     * @return the stack trace in a multi-line string value.
     */
    public static String getStackTraceAsString(Throwable throwable)
    {
        // Get the stack trace using a StringWriter.
        StringWriter sw;
        PrintWriter pw;
        sw = new StringWriter();
        pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        // The text is captured before the writers are closed. The catch is needed only because
        // StringWriter.close declares IOException.
        String strMessage = sw.toString();
        
        try
        {
            // Ensure that the PrintWriter is closed.
            pw.close();
            
            // Ensure that the StringWriter is closed.
            sw.close();
        }
        catch (Exception exception)
        {
        }
        
        return(strMessage);
    }


}
