package com.lansadex.automationserver.util;

import com.lansadex.automationserver.server.AutomationServerConfig;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openfoundation.util.XPStringUtility;
import com.lansadex.openkernel.exceptions.OKConfigInvalidNameException;
import com.lansadex.openkernel.exceptions.OKConfigItemNotFoundException;
import com.lansadex.openkernel.exceptions.OKConfigNullValueException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * Command-line client that sends a command to an Automation Server instance
 * and prints the response.
 *
 * This client takes the following parameters:
 *  args[0] = server side command
 *  args[1] = configuration path
 *  args[2] = server instance name (optional)
 */
public class Client {
    
    private Socket                  m_Socket        = null;
    
    private int                     m_AutoSrvPort   = -1;
    private String                  m_AutoSrvHost   = null;
    
    // Default constructor.  Connects to automation server on 'localhost' at the configured port.
    public Client( )
    {
        m_AutoSrvPort = GetDefaultPort( );
        m_AutoSrvHost = "localhost";
    }

    public Client( String host, String server )
    {
        m_AutoSrvPort = ( ( null == server ) ? GetDefaultPort( ) : GetDefaultPort( server ) );
        m_AutoSrvHost = "localhost";
    }

    public Client( String host, int port )
    {
        if ( -1 == port )
            m_AutoSrvPort = GetDefaultPort( );
        else
            m_AutoSrvPort = port;

        m_AutoSrvHost = host;
    }
    
    // Returns the port number of the named server (by default the configured server name) from the
    // automation server configuration.
    public static int GetDefaultPort( String server )
    { 
        // The return value is discarded. The call comes first so that the instance is obtained
        // before getConfig is read.
        PTAutomationServer.GetInstance();
        AutomationServerConfig config = PTAutomationServer.getConfig();
        return config.getPortNumber( ( null == server ) ? config.getServerName( ) : server );
    }

    public static int GetDefaultPort( )
    {
        return GetDefaultPort( null );
    }
    
    // Parse each line of the returned string to get information about the server.
    
    public String QueryAutomationServer( String query )
    {
        Socket socket = null;
        // Each readLine below waits at most 10 seconds, the socket timeout, and a timeout surfaces
        // as an IOException.
        try {
            // open a socket connection to the automation server
                socket = new Socket( m_AutoSrvHost, m_AutoSrvPort );
                
            // Set timeout to 10 seconds
            socket.setSoTimeout(10000);
                
            // open I/O streams for objects
                BufferedReader input = new BufferedReader( new InputStreamReader( socket.getInputStream( )  ) );
            BufferedWriter output = new BufferedWriter( new OutputStreamWriter( socket.getOutputStream( ) ) );

                // write the query to the socket
                output.write( query  );
                // The query goes out as one newline-terminated line. It is flushed before any
                // reply is read, or the reads below would wait on data still in the buffer.
                output.newLine( );
                output.flush( );
                String s = "";
                String buff;

            // Show state summary for reporting.

                if ( 0 != XPStringUtility.CompareIgnoreCase( query, "server-state-summary" ) ) 
                {
                    // Any query other than server-state-summary returns the reply verbatim, each
                    // line newline-terminated, until the server closes the stream.
                    while ( ( null != s ) && ( null != ( buff = input.readLine( ) ) ) )
                    {
                        s = s.concat( buff  + "\n" );                    
                    }
                }
               
                else
                {
                    
                    // The summary reply is read by position. Lines 2, 4, 5 and 6 are used and the
                    // rest skipped, so the server's line order must match. Line 2 must parse as a
                    // long for XPDateTime.
                    try 
                    {
                        input.readLine();                                                       // query part 1, skipped
                        String strServerStartTime = input.readLine();                           // query part 2. When did it start up?
                        input.readLine();                                                       // query part 3, skipped
                        String strServerPort = input.readLine();                                // query part 4. What port is this server running on?       
                        String strServerName = input.readLine();                                // query part 5. What Server is it?
                        String strServerNumJobs = input.readLine();                             // query part 6. How many jobs have been sent to the server?
                        input.readLine();                                                       // query part 7, skipped
                        input.readLine();                                                       // query part 8, skipped
                    
                        s = "Automation Server \"" + strServerName + "\" on port " + strServerPort + " has processed " + strServerNumJobs + " jobs since " + ( new XPDateTime( Long.parseLong( strServerStartTime  ) ).ToString() );
                                
                        // Read the rest of the response.
                    
                        while ( null != input.readLine( ) )
                        {
                        }
                    }
                    // Handle any hard core disconnects from the server.  These would occur 
                    // for reasons such as the client timing out waiting for the response
                        
                    catch( IOException io )
                    {
                        // A timeout or disconnect during the summary gives this message rather
                        // than null.
                        s = "Unable to communicate with server.";
                    }
                }

                output.close( );
                return s;
        }
        catch(IOException ex) 
        {
            // Any other IOException, including a read timeout outside the summary path, returns
            // null, which main reports as a failed connection.
            try {
                if ( null != socket )
                    socket.close( );
            }
            catch ( IOException cex ) {
            }
            return null;
        }
    }

    // Executes the client to accomplish the task described in the command line parameters.
    public static void main( String[] args )
    {
        int nNumArgs = args.length;
        String strHostName = "localhost";
        String sConfigPath = null;
        String strServerName = null;

        // Exactly two or three arguments are accepted. An empty third argument counts as no server
        // name.
        if ( ( 2 != nNumArgs ) && ( 3 != nNumArgs ) )
        {
            System.err.println( "Illegal number of parameters.");
            System.err.println( "Usage: 'client <command> <config path> <optional server name>'" );
            return;
        }
        else
        {
            sConfigPath = args [ 1 ];
            if ( ( 3 == nNumArgs ) && ( false == args[ 2 ].equals( "" ) ) )
            {
                strServerName = args[ 2 ];
            }

        // Must come before the Client is built, since its constructor reads the port from the
        // server configuration.
        PTAutomationServer.GetInstance().InitForJob( sConfigPath );

        try {
                Client client = new Client( strHostName, strServerName );
            String response = client.QueryAutomationServer( args[ 0 ] );
            if ( null == response )
                System.err.println( "Failed to connect to Automation Server instance." );
            else
                System.out.println( response );
            }
            catch ( OKConfigNullValueException e ) {
                System.err.println("Null Value: Failed to find settings for server "+ "\""+strServerName+"\"");
            }
            catch ( OKConfigItemNotFoundException e ) {
                System.err.println("Item not found: Failed to find settings for server "+ "\""+strServerName+"\"");
            }
            catch ( OKConfigInvalidNameException e ) {
                System.err.println("Invalid Name: Failed to find settings for server "+ "\""+strServerName+"\"");
            }

        }
        
        System.exit( 0 );
    }
}
