/*
 * Holds a snapshot of one job run, its history fields plus the watcher's progress, and moves it
 * through a text stream. WriteJobRecord writes each of the fifteen fields on its own line, and
 * ReadJobRecord reads them back in the same order. Both methods must keep that order in step, and
 * no string field may contain a line break, or every later field shifts by one line.
 */
package com.lansadex.automationserver.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

public class PTJobRecord
{
	// Job Record Data
	public int jobID;
	public int jobStatus; 
	public long startTime;
	public long endTime;
	public String host;
	public String name;
	public String description;
    
	// Watcher Data
	public long lastPing; 
	public int currentOperationClassID;
	public int currentOperationObjectID;
	public int currentOperationNumber;
	public int numberOfJobOperations;
	public long runtimeBytesUsed;
	public double currentOperationProgress;
	public String currentOperationProgressMessage;


	
	/**
	 * -1 marks ids, status and progress as not set; a record built without watcher data keeps
	 * these values.
	 */
	public PTJobRecord() {
		jobID = -1;
		jobStatus = -1;
		startTime = 0;
		endTime = 0;
		host = null;
		name = null;
		description = null;
		
		lastPing = 0; 
		currentOperationClassID = -1;
		currentOperationObjectID = -1;
		currentOperationNumber = 0;
		numberOfJobOperations = 0;
		runtimeBytesUsed = 0;
		currentOperationProgress = -1.0;
		currentOperationProgressMessage = "";
	}
	
	public static PTJobRecord ReadJobRecord(BufferedReader reader) throws IOException
	{
		
		// A null reader yields null rather than an exception.
		if (reader == null)
			return null;

		
		PTJobRecord record = new PTJobRecord();
		
		String token;

		// Read the Job Record Data
		token = reader.readLine();
		// If the stream ends early, readLine returns null and the numeric parses throw, while
		// string fields are set to null.
		record.jobID = Integer.parseInt(token);

		token = reader.readLine();
		record.jobStatus = Integer.parseInt(token);

		token = reader.readLine();
		record.startTime = Long.parseLong(token);

		token = reader.readLine();
		record.endTime = Long.parseLong(token);
				
		token = reader.readLine();
		record.host = token;
		
		token = reader.readLine();
		record.name = token;
				
		token = reader.readLine();
		record.description = token;
		
		// Read the watcher data
		token = reader.readLine();
		record.lastPing = Long.parseLong(token);

		token = reader.readLine();
		record.currentOperationClassID = Integer.parseInt(token);

		token = reader.readLine();
		record.currentOperationObjectID = Integer.parseInt(token);
		
		token = reader.readLine();
		record.currentOperationNumber = Integer.parseInt(token);
		
		token = reader.readLine();
		record.numberOfJobOperations = Integer.parseInt(token);
		
		token = reader.readLine();
		record.runtimeBytesUsed = Long.parseLong(token);

		token = reader.readLine();
		// Reads the text from String.valueOf, such as "-1.0", back into the same double.
		record.currentOperationProgress = Double.parseDouble(token);
		
		token = reader.readLine();
		record.currentOperationProgressMessage = token;

		
		
		return record;
	}
	
	public static String getStateString(int s)
	{
		// Only 1 to 4 have names; any other code, including the suspended and other running
		// statuses, returns "Unknown state".
		if (s == 1)
			return "Running";
		else if (s == 3)
    		return "Completed";
		else if (s == 2)
    		return "Interrupted";
		else if (s == 4)
    		return "Failed";
    	else		
    		return "Unknown state";
	}
	
	public void WriteJobRecord(BufferedWriter output) throws IOException
	{		
		// Write the Job Record Data
		output.write(Integer.toString(jobID));
		output.newLine();
		
		output.write(Integer.toString(jobStatus));
		output.newLine();

		output.write(String.valueOf(startTime));
		output.newLine();

		output.write(String.valueOf(endTime));
		output.newLine();
		
		output.write(host);
		output.newLine();

		output.write(name);
		output.newLine();
		
		output.write(description);
		output.newLine();
		
		// Write the Job Watcher Data
		output.write(String.valueOf(lastPing));
		output.newLine();
		
		output.write(String.valueOf(currentOperationClassID));
		output.newLine();

		output.write(String.valueOf(currentOperationObjectID));
		output.newLine();
		
		output.write(String.valueOf(currentOperationNumber));
		output.newLine();
		
		output.write(String.valueOf(numberOfJobOperations));
		output.newLine();

		output.write(Long.toString(runtimeBytesUsed));
		output.newLine();

		output.write(String.valueOf(currentOperationProgress));
		output.newLine();

		// String.valueOf writes "null" for a null message, which reads back as the text "null",
		// not as null.
		output.write(String.valueOf(currentOperationProgressMessage));
		output.newLine();

	}
}
