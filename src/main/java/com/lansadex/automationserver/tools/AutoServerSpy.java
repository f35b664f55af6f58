/*
 * Shows a live view of an automation server at a host and port in a Swing window with three
 * stacked tables: active jobs, recent jobs and the server list. Each table reads from its own
 * model, and each model fetches fresh data when GetData is called. The constructor builds the
 * tables and fetches the server list once to title the window. After that, main calls run(), which
 * refetches all three models on a timer, logs jobs that have left the active list, and redraws the
 * tables. The menu, run on the Swing event thread, shares bPause and m_nRefreshInterval with that
 * loop and adds copy, save and column-fit commands.
 */
package com.lansadex.automationserver.tools;

import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.server.PTJobRecord;
import com.lansadex.automationserver.util.Client;
import com.lansadex.openfoundation.util.IXPEnumerator;
import com.lansadex.openfoundation.util.XPArrayList;
import com.lansadex.openfoundation.util.XPConvert;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class AutoServerSpy
extends JFrame {
	/**
	 * Package-private so the menu, the key actions and cleanUpOldActiveJobs can reach its
	 * previous-key map, its row array and its log writer.
	 */
	ActiveJobsModel activeJobs = null;
	private RecentJobsModel recentJobs = null;
	private ServerListModel serverList = null;
	JTableEx activeJobsTable = null;
	JTableEx recentJobsTable = null;
	JTableEx serverListTable = null;
	private JPanel topPanel = null;
	/**
	 * Written by the Pause menu item on the event thread and read by run() on the main thread.
	 * While it is true, data is still fetched and logged, but the tables are not redrawn.
	 */
	volatile boolean bPause = false;
	/**
	 * Milliseconds between refreshes. run() reads it on each pass, so a new value from
	 * RefreshFrame takes effect after the current sleep ends.
	 */
	int m_nRefreshInterval = 3000;

	public AutoServerSpy(String host, int port) {
		super("Automation Server Spy - " + host + ":" + port);
		topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());
		getContentPane().add(topPanel);
		JMenuBar menuBar = new SpyMenu(this);
		setJMenuBar(menuBar);
		this.activeJobs = new ActiveJobsModel(host, port);
		this.activeJobsTable = new JTableEx(this.activeJobs);
		this.activeJobsTable.setPreferredScrollableViewportSize(
				new Dimension(500, 100));

		// One action key is bound to both Ctrl+M and Alt+M in this table's input map, so both
		// strokes run the same action.
		String strEventMapKey = "copy progress message";
		Action tableAction = new tableAction_ActiveJobs_CopyProgressMessage(this);
		this.activeJobsTable.getInputMap().put(
				KeyStroke.getKeyStroke(KeyEvent.VK_M, 
						ActionEvent.CTRL_MASK), strEventMapKey);
		this.activeJobsTable.getInputMap().put(
				KeyStroke.getKeyStroke(KeyEvent.VK_M, 
						ActionEvent.ALT_MASK), strEventMapKey);
		this.activeJobsTable.getActionMap().put(strEventMapKey, tableAction);

		// This key is reused for all three tables. Each table has its own input and action maps,
		// so the same name leads to a different copy action per table.
		strEventMapKey = "copy row";
		tableAction = new tableAction_ActiveJobs_CopyRow(this);
		this.activeJobsTable.getInputMap().put(
				KeyStroke.getKeyStroke(KeyEvent.VK_C, 
						ActionEvent.CTRL_MASK), strEventMapKey);
		this.activeJobsTable.getInputMap().put(
				KeyStroke.getKeyStroke(KeyEvent.VK_C, 
						ActionEvent.ALT_MASK), strEventMapKey);
		this.activeJobsTable.getActionMap().put(strEventMapKey, tableAction);
		JScrollPane scrollPane1 = new JScrollPane(this.activeJobsTable);
		// scrollPane1 is later put into splitPaneH, and a Swing component has only one parent, so
		// that move takes it out of topPanel. The split pane added below then fills the center.
		this.topPanel.add(scrollPane1, "Center");

		this.recentJobs = new RecentJobsModel(host, port);
		this.recentJobsTable = new JTableEx(this.recentJobs);
		this.recentJobsTable.setPreferredScrollableViewportSize(
				new Dimension(500, 200));
		// strEventMapKey still holds "copy row", so this and the server-list binding use the same
		// key name as the active table.
		tableAction = new tableAction_RecentJobs_CopyRow(this);
		this.recentJobsTable.getInputMap().put(
				KeyStroke.getKeyStroke(KeyEvent.VK_C, 
						ActionEvent.CTRL_MASK), strEventMapKey);
		this.recentJobsTable.getInputMap().put(
				KeyStroke.getKeyStroke(KeyEvent.VK_C, 
						ActionEvent.ALT_MASK), strEventMapKey);
		this.recentJobsTable.getActionMap().put(strEventMapKey, tableAction);
		JScrollPane scrollPane2 = new JScrollPane(this.recentJobsTable);

		this.serverList = new ServerListModel(host, port);
		this.serverListTable = new JTableEx(this.serverList);
		this.serverListTable.setPreferredScrollableViewportSize(
				new Dimension(500, 70));
		tableAction = new tableAction_ServerList_CopyRow(this);
		this.serverListTable.getInputMap().put(
				KeyStroke.getKeyStroke(KeyEvent.VK_C, 
						ActionEvent.CTRL_MASK), strEventMapKey);
		this.serverListTable.getInputMap().put(
				KeyStroke.getKeyStroke(KeyEvent.VK_C, 
						ActionEvent.ALT_MASK), strEventMapKey);
		this.serverListTable.getActionMap().put(strEventMapKey, tableAction);
		JScrollPane scrollPane3 = new JScrollPane(this.serverListTable);

		// Both splits are vertical, so the "left" parts stack top to bottom: active jobs, recent
		// jobs, then server list.
		JSplitPane splitPaneH = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		JSplitPane splitPaneH2 = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitPaneH.setLeftComponent(scrollPane1);
		splitPaneH.setRightComponent(splitPaneH2);
		splitPaneH2.setLeftComponent(scrollPane2);
		splitPaneH2.setRightComponent(scrollPane3);
		this.topPanel.add(splitPaneH);
		// Closing the window ends the process along with the run() loop.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		pack();
		// The server list must be fetched before row 0, column 0 is read for the title. Before the
		// first GetData the model has no data.
		this.serverList.GetData();
		String strServerName = XPConvert.ToString(this.serverList.getValueAt(0, 0));
		setTitle("Automation Server Spy - " + strServerName + " on " + host 
				+ ":" + port);
		setVisible(true);
	}

	/**
	 * Runs forever on the thread that calls it, so main never returns from here. Each pass sleeps
	 * first, then refetches, then reconciles and redraws. An interrupt only cuts the sleep short.
	 */
	public void run() {
		while (true) {
			try {
			     Thread.sleep(m_nRefreshInterval);
			} catch (InterruptedException ex) {
			}
			this.activeJobs.GetData();
			this.recentJobs.GetData();
			this.serverList.GetData();
			// Must follow both GetData calls. It compares the previous active-job keys with the
			// fresh active rows and looks up ended jobs in the fresh recent rows.
			cleanUpOldActiveJobs();
			if (!bPause) {
				this.activeJobsTable.updateUI();
				this.recentJobsTable.updateUI();
				this.serverListTable.updateUI();
				this.repaint();
			}
		}    	
	}
	
	// Logs jobs that are no longer active, using their record from the recent jobs list.
	public void cleanUpOldActiveJobs() {
		XPArrayList xpKeysToRemove = new XPArrayList();
		// The keys are job IDs. Each one missing from the current active rows is collected and
		// removed only after the enumeration ends. For example, with keys {5, 7} and active rows
		// holding only 7, job 5 is logged if a recent record exists, then dropped.
		IXPEnumerator enumerator = activeJobs.m_xpActiveJobsPrevious.GetKeys();
		while (enumerator.MoveNext()) {
			int nJobID = XPConvert.ToInteger(enumerator.GetCurrent());
			boolean bFound = false;
			int nNumActiveJobs = activeJobs.data.length;
			for (int i = 0; i < nNumActiveJobs; i++) {
			       int nTempJobID = activeJobs.data[i].jobID;
			       if (nTempJobID == nJobID) {
			   		bFound = true;
			   		break;
			       }
			   }
			
			if (false == bFound) {
				// The key is queued for removal whether or not a recent record is found, so a job
				// is logged at most once. A job with no recent record is dropped silently.
				xpKeysToRemove.Add(new Integer(nJobID));
			       int nNumRecentJobs = recentJobs.data.length;
				for (int i = 0; i < nNumRecentJobs; i++) {
				       PTJobRecord record = recentJobs.data[i];
				       int nTempJobID = record.jobID;
				       if (nTempJobID == nJobID) {		    
				  			String strJobID = XPConvert.ToString(nJobID);
							String strName = recentJobs.getValueAtFromRecord(record, RecentJobsModel.COLID_NAME);
							String strState = recentJobs.getValueAtFromRecord(record, RecentJobsModel.COLID_STATE);
							String strStartTime = recentJobs.getValueAtFromRecord(record, RecentJobsModel.COLID_START_TIME);
							String strEndTime = recentJobs.getValueAtFromRecord(record, RecentJobsModel.COLID_END_TIME);
							String strExecTime = recentJobs.getValueAtFromRecord(record, RecentJobsModel.COLID_EXEC_TIME);
							// For job 5 this gives, for example: Job 5 began at S, ended at E (X)
							// with a status of "Done".
							String strMessage = "Job " + strJobID + " began at " + strStartTime 
								+ ", ended at " + strEndTime + " (" + strExecTime + ") with a status "
								+ "of \"" + strState + "\".";
							// Fields follow the active-jobs column order, with N/A for columns the
							// recent record lacks. That gives 11 tab-separated fields, with the
							// built message in the last one, matching column 10 of the active
							// table.
							String strRow = "";
							strRow += strJobID + "\t";
							strRow += strName + "\t";
							strRow += strState + "\t";
							strRow += "N/A" + "\t";
							strRow += "N/A" + "\t";
							strRow += "N/A" + "\t";
							strRow += strStartTime + "\t";
							strRow += "N/A" + "\t";
							strRow += "N/A" + "\t";
							strRow += "N/A" + "\t";
							strRow += strMessage;
							// Each log line starts with the date tag and a tab, ahead of the 11
							// row fields.
							AutoServerSpyUtils.WriteLine(activeJobs.m_fileActiveLogsLog, AutoServerSpyUtils.GetCurrentDateTag() + "\t" + strRow, true);
							// Only the first recent record with a matching ID is logged.
							break;
				       }				    	   
				   }

			}
		}
		int nNumKeysToRemove = xpKeysToRemove.GetSize();
		for (int i = 0; i < nNumKeysToRemove; i++) {
			  activeJobs.m_xpActiveJobsPrevious.RemoveElement(xpKeysToRemove.GetElement(i));
		}
	}	

	public static void main(String[] args) {
		String strServerName = null;
		if (2 == args.length)
			strServerName = args[1];
		// The first argument is the config path, read as util.Client reads it; the optional second
		// only picks the port, and the host stays localhost.
		PTAutomationServer.GetInstance().InitForJob(args[0]);
		// When the argument count is anything other than two, strServerName stays null and the
		// default port is used.
		int nPort = null == strServerName ? Client.GetDefaultPort() : Client.GetDefaultPort(strServerName);
		AutoServerSpy spy = new AutoServerSpy("localhost", nPort);
		// Blocks for the life of the process. The window close or the Exit item ends it.
		spy.run();
	}

	static class SpyMenu
	extends JMenuBar {
		final AutoServerSpy spy;

		/**
		 * A small window that edits the refresh interval in whole seconds. The text box opens with
		 * the current value selected, so typing replaces it.
		 */
		static class RefreshFrame
		extends JFrame {
			public JTextField m_refreshTextBox;
			final SpyMenu menu;

			public RefreshFrame(SpyMenu _menu) {
				super("Refresh Rate");
				 this.menu = _menu;
				JPanel refreshPanel = new JPanel();
				refreshPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
				refreshPanel.setLayout(new GridLayout(3, 1));
				getContentPane().add(refreshPanel);
				JLabel instructionsLabel = new JLabel("Set the refresh rate in seconds (1-60)  ");
				refreshPanel.add(instructionsLabel);
				m_refreshTextBox = new JTextField();
				// Integer division turns milliseconds into seconds, so the default 3000 shows as
				// "3".
				String strRefreshInterval = XPConvert.ToString(this.menu.spy.m_nRefreshInterval / 1000);
				m_refreshTextBox.setText(strRefreshInterval);
				m_refreshTextBox.setSelectionStart(0);
				m_refreshTextBox.setSelectionEnd(strRefreshInterval.length());

				refreshPanel.add(m_refreshTextBox);
				JPanel buttonPanel = new JPanel();
				buttonPanel.setLayout(new GridLayout(1, 2));
				refreshPanel.add(buttonPanel);
				JButton okButton = new JButton("OK");
				okButton.setSize(okButton.getSize().width, 200);
				okButton.setMnemonic(KeyEvent.VK_O);
				// The default button lets Enter in the text box act as OK.
				getRootPane().setDefaultButton(okButton);
				okButton.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						  String strInput = m_refreshTextBox.getText();
						  int nInput = XPConvert.ToInteger(strInput);
						  // Only 1 to 60 is accepted. For example, "5" sets 5000 ms, while "90"
						  // leaves the interval unchanged. The window closes in both cases.
						  if (nInput >= 1 && nInput <= 60) {
							  RefreshFrame.this.menu.spy.m_nRefreshInterval = nInput * 1000;
						  }
						  setVisible(false);
					     }
				});
				 buttonPanel.add(okButton);
				JButton cancelButton = new JButton("Cancel");
				cancelButton.setSize(cancelButton.getSize().width, 200);
				cancelButton.setMnemonic(KeyEvent.VK_C);
				cancelButton.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						setVisible(false);
					}
				});
				buttonPanel.add(cancelButton);
				setResizable(false);
				pack();
				setVisible(true);
			}
		}


		public SpyMenu(AutoServerSpy _spy) {
			this.spy = _spy;
			JMenu menu = new JMenu("File");
			menu.setMnemonic(KeyEvent.VK_F);
			add(menu);
			// Starts unchecked. Its state is mirrored into spy.bPause, which only stops redraws.
			JCheckBoxMenuItem menuCheckItem = new JCheckBoxMenuItem("Pause", false);
			menuCheckItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, ActionEvent.ALT_MASK));
			menuCheckItem.addItemListener(new ItemListener() {

				public void itemStateChanged(ItemEvent e) {
					SpyMenu.this.spy.bPause = e.getStateChange() == ItemEvent.SELECTED;
				}
			});
			menu.add(menuCheckItem);
			JMenuItem menuItem = new JMenuItem("Set Refresh Interval", KeyEvent.VK_I);
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, ActionEvent.ALT_MASK));
			menuItem.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					new RefreshFrame(SpyMenu.this);
				}
			});
			menu.add(menuItem);
			menuItem = new JMenuItem("Save to File", KeyEvent.VK_S);
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.ALT_MASK));
			menuItem.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					SpyMenu.this.spy.SaveToFile_actionPerformed();
				}
			});
			menu.add(menuItem);
			// Starts checked, matching logging being on. Toggling it turns the active-jobs model's
			// logging on or off.
			menuCheckItem = new JCheckBoxMenuItem("Log to File", true);
			menuCheckItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, ActionEvent.ALT_MASK));
			menuCheckItem.addItemListener(new ItemListener() {

				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						SpyMenu.this.spy.activeJobs.TurnOnLogging();
					}
					else {
						SpyMenu.this.spy.activeJobs.TurnOffLogging();
					}
				}
			});
			menu.add(menuCheckItem);
			menuItem = new JMenuItem("Exit", KeyEvent.VK_X);
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.ALT_MASK));
			menuItem.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					System.exit(0);
				}
			});
			menu.add(menuItem);
			menu = new JMenu("Edit");
			menu.setMnemonic(KeyEvent.VK_E);
			add(menu);
			// Copies the selected rows of whichever table has keyboard focus. Its accelerator is
			// Alt+R, because Ctrl/Alt+C is already bound inside the tables.
			menuItem = new JMenuItem("Copy Rows", KeyEvent.VK_C);
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.ALT_MASK));
			menuItem.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					SpyMenu.this.spy.CopySelectedTableRowsInActiveTableToClipboard();
				}
			});
			menu.add(menuItem);
			menuItem = new JMenuItem("Copy All", KeyEvent.VK_A);
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, ActionEvent.ALT_MASK));
			menuItem.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					SpyMenu.this.spy.CopyAllRowsInAllTablesToClipboard();
				}
			});
			menu.add(menuItem);
			menu = new JMenu("Format");
			menu.setMnemonic(KeyEvent.VK_T);
			add(menu);
			menuItem = new JMenuItem("Autofit Columns", KeyEvent.VK_L);
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, ActionEvent.ALT_MASK));
			menuItem.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					SpyMenu.this.spy.autoFitColumns(SpyMenu.this.spy.activeJobsTable);
					SpyMenu.this.spy.autoFitColumns(SpyMenu.this.spy.recentJobsTable);
					SpyMenu.this.spy.autoFitColumns(SpyMenu.this.spy.serverListTable);
				}
			});
			menu.add(menuItem);
		}
	}

	/**
	 * Asks for a file, starting in the working directory. It confirms an overwrite when the file
	 * exists and a create when it does not. Only an explicit No cancels at the prompt, and
	 * cancelling the chooser returns at once. It then writes the same text that Copy All puts on
	 * the clipboard.
	 */
	public void SaveToFile_actionPerformed() {
		 JFileChooser fc = new JFileChooser();
		 fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		 String strDirPath = System.getProperty("user.dir");
			File f = new File(strDirPath);
			fc.setCurrentDirectory(f);
		 int returnVal = fc.showSaveDialog(this);
		 String strSelectedFilePath = "";
		 if (JFileChooser.APPROVE_OPTION == returnVal) {		 
		        File file = fc.getSelectedFile();
		        strSelectedFilePath = file.getAbsolutePath();
		        if (true == file.exists()) {
			    int res = JOptionPane.showConfirmDialog(this, "Save Table Rows to File", "Save", JOptionPane.YES_NO_OPTION);
			    if (JOptionPane.NO_OPTION == res)
			    	return;
		        }
		        else {
			    int res = JOptionPane.showConfirmDialog(this, AutoServerSpyUtils.formatMessageString(strSelectedFilePath + " \nFile does not exist.  Create this file?"), "Save", JOptionPane.YES_NO_OPTION);
			    if (JOptionPane.NO_OPTION == res)
			    	return;			    	
		        }

		 }
		 else {
			 return;
		 }
		 try{  
				 // FileWriter without an append flag replaces any existing contents. A write or
				 // open failure shows an error dialog instead.
				 BufferedWriter fileExport = new BufferedWriter(new FileWriter(strSelectedFilePath));
					   AutoServerSpyUtils.WriteLine(fileExport, GetAllRowsFromAllTables(), true);
					   fileExport.close();
		 }
		 catch(IOException ioe) {
			 JOptionPane.showMessageDialog(this, "Unable to save to file", "Save To File Error", JOptionPane.ERROR_MESSAGE);
			 return;

		 }
		}

	

	/**
	 * Sets each column's preferred width to the larger of its header text width and every cell
	 * renderer's preferred width, plus 10 pixels. For example, a header of 40 and cells of 55 and
	 * 70 give 80. A header that is not a String counts as 0.
	 */
	public void autoFitColumns(JTable _table) {
		TableColumn tableColumn;
		TableColumnModel tableColumnModel = _table.getColumnModel();
		int nColumnCount = _table.getColumnCount();
		for (int i = 0; i < nColumnCount; i++) {
			tableColumn = tableColumnModel.getColumn(i);
			int nColumnWidth = 0;
			try {
				String strHeaderText = (String) tableColumn.getHeaderValue();
				JLabel defaultLabel = new JLabel(strHeaderText);
				Font font = defaultLabel.getFont();
				FontMetrics fontMetrics = defaultLabel.getFontMetrics(font);
				nColumnWidth = SwingUtilities.computeStringWidth(fontMetrics, strHeaderText);
			}
			catch(Exception e) {
				nColumnWidth = 0;
			}
			// Uses the renderer the table itself would use, so each measured width matches how the
			// cell is drawn.
			for (int j = 0; j < _table.getRowCount(); ++j) {
				TableCellRenderer tcRenderer = _table.getCellRenderer(j, i);
				Object oTableValue = _table.getValueAt(j, i);
				Component comp = tcRenderer.getTableCellRendererComponent(_table, oTableValue, false, false, j, i);
				int cellWidth = comp.getPreferredSize().width;
				if (cellWidth <= nColumnWidth) continue;
				nColumnWidth = cellWidth;
			}
			nColumnWidth += 10;
			tableColumn.setPreferredWidth(nColumnWidth);
		}
		// Forces the table to lay out and repaint with the new preferred widths.
		_table.invalidate();
		_table.doLayout();
		_table.repaint();
	}	

	/**
	 * Bound to Ctrl+M and Alt+M on the active-jobs table.
	 */
	static class tableAction_ActiveJobs_CopyProgressMessage extends AbstractAction {

		private final AutoServerSpy spy;

		tableAction_ActiveJobs_CopyProgressMessage(AutoServerSpy _spy) {
			 this.spy = _spy;
		}

		/**
		 * Copies only the progress message in model column 10, one line per selected row. With
		 * nothing selected, the clipboard is set to an empty string.
		 */
		public void actionPerformed(ActionEvent evt) {
			  String strMessage;
			  String strCopy = "";
			  StringSelection ss;
			  int i;
			  int nSelectedRowCount = spy.activeJobsTable.getSelectedRowCount();
			  if (nSelectedRowCount > 0) {
			       int[] arSelectedRows = spy.activeJobsTable.getSelectedRows();
			       for (i = 0; i < nSelectedRowCount; i++) {
				    int nSelectedRow = arSelectedRows[i];
				    if (-1 != nSelectedRow) {
					 // The selected view index is passed directly to the model as the row.
					 strMessage = XPConvert.ToString(spy.activeJobs.getValueAt(nSelectedRow, ActiveJobsModel.COLID_PROGRESS_MESSAGE));
					 strCopy = strCopy + strMessage + "\n";
				    }
			       }
			  }
			  ss = new StringSelection(strCopy);
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);
		}
	}

	/**
	 * When none of the three tables has focus, nothing is copied and the clipboard is left as it
	 * was.
	 */
	public void CopySelectedTableRowsInActiveTableToClipboard() {
		 if (this.activeJobsTable.hasFocus()) {
				CopySelectedTableRowsToClipboard(this.activeJobsTable, this.activeJobs);
		 }
		 else if (this.recentJobsTable.hasFocus()) {
				CopySelectedTableRowsToClipboard(this.recentJobsTable, this.recentJobs);
		 }
		 else if (this.serverListTable.hasFocus()) {
				CopySelectedTableRowsToClipboard(this.serverListTable, this.serverList);
		 }

	}

	public void CopyAllRowsInAllTablesToClipboard() {
		  String strCopy = GetAllRowsFromAllTables();
		  StringSelection ss = new StringSelection(strCopy);
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);
	}

	/**
	 * Each section is a title line, a tab-separated header line, then one line per row. The "\n"
	 * before each later title follows the last row's newline, so a blank line separates the
	 * sections.
	 */
	public String GetAllRowsFromAllTables() {
		  String strCopy = "Active Jobs Table\n";
		  strCopy = strCopy + GetAllRowsFromTable(this.activeJobsTable, this.activeJobs);
		  strCopy = strCopy + "\nRecent Jobs Table\n";
		  strCopy = strCopy + GetAllRowsFromTable(this.recentJobsTable, this.recentJobs);
		  strCopy = strCopy + "\nServer List Table\n";
		  strCopy = strCopy + GetAllRowsFromTable(this.serverListTable, this.serverList);
		  return strCopy;
	}	

	/**
	 * Header text comes from the table's column model and cells come from GetTableRow. Any
	 * unexpected exception returns the text built so far.
	 */
	public String GetAllRowsFromTable(JTable _table, AbstractTableModel _tableModel) {
		  String strRow;
		  int i;
		  String strCopy = "";
		  try {
				strRow = "";
				TableColumn tableColumn;
				TableColumnModel tableColumnModel = _table.getColumnModel();
				int nNumColumns = _table.getColumnCount();
				for (int j = 0; j < nNumColumns; j++) {
					String strHeaderText = "";
					try {
						tableColumn = tableColumnModel.getColumn(j);
						// A header that cannot be read or is not a String is written as an empty
						// field, which keeps the column count aligned.
						strHeaderText = (String) tableColumn.getHeaderValue();
					}
					catch(Exception ex) {
					}
					strRow += strHeaderText;
					// Tabs go between columns only, so a line with n columns has n-1 tabs.
					if (j != nNumColumns - 1) strRow += "\t";
				}
				strCopy = strCopy + strRow + "\n";
		        int nRowCount = _table.getRowCount();
			    for (i = 0; i < nRowCount; i++) {
			    	strRow = GetTableRow(_table, _tableModel, i);
			    	strCopy = strCopy + strRow + "\n";
			    }
			    return strCopy;
		  }
		  catch(Exception e) {	
		  }
		  return strCopy;
	}	

	/**
	 * Builds one tab-separated line per selected row in selection order. With no selection, it
	 * copies an empty string. Any exception is swallowed and leaves the clipboard unchanged.
	 */
	public void CopySelectedTableRowsToClipboard(JTable _table, AbstractTableModel _tableModel) {
		  String strRow;
		  int i;
		  try {
		  String strCopy = "";
		  int nSelectedRowCount = _table.getSelectedRowCount();
		  if (nSelectedRowCount > 0) {
		       int[] arSelectedRows = _table.getSelectedRows();
		       for (i = 0; i < nSelectedRowCount; i++) {
				    int nSelectedRow = arSelectedRows[i];
				    if (-1 != nSelectedRow) {
				    	strRow = GetTableRow(_table, _tableModel, nSelectedRow);
				    	strCopy = strCopy + strRow + "\n";
				    }
		       }
		  }
		  StringSelection ss = new StringSelection(strCopy);
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);
		  }
		  catch(Exception e) {	
		  }
	}	

	/**
	 * The column count comes from the table, and each value is read from the model by that same
	 * index. A cell whose lookup throws becomes an empty field.
	 */
	public String GetTableRow(JTable _table, AbstractTableModel _tableModel, int nRowID) {
		String strRow = "";
		int nNumColumns = _table.getColumnCount();
		for (int j = 0; j < nNumColumns; j++) {
			String strRowItem = "";
			try {
				strRowItem = XPConvert.ToString(_tableModel.getValueAt(nRowID, j));
			}
			catch(Exception ex) {
			}
			strRow += strRowItem;
			if (j != nNumColumns -1) strRow += "\t";
		}
		return strRow;	
	}

	/**
	 * Bound to Ctrl+C and Alt+C on the active-jobs table. The recent-jobs and server-list actions
	 * below are bound the same way on their own tables.
	 */
	static class tableAction_ActiveJobs_CopyRow extends AbstractAction {
		private final AutoServerSpy spy;

		tableAction_ActiveJobs_CopyRow(AutoServerSpy _spy) {
			 this.spy = _spy;
		}

		public void actionPerformed(ActionEvent evt) {
				this.spy.CopySelectedTableRowsToClipboard(this.spy.activeJobsTable, this.spy.activeJobs);
		}
	}

	static class tableAction_RecentJobs_CopyRow extends AbstractAction {
		private final AutoServerSpy spy;

		tableAction_RecentJobs_CopyRow(AutoServerSpy _spy) {
			 this.spy = _spy;
		}

		public void actionPerformed(ActionEvent evt) {
				this.spy.CopySelectedTableRowsToClipboard(this.spy.recentJobsTable, this.spy.recentJobs);
		}
	}

	static class tableAction_ServerList_CopyRow extends AbstractAction {
		private final AutoServerSpy spy;

		tableAction_ServerList_CopyRow(AutoServerSpy _spy) {
			 this.spy = _spy;
		}

		public void actionPerformed(ActionEvent evt) {
				this.spy.CopySelectedTableRowsToClipboard(this.spy.serverListTable, this.spy.serverList);
		}
	}
	
}
