/*
 * Gives every table model a Client, built from a host and port or from Client's no-argument
 * constructor, which subclasses query for rows.
 */
package com.lansadex.automationserver.tools;

import com.lansadex.automationserver.util.Client;

import javax.swing.table.AbstractTableModel;

abstract class AbstractTableModelEx extends AbstractTableModel 
{
   Client m_Client = null;
   
   public AbstractTableModelEx (String host, int port)
        {
       m_Client = new Client(host, port);
    }
   
   public AbstractTableModelEx ()
    {
       m_Client = new Client();
    }
}
