/*
 * Runs a configured external operation as a child process. The quoted script name at the start of
 * the operation's command line is resolved under the portal scripts directory and must stay inside
 * it. Tokens such as <user_id> or <security_token> in the remaining arguments are replaced with
 * session and job values, and the process is started with the script's folder as its working
 * directory. Two Streamer threads copy its stderr and stdout, and a Killer thread is started when
 * the operation has a positive timeout. Progress and errors go to the logger and the job log, and
 * the outcome goes to SetResultState, with the original thread name restored afterwards.
 */
package com.lansadex.automationserver.agents;

import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openfoundation.util.XPArrayList;
import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openfoundation.util.XPStringUtility;
import com.lansadex.openfoundation.util.XPSystem;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.server.IPTExternalOperation;
import com.lansadex.server.IPTObjectManager;
import com.lansadex.server.IPTQueryResult;
import com.lansadex.server.IPTServerContext;
import com.lansadex.server.IPTUser;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.xpshared.config.ConfigPathResolver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

public class PTExternalOperationAgent extends PTAbstractOperation
{
	private IOKLogger           logger;

	private IPTExternalOperation m_Operation = null;

	Process           m_process = null;
	String          	m_message = null;
	/**
	 * Starts as the generic failure code. It is replaced by the success or exit-code result only
	 * when m_killed is still false after the wait; otherwise whatever value it holds then is
	 * reported.
	 */
	int							m_result = -2147467259;
	/**
	 * Nothing in this class sets this to true. It is read after waitFor to skip reading the exit
	 * code.
	 */
	boolean             m_killed = false;

