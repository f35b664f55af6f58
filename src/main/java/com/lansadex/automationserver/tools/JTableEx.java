/*
 * Uses each cell's own value, as text, for the tooltip under the mouse.
 */
package com.lansadex.automationserver.tools;

import com.lansadex.openfoundation.util.XPConvert;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableModel;

class JTableEx extends JTable
{
    public JTableEx(TableModel t)
    {
        super(t);
    }
        
    public String getToolTipText(MouseEvent event)
    {
        Point p = event.getPoint();
        int nColumnIndex = columnAtPoint(p);
        int nRowIndex = rowAtPoint(p);        
        
        // Outside any row or column the tooltip is empty.
        if ((-1 == nColumnIndex)||(-1 == nRowIndex))
        {
            return "";
        }
        
        return XPConvert.ToString(getValueAt(nRowIndex,nColumnIndex));
    }
    
    
}
