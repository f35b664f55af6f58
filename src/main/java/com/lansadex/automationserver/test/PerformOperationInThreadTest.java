/*
 * Command-line harness that runs one job operation on the current thread, outside the job shell,
 * and reports the outcome. main parses a class ID, an object ID, a config folder and an optional
 * output file, then calls the constructor, setUp and testOperation in that order. The constructor
 * initialises the automation server from the config folder, setUp connects a session, and
 * testOperation builds the operation through PTOperationFactory's unit-test constructor and
 * FindMatchingOperation. Init and PerformOperation run while a JobLogListener echoes log messages
 * to standard output. The result code and final message come back in a property bag, which main
 * can save to the output file, and the process exits with the result code.
 */
package com.lansadex.automationserver.test;

import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.automationserver.shell.PTOperationFactory;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openfoundation.util.IXPPropertyBag;
import com.lansadex.openfoundation.util.XPConvert;
import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openfoundation.util.XPException;
import com.lansadex.openfoundation.util.XPPropertyBag;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.server.IPTSession;
import com.lansadex.server.PortalObjectsFactory;

public class PerformOperationInThreadTest
{

    private IOKLogger logger;

    String m_name;

    IPTSession m_ptSession;

    /**
     * m_classid is passed to the factory as the operation ID and m_objectid as the object ID.
     */
    protected int m_classid;

    protected int m_objectid;

    public PerformOperationInThreadTest(String name, int classid, int objectid, String sConfigPath)
    {
        InternalConstructorHelper(name, classid, objectid, sConfigPath);
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * Both IDs are converted before the shared helper runs, so if a conversion throws, the server
     * is never initialised.
     */
    public PerformOperationInThreadTest(String name, String strClassid, String strObjectid, String sConfigPath)
    {
        int iClassID = XPConvert.ToInteger(strClassid);
        int iObjectID = XPConvert.ToInteger(strObjectid);
        InternalConstructorHelper(name, iClassID, iObjectID, sConfigPath);
    }

    private void InternalConstructorHelper(String name, int classid, int objectid, String sConfigPath)
    {
        m_name = name;
        m_classid = classid;
        m_objectid = objectid;
        // The server is initialised at construction time, before setUp connects a session.
        PTAutomationServer.GetInstance().InitForJob(sConfigPath);
        logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.AutomationServerTest,
                PerformOperationInThreadTest.class);
    }

    public void setUp()
    {
        // Must run before testOperation: the factory resolves every operation through this
        // session, and test operations need it for GetJobSession.
        m_ptSession = PortalObjectsFactory.CreateSession();
        m_ptSession.Connect("Administrator", "", null);

    }

    public IXPPropertyBag testOperation()
    {
        int result = -1;
        String message = "";
        IXPPropertyBag pbag = new XPPropertyBag();
        // The current time serves as the job start time given to the factory.
        long now = new XPDateTime().GetTimeInMilliSeconds();
        // Constructing the listener registers it as the log receiver and turns on info messages
        // for the Agent component, which are then printed to standard output.
        JobLogListener j = new JobLogListener();

        // Unit-test constructor, so the job and instance IDs are both 0.
        PTOperationFactory opFactory = new PTOperationFactory(m_ptSession, now);

        // Calls FindMatchingOperation directly, so SetInfo is not applied as it would be through
        // GetOperation. Unsupported IDs throw PTException here, before Init runs.
        PTAbstractOperation op = opFactory.FindMatchingOperation(m_classid, m_objectid);

        // Saved so the finally block can restore the thread name even when Init or
        // PerformOperation throws.
        String oldThreadName = Thread.currentThread().getName();
        try {
            logger.Info("=== SETTING UP " + getName() + " ===");
            op.Init();
            logger.Info("=== RUNNING " + getName() + " ===");
            op.PerformOperation();
            logger.Info("=== COMPLETED " + getName() + " ===");
        } finally {
            Thread.currentThread().setName(oldThreadName);

            // The listener waits about a second before disabling info logging, so messages still
            // arriving can be printed.
            j.EnableLogging(false);
        }
        
        // Reached only after a normal return; if the operation throws, the exception propagates to
        // main and this bag is never returned.
        result = op.GetResultCode();
        message = op.GetResultMessage();
        pbag.Write("RESULT_CODE", result);
        pbag.Write("FINAL_MESSAGE", message);
        return pbag;

    }

    public void tearDown()
    {
    }

    public static void main(String[] args)
    {
        int result = -1;
        IXPPropertyBag pbag = new XPPropertyBag();

        int classid = 0;
        int objectid = 0;
        String outfile = null;
        String sConfigFolder = null;

        // Exactly three or four arguments are accepted. result becomes 1 only when they parse,
        // which gates the run; otherwise it stays -1 and becomes the exit code.
        if (args.length == 3)
        {
            // just the three arguments
            try
            {
                classid = XPConvert.ToInteger(args[0]);
                objectid = XPConvert.ToInteger(args[1]);
                sConfigFolder = args[2];
                result = 1;
            } catch (Exception e)
            {
                System.out
                        .println("Invalid command line arguments (shall be classid objectid configfolder [outfile]): "
                                + args[0]
                                + " "
                                + args[1]
                                + " "
                                + args[2]);
            }
        } else if (args.length == 4)
        {
            try
            {
                classid = XPConvert.ToInteger(args[0]);
                objectid = XPConvert.ToInteger(args[1]);
                sConfigFolder = args[2];
                outfile = args[3];
                result = 1;
            } catch (Exception e)
            {
                System.out
                        .println("Invalid command line arguments (shall be classid objectid configfolder [outfile]): "
                                + args[0]
                                + " "
                                + args[1]
                                + " "
                                + args[2]
                                + " "
                                + args[3]);
            }
        } else
        {
            System.out
                    .println("Invalid number of command line arguments (shall be classid objectid configfolder [outfile]): "
                            + args.length);

        }

        if (result > 0)
        {
            PerformOperationInThreadTest test = new PerformOperationInThreadTest("PERFORM OPERATION " + classid + ":"
                    + objectid + " TEST", classid, objectid, sConfigFolder);
            // Pre-filled so that an exception in setUp or testOperation still leaves a result code
            // of 0 and a message to save.
            pbag.Write("RESULT_CODE", 0);
            pbag.Write("FINAL_MESSAGE", "Fatal unknown error (sorry)");

            try
            {
                test.setUp();
                pbag = test.testOperation();
                // On success the exit code becomes the operation's own result code, for example
                // 282609 from TestOperationLazyWait.
                result = pbag.ReadAsInt("RESULT_CODE");
            } catch (Exception e)
            {
                System.out.println("=== " + test.getName() + " FAILED WITH EXCEPTION: " + e + " ===");
                String stackTrace = new XPException(e).GetStackTrace();
                System.out.println(stackTrace);
                // Only the message is overwritten, so after an exception the bag keeps RESULT_CODE
                // 0 while the process exits with 1.
                pbag.Write("FINAL_MESSAGE", stackTrace);
            } finally
            {
                try
                {
                    test.tearDown();
                } catch (Exception e)
                {
                }
            }
        }

        try
        {
            // Nothing is written when the arguments were invalid, because outfile is set only
            // after both IDs convert.
            if (null != outfile)
            {
                pbag.SaveToFile(outfile);
                System.out.println("=== Wrote property bag to outfile " + outfile);
            }
        } catch (XPException e)
        {
            System.out.println("Couldn't save output bag to file!");
            System.out.println(e.GetStackTrace());
        }
        // Exit status is -1 for bad arguments, 1 when the test threw, and otherwise the
        // operation's result code.
        System.exit(result);
    }
}
