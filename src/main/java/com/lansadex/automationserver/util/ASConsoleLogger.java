/*
 * Prints each synchronous log message to standard output and reports whether a level is enabled by
 * looking up the level's name in a table filled in the constructor. Info, Warning, Error and Fatal
 * start on; Debug, Function, Action and Performance start off.
 */
package com.lansadex.automationserver.util;

import com.lansadex.openkernel.log.IOKLogLevel;
import com.lansadex.openkernel.log.synchronous.IOKLogSynchMessage;
import com.lansadex.openkernel.log.synchronous.IOKLogSynchReceiver;

import java.util.Hashtable;

public class ASConsoleLogger implements IOKLogSynchReceiver  {
    
    Hashtable levelSettings;

    public ASConsoleLogger() {
        levelSettings = new Hashtable();        
        levelSettings.put("Debug", new Boolean(false));
        levelSettings.put("Info", new Boolean(true));
        levelSettings.put("Warning", new Boolean(true));
        levelSettings.put("Error", new Boolean(true));
        levelSettings.put("Fatal", new Boolean(true));
        levelSettings.put("Function", new Boolean(false));
        levelSettings.put("Action", new Boolean(false));
        levelSettings.put("Performance", new Boolean(false));
    }
    
    public void ReceiveMessage(IOKLogSynchMessage msg) {
        try {
          // Any Throwable from reading or printing the message is swallowed, so a logging failure
          // never reaches the sender.
          System.out.println(msg.GetMessage());
        }
        catch (Throwable t) {        
        }
    }
    
    public boolean IsEnabled(IOKLogLevel level) {
        boolean enabled = false;
        try {
          // The lookup uses an exact, case-sensitive name; an unknown name or a null level yields
          // false.
          Boolean enable=(Boolean)levelSettings.get(level.GetName());
          if (enable != null)
            enabled =  enable.booleanValue();
        }
        catch (Throwable t) {        
        }
        return enabled;
    }
}
