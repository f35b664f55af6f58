package com.lansadex.automationserver.util;

import com.lansadex.openfoundation.util.XPDateFormat;
import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openkernel.log.IOKLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Thread that reads a stream line by line and logs each line at Error or Info by message type. It
 * optionally records each line with a timestamp.
 */
public class StreamProcessor extends Thread
{
    private InputStream m_is;            // The stream we're processing
    private IOKLogger   m_logger;        // The logger we're using for this job
    private RollingStringArray m_rsa = null;
    public static final int OUTPUT = 0;
    public static final int ERROR = 1;
    private int m_MsgType;

    /*
     * Constructor
     * 
     * @param    _is         the stream we want to process
     * @param    _logger     the logger for this object
     * @param    _Msgtype    Is this stream the OUTPUT stream or the ERROR stream
     * @param    _rsa        The RollingStringArray we want to keep a concise history of messages in
     * 
     * */
    public StreamProcessor( InputStream _is, IOKLogger _logger, int _Msgtype, RollingStringArray _rsa )
    {
        m_is = _is;
        m_logger = _logger;
        m_MsgType = _Msgtype;
        m_rsa = _rsa;
    }

    /*
     * The main loop.
     * 
     * @return   none
     * */
    public void run( )
    {
        // The tag marks which stream a recorded line came from when stdout and stderr are recorded
        // in the same array.
        String strTag = ( ERROR == m_MsgType ) ? " (STDERR DUMP):" : " (STDOUT DUMP):";
        try
        {
            InputStreamReader isr = new InputStreamReader( m_is );
            BufferedReader br = new BufferedReader( isr );

            String line = null;
            // Runs until end of stream. An IOException ends the thread quietly, keeping whatever
            // was already logged.
            while ( ( line = br.readLine( ) ) != null )
            {
                if ( ERROR == m_MsgType )
                    m_logger.Error( line );
                else
                    m_logger.Info( line );

                // Add the entry to the rolling string array if there is one ( record any CMD stdout/stderr )
                if ( null != m_rsa )
                {
                    // The timestamp is taken when the line is read, not when it was written to the
                    // stream.
                    XPDateTime xpdt = new XPDateTime( );
                    XPDateFormat xpdf = XPDateFormat.GetDateTimeInstance( 3, 3 );
                    String strDateTime = xpdf.Format( xpdt );

                    String strLogLine = new StringBuffer().append(strDateTime).append(strTag).append(line).toString();
                    m_rsa.Add( strLogLine );
                }
            }
        }
        catch ( IOException ex )
        {
        }
    }
}
