/*
 * Static helpers that write lines to a log file, wrap long message text near 100 characters, pick
 * the path separator for the running system and stamp the current time. The WriteLine variants
 * report write errors on standard output and neither rethrow nor flush. Callers must close or
 * flush the writer themselves.
 */
package com.lansadex.automationserver.tools;

import java.io.BufferedWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFrame;

public class AutoServerSpyUtils extends JFrame
{
    public static void WriteLine(BufferedWriter file, String str)
    {  
        try
        {
            file.write(str);
            file.newLine();
         }
        catch (Exception e)
        {
            System.out.print (new StringBuffer().append("Error during WriteLine(): ").append(e.getMessage()).toString());
        }
    }
  
    /**
     * With replacement on, the text is cut at each newline and every piece is written as its own
     * line with the platform line separator. For "a", newline, "b", two lines are written. A
     * trailing newline adds no empty line, and an empty string writes nothing.
     */
    public static void WriteLine(BufferedWriter file, String str, boolean bReplaceNewLineChars)
    {  
        if (!bReplaceNewLineChars) 
        {
            WriteLine (file, str);
            return;
        }
        
        try
        {

            int strLen = str.length();
            int nOldPos = 0;
            int nPos = 0;
            String strLine = "";
            
            while(-1 != (nPos = str.indexOf("\n", nOldPos)))
            {
                strLine = str.substring(nOldPos ,nPos);
                file.write(strLine);
                file.newLine();
                
                nOldPos = nPos + 1;
            }
            
            if (nOldPos <= strLen - 1)
            {
                strLine = str.substring(nOldPos);
                file.write(strLine);
                file.newLine();
            }            
        }
        catch (Exception e)
        {
            System.out.print (new StringBuffer().append("Error during WriteLine(): ").append(e.getMessage()).toString());
        }
    }
    
    /**
     * Puts a newline before each piece and removes the first one at the end. For 150 characters
     * with spaces at 60 and 120, the first piece is characters 0 to 59 and the space is skipped.
     * The 89-character rest has no break at or past the width, so it is appended whole.
     */
    public static String formatMessageString (String str)
    {
        String strFormatted = "";
        int width = 100;
        int iNextSpace = 0;
        
        for (int i=0; i<str.length(); i = i + iNextSpace + 1)
        {
            iNextSpace = formatMessageString_findNextSpace(str.substring(i), width);
            if (-1 == iNextSpace)
            {
                strFormatted = new StringBuffer().append(strFormatted).append("\n").append(str.substring(i)).toString();
                return strFormatted.substring(1);
            }            
           
            strFormatted = new StringBuffer().append(strFormatted).append("\n").append(str.substring(i, i+iNextSpace)).toString();
        }
        
        // A text that ends at a break character leaves the loop here, still with the leading newline.
        return (strFormatted.length() == 0) ? strFormatted : strFormatted.substring(1);
    }
    
    /**
     * Returns the index of the first newline. Once index width is reached, it returns the last
     * space before it, or the first space past width if none came earlier. It returns -1 when the
     * text ends first. A space at index 0 is not remembered, since 0 also stands for no space
     * found.
     */
    public static int formatMessageString_findNextSpace(String str, int width)
    {
        int iBestSpace = 0;      
        
        for (int i=0; i<str.length(); i++)
        {
            if ((i==width)&&(0 != iBestSpace))
                return iBestSpace;
            
            if (str.charAt(i) == '\n')
                return i;
            
            if (str.charAt(i) == ' ')
            {
                iBestSpace = i;
                if (i > width)
                    return iBestSpace;
            }
        }
        
        return -1;
    }
    
    public static String GetPathSeparator()
    {
        String strSystem = System.getProperty ("os.name");
        // Any os.name containing WIN, in any case, selects the backslash.
        boolean bWindows = (-1 != strSystem.toUpperCase().indexOf("WIN"));
        
        return bWindows ? "\\" : "/";
    }
    
    public static String GetCurrentDateTag()
    {
        // Produces year.month.day hour:minute:second in the default time zone; a new formatter is
        // built on each call.
        SimpleDateFormat logformatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        return logformatter.format(new Date(System.currentTimeMillis()));
    }
    
}
