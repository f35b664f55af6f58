package com.lansadex.automationserver.util;

import com.lansadex.openfoundation.util.XPArrayList;

/**
 * RollingStringArray
 * 
 * This class allows a client to create a rolling array of string values which
 * clients can push strings into on a rolling index.  ie; Push 30 strings into
 * an array with 3 locations.  The first three strings will be lost in favor
 * of the new strings rolling through as they are pushed onto the array.
 */
public class RollingStringArray
{
    public int              m_nInitSize    = 10;   // number of strings held in the rolling array
    public XPArrayList      m_xpStrings    = null;
    public int              m_nCursor      = 0;

    /**
     * RollingStringArray
     *
     * Constructor
     *
     * @param   nInitSize   the number of strings to hold in the array. This is size
     *                      of the rolling log at any point in time.
     */
    public RollingStringArray( int nInitSize )
    {
        // nInitSize must be at least 1. The list is pre-filled with nulls so that Add can
        // overwrite any slot by index.
        m_nInitSize = nInitSize;
        m_xpStrings = new XPArrayList( );
        for ( int i = 0; i < m_nInitSize; i++ )
            m_xpStrings.Add( null );
    }

    /**
     * Add
     *
     * Insert a element into the data structure.  This will replace the oldest
     * element in the array.
     *
     * @param   strLine the rolling string to replace the oldest current string.
     */
    public synchronized void Add( String strLine )
    {
        // m_nCursor always points at the oldest slot, the next one to overwrite, and wraps to 0
        // after the last.
        m_xpStrings.SetElement( m_nCursor, strLine );
        m_nCursor++;
        if ( m_nInitSize == m_nCursor )
            m_nCursor = 0;
    }

    /**
     * DumpToXPArrayList
     *
     * Dump the entire array with the oldest item first and the latest log
     * line at the tail of the array.  Does not include null elements.
     *
     * @return  an XPArrayList holding all the strings in the array.
     */
    public XPArrayList DumpToXPArrayList( )
    {
        String strLine = null;
        XPArrayList xpDump = new XPArrayList( );
        // Reading from the cursor to the end, then from 0 up to the cursor, yields oldest first.
        // Example with size 3 after adding a, b, c, d: slots are [d, b, c], cursor is 1, and the
        // dump gives b, c, d.
        for ( int i = m_nCursor; i < m_nInitSize; i++ )
        {
            strLine = ( String ) m_xpStrings.GetElement( i );
            if ( null != strLine )
                xpDump.Add( strLine );
        }
        for ( int i = 0; i < m_nCursor; i++ )
        {
            strLine = ( String ) m_xpStrings.GetElement( i );
            if ( null != strLine )
                xpDump.Add( strLine );
        }
        return xpDump;
    }
}