	public PTExternalOperationAgent( InternalSession _internalSession,
	                       IPTExternalOperation _operationObject )
    {
        super("ExternalOperation",_internalSession);
		m_Operation = _operationObject;
        this.logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.Agent,PTExternalOperationAgent.class );
    }

	/**
	 * Each early exit goes through SetError, which records the result and restores the thread
	 * name. The normal path does the same at its end, so every return leaves the thread named as
	 * it was found.
	 */
	public void PerformOperation()
	{
		this.logger.Debug("PerformOperation " + this.m_Operation.GetName());
		String oldThreadName = Thread.currentThread().getName();
        // The operation name in the thread name lets log lines from this run be told apart from
        // those of other agents.
        Thread.currentThread().setName(this.m_Operation.GetName() + " -ExtOpAgent");

        InternalSession extOpIntSession = this.GetInternalSession();
		this.m_message = "External Operation Agent for " + this.m_Operation.GetName() + " is starting...";
        this.logger.Info(this.m_message);
        extOpIntSession.JobLogMsg(0, this.m_message);

		String commandLine = null;
		commandLine = this.m_Operation.GetCommandLine();
        if (commandLine == null || commandLine.length() ==0){
            String tmp = "Command line is empty.";
            SetError(tmp, tmp, -2147467259, oldThreadName);
            return;
        }

        // Default behavior is to launch the script from the scripts directory.
        int pos = -1;
        String script;
        File xpScriptFile;
        // The command line must open with a quoted script name, for example "\"backup.sh\" -v
        // <job_id>". That gives script backup.sh and pos 10, the index of the closing quote; pos
        // is later used to cut off the argument text.
        if (XPStringUtility.StartsWith(
            commandLine,
            "\"" ) == true && ((pos = commandLine.indexOf( "\"", 1 )) != -1 ))
        {
            // Get the PT_HOME path.
            script = commandLine.substring( 1, pos );
            SetMessage("Original Script is: \"" + script + "\"");
			String scriptsHome;

            try
            {
                // Any failure resolving the product path or canonicalizing the directory ends the
                // operation with code 282611 before a script path is built.
                scriptsHome = ConfigPathResolver.GetProductPath("portal");
            	scriptsHome += ( XPSystem.GetDirectorySeparator() + "scripts");
            	xpScriptFile = new File(scriptsHome);
            	// Canonical form, so the check below compares paths written the same way.
            	scriptsHome = xpScriptFile.getCanonicalPath();
				SetMessage("Scripts home is: " + scriptsHome);
           	}
           	catch(Throwable te)
           	{
				String tmp = "Error getting the path to PT_HOME.";
           		SetError(tmp, tmp, 282611, oldThreadName, te);
            	return;
           	}

			// Prepend the scripts directory to the script path.
			SetMessage("Appending " + scriptsHome + " to " + script + ".");
            // The quoted name is always taken relative to the scripts directory, even when it
            // looks absolute. Containment is only judged after canonicalization below.
            script =
                scriptsHome
                    + XPSystem.GetDirectorySeparator()
                    + script;
			xpScriptFile = new File(script);
			try
			{
				// Canonicalizing resolves ".." segments, so the check below judges where the path
				// really points; it compares whole path elements.
				script = xpScriptFile.getCanonicalPath();				SetMessage("Full Path to script is: " + script + ".");
			}
			catch(Throwable te)
			{
				String tmp = "Error getting the full path to script.";
				SetError(tmp, tmp, 282611, oldThreadName, te);
				return;
			}

			// Check the basepath of the script.
			if(!Paths.get(script).startsWith(scriptsHome) || script.equals(scriptsHome))
			{
				String tmp = "Script not in scripts directory.";
				SetError(tmp, tmp, 282611, oldThreadName);
				return;
			}

			// Check if the file exists.
			xpScriptFile = new File(script);
            // Only existence is checked here. A missing execute permission shows up later as an
            // IOException from exec.
            if(!xpScriptFile.exists())
            {
                String tmp =
                    "Error trying to run: "
                        + commandLine
                        + ".  Script not found in the scripts directory on the Automation Server.  "
                        + "The scripts directory is located at: "
                        + scriptsHome
                        + ".";
                SetError(tmp, tmp, 282611, oldThreadName);
                return;
            }
        }
        else
        {
            String tmp =
                "Error with command line: Script path must be quoted.";
            SetError(tmp, tmp, -2147467259, oldThreadName);
            return;
        }

        // Remove the quoted script name.
       	String argLine = XPStringUtility.Substring(commandLine, pos + 1);

		StringBuffer result = new StringBuffer();
        StringBuffer errorMessage = new StringBuffer();

        // On failure errorMessage names the token that could not be resolved, and the run stops
        // before any process is started.
        if (this.SubstituteCommandLineTokens(argLine, result, errorMessage))
        {
            argLine = result.toString();

            try
            {
                // A "/" separator selects the Unix branch. There the arguments are split into an
                // argv array, so quoted arguments with spaces arrive as single parameters.
                // Otherwise one command string is passed to exec.
                if("/".equals(XPSystem.GetDirectorySeparator()))
                {
                    /* XP_UNIX */
                    XPArrayList xpSeperatedParams = new XPArrayList();
                    if(!ParseQuotedParams(argLine, xpSeperatedParams, errorMessage))
                    {
                        String tmp = "Error while substituting command line tokens: "+errorMessage.toString();
                        SetError(tmp, tmp, -2147467259, oldThreadName);
                        return;
                    }

                    // The canonical script path becomes the first element, i.e. the program to
                    // run, and the parsed parameters follow in order.
                    xpSeperatedParams.Insert(0, script);

                    String argArray[] = new String[xpSeperatedParams.GetSize()];
                    xpSeperatedParams.ToArray(argArray);

                    // xpScriptFile is the canonical script here, so the child runs with the
                    // script's own directory as its working directory.
                    this.m_process = Runtime.getRuntime().exec(argArray, null, xpScriptFile.getParentFile());
                }
                else
                {
                    /* XP_WIN32 */
                    script = "\"" + script + "\"" + argLine;

                    // The quoted full path followed by the substituted argument text forms one
                    // command string. The environment is inherited because null is passed.
                    this.m_process = Runtime.getRuntime().exec( script, null, xpScriptFile.getParentFile());
                }

            }
            catch(SecurityException e)
            {
                String tmp = "Security exception " + e + " while executing command line.";
                SetError(tmp, tmp, -2147467259, oldThreadName, e);
                return;
            }
            catch(IOException e)
            {
                // All three launch failures are reported with the generic failure code; only the
                // message distinguishes them.
                String tmp = "I/O exception " + e + " while executing script.  Check that file exists or that it has execute permissions.";
                SetError(tmp, tmp, -2147467259, oldThreadName, e);
                return;
            }
            catch(Exception e)
            {
                String tmp = "Unexpected exception " + e + " while executing command line";
                SetError(tmp, tmp, -2147467259, oldThreadName, e);
                return;
            }
		}
		else
		{
			String tmp = "Error while substituting command line tokens: "+errorMessage.toString();
			SetError(tmp, tmp, -2147467259, oldThreadName);
			return;
		}

		if(this.m_process  != null)
		{
			// Both output pipes are drained on their own threads. A child that fills its pipe
			// buffer would otherwise block, and waitFor below would never return.
			new Streamer(this.m_process.getErrorStream(), Streamer.STD_ERR, extOpIntSession, logger).start();
			new Streamer(this.m_process.getInputStream(), Streamer.STD_OUT, extOpIntSession, logger).start();
		}

		if(this.m_process != null)
		{
			// The timeout is in milliseconds, and zero or a negative value means the process may
			// run without limit.
			int timeout = this.m_Operation.GetTimeout();
			SetMessage("Operation has timeout of " + timeout + " ms.");
			if (timeout > 0)
			{
				new Killer(this, timeout).start();
			}
		}

		int exitCode = 0;

		if(this.m_process != null)
		{
			try
			{
				// Blocks this agent's thread until the child exits. The Killer thread, if started,
				// runs alongside during this wait.
				exitCode = this.m_process.waitFor();
			}
			catch(InterruptedException e)
			{
				// Ended and cleared before reporting, so no abandoned process keeps running.
				this.m_process.destroy();
				this.m_process = null;
				String tmp = "Operation has been interrupted with exception: " + e.getMessage();
				SetError(tmp, tmp, 282611, oldThreadName, e);
				return;
			}

			// Cleared after a normal exit, so no later code treats the finished child as still
			// running.
			this.m_process = null;
		}

		if (!this.m_killed)
		{  // process finished on its own, let's see if the exit code indicates success or failure
			// Only exit code 0 counts as success. For example, exit code 3 gives result 282610
			// with "Operation completed with exit code 3", also written to the job log at the
			// error level SetError uses.
			if(exitCode == 0)
			{
				this.m_message = "Process completed successfully; Command line: \"" + this.m_Operation.GetCommandLine() +"\".";
				this.m_result  = 282609;
			}
			else
			{
                this.m_message = "Operation completed with exit code "+exitCode;
                this.m_result  = 282610;
                this.GetInternalSession().JobLogMsg(2, this.m_message);
            }
		}

		this.logger.Info(this.m_message);
		SetResultState(this.m_result, this.m_message);
		Thread.currentThread().setName(oldThreadName);

	}

	/*
	*  Parses the parameters line int parameters, where each parameter can have spaces,
	*  as long as it is enclosed in double quotes.
	*
	*  Return value:
	*     true on success, false on error.
	*/
	private boolean ParseQuotedParams(String _params, XPArrayList _seperatedParams, StringBuffer _errorMessage)
	{
		// Only spaces separate parameters, and a double-quoted section becomes one parameter
		// without its quotes. For example, -v "my file" x yields -v, my file and x. An opening
		// quote with no closing quote makes the call fail.
		String trimedParams = _params.trim();

		// nothing to parse
		if(trimedParams.length() < 1)
			return true;

		int totalCnt = 0;
		for(int curp = 0; curp < trimedParams.length(); curp++)
		{
			char ch = trimedParams.charAt(curp);
			if(ch == ' ')
				continue;

			int nextp = 0;
			if(ch == '\"')
			{
				// A quote that is the last character cannot open a parameter, so it is treated as
				// malformed.
				if(curp + 1 >= trimedParams.length())
				{
					_errorMessage.append("PTExternalOperationAgent failed to separate paramaters.");
					return false;
				}

				nextp = XPStringUtility.IndexOf(trimedParams, '\"', curp+1);
				if(-1 == nextp)
				{
					_errorMessage.append("PTExternalOperationAgent failed to separate paramaters.");
					return false;
				}

				// skip the qoutes
				_seperatedParams.Add(XPStringUtility.Substring(trimedParams, curp+1, nextp));
				// The loop's increment then moves past the closing quote. Text glued directly
				// after it starts a new parameter.
				curp = nextp;
			}
			else
			{
				// Do not allow the line to be malformed.
				if(curp + 1 > trimedParams.length())
				{
					_errorMessage.append("PTExternalOperationAgent failed to separate paramaters.");
					return false;
				}

				// The search starts at the current character, so an unquoted parameter runs up to
				// the next space. Any quotes inside it are kept literally.
				nextp = XPStringUtility.IndexOf(trimedParams, ' ', curp);
				if(-1 == nextp)
				{
					_seperatedParams.Add(XPStringUtility.Substring(trimedParams, curp));
					return true;
				}

				_seperatedParams.Add(XPStringUtility.Substring(trimedParams, curp, nextp));
				curp = nextp;
			}

			totalCnt++;
			// just in case there is a problem with the breakup string
			if(totalCnt > 10000)
			{
				_errorMessage.append("PTExternalOperationAgent counter for parsing params past 10000, check command line.");
				return true;
			}
		}

		return true;
	}


	// Helpers to set messages in external operation agent object, and log files
	private void SetMessage(String _message)
	{
		this.m_message = _message;
		logger.Debug(this.m_message);
		this.GetInternalSession().JobLogMsg(0, this.m_message);
	}

	private void SetError(String _errMsg, String _logMsg, int _errCode, String _threadName)
	{
		this.m_message = _errMsg;
		this.m_result = _errCode;
		this.GetInternalSession().JobLogMsg(2, _logMsg);
		logger.Error(_errMsg);
		SetResultState(_errCode, _errMsg);
		Thread.currentThread().setName(_threadName);
	}

	private void SetError(String _errMsg, String _logMsg, int _errCode, String _threadName, Throwable _e)
	{
		this.m_message = _errMsg;
		this.m_result = _errCode;
		this.GetInternalSession().JobLogMsg(2, _logMsg);
		logger.Error(_e, _errMsg);
		SetResultState(_errCode, _errMsg);
		Thread.currentThread().setName(_threadName);
	}

	/**
	 * Finds each <...> span and replaces the recognized names with values. Text between spans is
	 * copied unchanged. Unknown names such as <foo> match no case, so they are copied as written.
	 * Returns false only when getting a value throws.
	 */
	boolean
	SubstituteCommandLineTokens(
		String          commandline,
		StringBuffer    result,
		StringBuffer    errorMessage
		)
	{
		String[]  tokens = new String[]{
				    "<user_id>",
					"<security_token>",
					"<job_id>",
					"<operation_id>",
					"<last_job_runtime>"
			};

		final int user_id = 0;
		final int security_token = 1;
		final int job_id = 2;
		final int operation_id = 3;
		final int last_job_runtime = 4;

		int           p = 0;
		int           pr;
		int           pfrom = 0;
		String        src = commandline;
		StringBuffer  dst = result;
		char          right = '>';
		char          left = '<';
		// the substituted line is kept out of the log when it carries a security token
		boolean       hasSecret = false;

		while ( p >= 0 )
		{
			p = src.indexOf( left, p );
			if ( p >= 0 )
			{
				pr = src.indexOf( right, p + 1 );
				if ( pr >= 0 )
				{
					String token = src.substring( p, pr+1);

					/*
					Substitute token.
					*/

					int last = token.length() -1;
					// Narrows to the last '<' before the '>'. In "x <<job_id>", p starts at 2 and
					// the token <<job_id>; one pass gives <job_id> with p 3. The first '<' then
					// falls into the literal text copied before the value.
					for(;;)
					{
						int k = token.indexOf(left, 1);
						if(k < 0 || k == last)
							break;

						token = token.substring(k);
						p += k;
					}

					String originalToken = token;

					int i;
					// Matching is exact and case-sensitive. No match leaves i equal to
					// tokens.length, which no case handles.
					for ( i = 0; i < tokens.length; i++ )
					{
						if ( token.equals( tokens[i] ))
						{
							break;
						}
					}

					try
					{
						switch ( i )
						{
							// <user_id>
							case user_id :
							{
								IPTUser user = this.GetSession().GetUser();
								int userID = ((IPTServerContext)user).GetObjectID();
								token = String.valueOf(userID);
							}
							break;

							// <security_token>
							case security_token :
							{
								// Marks the line as holding a secret, so only the unsubstituted
								// form is logged at the end.
								token = this.GetSession().GetToken(5000);
								hasSecret = true;
							}
							break;

							// <job_id>
							case job_id :
							{
								token = String.valueOf(this.GetJobID());
							}
							break;

							// <operation_id>
							case operation_id :
							{
								token = String.valueOf(((IPTServerContext)this.m_Operation).GetObjectID());
							}
							break;

							// <last_job_runtime>
							case last_job_runtime :
							{
								token = this.GetLastJobRuntimeAsString();
							}
							break;
						}
					}
					catch (Exception e )
					{
						// The message names the token as it appeared in the command line, before
						// any replacement.
						errorMessage.append( "PTExternalOperationAgent failed to substitute token " + originalToken );
						return false;
					}

					/*
					Appand substituded content.
					*/

					dst.append( src.substring( pfrom, p ));

					boolean
					needquotes;

					// Only on Windows is a value containing '|' wrapped in quotes unless it
					// already begins and ends with one. For example, a|b becomes "a|b". On Unix
					// the value is inserted as is.
					if("/".equals(XPSystem.GetDirectorySeparator()))
					{
						/* XP_UNIX */
						needquotes = false;
					}
					else
					{
						/* XP_WIN32 */
						needquotes = (   token.indexOf('|') >= 0
                                            && ( token.charAt(0) != '\"'
                                            || token.charAt(token.length()-1) != '\"'));
					}

					if ( needquotes )
					{
						dst.append( '\"' );
					}

					dst.append( token );

					if ( needquotes )
					{
						dst.append( '\"' );
					}

					/*
					Goto next token.
					*/

					p = pr + 1;
					pfrom = p;
				}
				else
				{
					// pr is -1 here, which ends the while loop. The unmatched '<' and everything
					// after it are copied unchanged by the final append.
					p = pr;
				}
			}
		}

		// append rest of commandline
		dst.append( src.substring( pfrom ));

		// The raw command line is always logged. The substituted form is logged only when no
		// security token was inserted.
		this.logger.Info("PTExternalOperationAgent command line: \"" + commandline+"\" {extop trace}");
		if (!hasSecret)
		{
			this.logger.Info("PTExternalOperationAgent substituted: \"" + result + "\" {extop trace}");
		}

		return true;
	}

	/**
	 * Returns N/A when there is no job, when the job was created under five minutes ago, or when
	 * its history has no qualifying run. Otherwise it returns the latest run start, quoted.
	 */
	private String GetLastJobRuntimeAsString()
	{
		if (-1 == this.GetJobID())
		{
			return new String("N/A");
		}
		IPTObjectManager jobManager = this.GetSession().GetScheduler().GetScheduledJobs();
		IPTQueryResult qry = jobManager.QuerySingleObject(this.GetJobID());
		XPDateTime createdTime = qry.ItemAsXPDateTime(0, 64);
		long now = System.currentTimeMillis();
         // For example, a job created at 10:00:00 and queried at 10:03:00 gives c05 of 10:05:00.
         // That is still after now, so the method returns N/A.
         long c05 = createdTime.GetTimeInMilliSeconds() + 300000; // 5 minutes
		boolean justcreated = (c05 >  now);
		if(justcreated)
		{
			return new String("N/A");
		}

		IPTQueryResult qryh = this.GetSession().GetScheduler().QueryJobHistory(createdTime, new XPDateTime(now), this.GetJobID());

		if((null == qryh) || (qryh.RowCount()==0))
		{
			return new String("N/A");
		}

		// latest start time among the history rows, skipping statuses 1, 5, 6 and 7
		long maxruntime = createdTime.GetTimeInMilliSeconds();
		int i = qryh.RowCount();
		while(i-- > 0)
		{
			int status = qryh.ItemAsInt(i, 524288);
			switch(status)
			{
			case 1:
			case 5:
			case 6:
			case 7:
				break;
			default:
				XPDateTime runtime = qryh.ItemAsXPDateTime(i, 131072);
				if(runtime.GetTimeInMilliSeconds() > maxruntime)
				{
					maxruntime = runtime.GetTimeInMilliSeconds();
				}
			}
		}

		if(maxruntime == createdTime.GetTimeInMilliSeconds())
		{
			return new String("N/A");
		}
		XPDateTime dt = new XPDateTime(maxruntime);

		// The quotes keep the date as one argument even if its text has spaces. ParseQuotedParams
		// on Unix treats it as one quoted parameter.
		return new String("\"" + dt.toString() + "\"");

	} // end of GetLastJobRuntimeAsString()



}
