import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * High score table. Keeps score information, stores it in
 * the record store and draws it.
 */
public final class HighScoreTable
{
	/**
	 * High score table entries.
	 */
	private Vector entries;

	/**
	 * Bounding rectangle.
	 */
	private int width, height;

	/**
	 * Text font.
	 */
	private Font font;

	/**
	 * Gives the current player's name, which is used to find, update and highlight that player's
	 * entry.
	 */
	private PlayerNameForm nameForm;

	/** Constructor */
	public HighScoreTable(PlayerNameForm nameForm, int w, int h, Font font)
	{
		boolean success;

		this.nameForm = nameForm;

		this.font = font;
		width = w;
		height = h;
		entries = new Vector();

		success = loadRecords();

		// A failed load or an empty store falls back to the six placeholders, so the table is
		// never empty. submit relies on this when it reads the last entry.
		if (!success || size() <= 0)
        {
            resetDefaults();
        }
	}


	private void resetDefaults()
	{
		entries.removeAllElements();

		// submit keeps the table at this length, because a new player is inserted only when the
		// last entry is removed.
		entries.addElement(new ScoreEntry("Noname", 0));
		entries.addElement(new ScoreEntry("Noname", 0));
		entries.addElement(new ScoreEntry("Noname", 0));
		entries.addElement(new ScoreEntry("Noname", 0));
		entries.addElement(new ScoreEntry("Noname", 0));
		entries.addElement(new ScoreEntry("Noname", 0));
	}


	/**
	 * Load records from persistent memory, printing any error
	 * to the console.
	 *
	 * return boolean Indicates success or failure.
	 */
	private boolean loadRecords()
	{
		boolean success = true;
		RecordStore rs = null;
		RecordEnumeration re = null;

		try {
			// The second argument creates the store if it is missing, so a first run opens an
			// empty store and does not fail.
			rs = RecordStore.openRecordStore("slidej.hsc", true);
		} catch (RecordStoreException rse) {
			System.out.println(rse);
			rse.printStackTrace();
			return false;
		}

		try {
			re = rs.enumerateRecords(null,null, false);
		} catch (RecordStoreException rse) {
			System.out.println(rse);
			rse.printStackTrace();
			success = false;
		}

		// The table is rebuilt from the store alone. Records come in enumeration order, and
		// insertSorted orders them by score.
		entries.removeAllElements();

		try {
		    while (re.hasNextElement()) {
				int id = re.nextRecordId();
				byte[] rec = rs.getRecord(id);
		        ByteArrayInputStream bais = new ByteArrayInputStream(rec);
		        DataInputStream dis = new DataInputStream(bais);
		        
		        try {
					// Each record holds one entry: a UTF name followed by an int score, the same
					// layout save writes. A truncated record marks the load as failed, and reading
					// goes on with the next record.
					insertSorted(new ScoreEntry(dis.readUTF(), dis.readInt()));
				} catch (EOFException eofe) {
					System.out.println(eofe);
					eofe.printStackTrace();
					success = false;
				}
		    }
		} catch (RecordStoreException rse) {
			System.out.println(rse);
			rse.printStackTrace();
			success = false;
		} catch (IOException ioe) {
			System.out.println(ioe);
			ioe.printStackTrace();
			success = false;
		}

		try {
			// The store is closed even after read errors.
			rs.closeRecordStore();
		} catch (RecordStoreException rse) {
			System.out.println(rse);
			rse.printStackTrace();
			success = false;
		}

		// This is false if any step failed, even when some entries were loaded.
		return success;
	}


	/**
	 * Overwrite all records with updated data. Assume the entries are
	 * already ordered by score in descending order.
	 */
	public final void save()
	{
		RecordStore rs = null;
		RecordEnumeration re = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		byte[] rec;

		try {
        
			rs = RecordStore.openRecordStore("slidej.hsc", true);
		} catch (RecordStoreException rse) {
			System.out.println(rse);
			rse.printStackTrace();
			return;
		}

		try {
			re = rs.enumerateRecords(null, null, false);
		} catch (RecordStoreException rse) {
			System.out.println(rse);
			rse.printStackTrace();
		}

		// Every existing record is deleted first, so the store ends up with exactly one record for
		// each current entry.
		try {
		    while (re.hasNextElement()) {
				int id = re.nextRecordId();
				try {
					rs.deleteRecord(id);
				} catch (RecordStoreException rse) {
					System.out.println(rse);
					rse.printStackTrace();
				}
		    }
		} catch (RecordStoreException rse) {
			System.out.println(rse);
			rse.printStackTrace();
		}

		for (int i = 0; i < size(); i++) {
			ScoreEntry e = (ScoreEntry) entries.elementAt(i);
			/* Encode one entry */
			try {
				dos.writeUTF(e.name);
				dos.writeInt(e.score);
				// Flush so that toByteArray sees all bytes written for this entry.
				dos.flush();
			} catch (IOException ioe) {
	    		System.out.println(ioe);
	    		ioe.printStackTrace();
			}
			rec = baos.toByteArray();

			try {
				rs.addRecord(rec, 0, rec.length);
				// The buffer is cleared after each add, so the next record holds only its own
				// entry.
				baos.reset();
			} catch (RecordStoreException rse) {
				System.out.println(rse);
				rse.printStackTrace();
			}
		}

		try {
			rs.closeRecordStore();
		} catch (RecordStoreException rse) {
			System.out.println(rse);
			rse.printStackTrace();
		}
	}


	/**
	 * Returns the number of entries in the table.
	 */
	private int size()
	{
		return entries.size();
	}


	/**
	 * Add a score entry for the current player to the table if needed,
	 * otherwise update the existing score entry.
	 *
	 * @param score Score of the player.
	 */
	public final void submit(int score)
	{
		int pos;
		ScoreEntry newEntry;
		newEntry = new ScoreEntry(nameForm.getPlayerName(), score);
		pos = findPlayer();

		/* Player is found on the table */
		if (pos != -1) {
			ScoreEntry en = (ScoreEntry) entries.elementAt(pos);
			// Only a strictly higher score replaces the player's entry. An equal or lower score
			// leaves it in place.
			if (newEntry.score > en.score) {
				/*
				 * Player has a better score this time:
				 * Update their score.
				 */
				entries.removeElementAt(pos);
				insertSorted(newEntry);
			}
		} else {
			/* Player is not found on the table */
			ScoreEntry lastEntry = (ScoreEntry) entries.elementAt(size()-1);
			// A new player must strictly beat the lowest score. Example: scores 50,40,30,20,10,0
			// and a new 25 give 50,40,30,25,20,10,0, and then the 0 is dropped.
			if (newEntry.score > lastEntry.score) {
				insertSorted(newEntry);
				/* Remove the last entry */
				entries.removeElementAt(size()-1);
			}
		}
	}


	/**
	 * Insert entry into the list as per its score priority.
	 */
	private void insertSorted(ScoreEntry newEntry)
	{
		ScoreEntry testEntry;
		// The new entry goes before the first entry with a strictly lower score, so on a tie the
		// existing entry stays ahead. ScoreEntry has no equals, so indexOf finds testEntry by
		// identity. The method returns right after inserting, so the enumeration is not used after
		// the change.
		Enumeration g = entries.elements();

		while (g.hasMoreElements()) {
			testEntry = (ScoreEntry) g.nextElement();
			if (testEntry.score < newEntry.score) {
				entries.insertElementAt(newEntry, entries.indexOf(testEntry));
				return;
			}
		}
		/* If there is no entry with lower score, add at end */
		entries.addElement(newEntry);
	}


	/**
	 * Looks for a player with player name previously set
	 * and return player's list index, else return -1.
	 *
	 * @return Returns the player index, otherwise <tt>-1</tt>.
	 */
	public final int findPlayer()
	{
		ScoreEntry en;
		// Names match without regard to case, and the first match wins. An empty table gives -1.
		String newPlayer = nameForm.getPlayerName().toUpperCase();

		for (int i = 0; i < size(); i++) {
			en = (ScoreEntry) entries.elementAt(i);
			if (newPlayer.compareTo(en.name.toUpperCase()) == 0) {
				return i;
			}		
		}

		return -1;
	}


	/**
	 * Draw the table centered in the bounding rectangle.
	 */
	public final void draw(Graphics g)
	{
		final int linePadding = 3;
		int y;
		ScoreEntry details;
		String scoreStr;
		String title = Texts.getText(2);
		int scoreX;

		// Centers size()+2 font-height lines with one padding fewer. Example: font height 12 and
		// six entries give 8*12 + 7*3 = 117, so y = (height - 117) / 2.
		y = (height - (font.getHeight() * (size()+2) + linePadding * (size()+2-1))) / 2;

		g.setFont(font);

		/* Set the title */
		g.setColor(64, 64, 64);
		int xc = (width - font.stringWidth(title)) / 2;
		g.drawString(title, xc, y, Graphics.LEFT|Graphics.TOP);
		g.setColor(128, 128, 128);
		// Each string is drawn twice, one pixel apart, with the lighter pass on top as a shadow
		// effect.
		g.drawString(title, xc + 1, y + 1 , Graphics.LEFT|Graphics.TOP);
		y += font.getHeight() + font.getHeight() + linePadding;

		/* Sample line used to measure the width of a table row */
		xc = (width - font.stringWidth("Jonas Mello   9999"))/2;
		scoreX = xc + font.stringWidth("Jonas Mello   9999");
		String newPlayer = nameForm.getPlayerName().toUpperCase();

		for (int i = 0; i < size(); i++) {
			details = (ScoreEntry) entries.elementAt(i);
			// The current player's row draws its top pass in white instead of grey.
			if (newPlayer.compareTo(details.name.toUpperCase()) == 0) {
				/* Use highlighted color */
				g.setColor(64, 64, 64);
				g.drawString(details.name, xc, y, Graphics.LEFT|Graphics.TOP);
				g.setColor(255, 255, 255);
				g.drawString(details.name, xc + 1, y + 1 , Graphics.LEFT|Graphics.TOP);
				scoreStr = Integer.toString(details.score);
				g.setColor(64, 64, 64);
				g.drawString(scoreStr, scoreX - font.stringWidth(scoreStr), y, Graphics.LEFT|Graphics.TOP);
				g.setColor(255, 255, 255);
				g.drawString(scoreStr, scoreX - font.stringWidth(scoreStr)+1, y+1, Graphics.LEFT|Graphics.TOP);
			} else {
				/* Use normal colors */
				g.setColor(64, 64, 64);
				g.drawString(details.name, xc, y, Graphics.LEFT|Graphics.TOP);
				g.setColor(128, 128, 128);
				g.drawString(details.name, xc + 1, y+1, Graphics.LEFT|Graphics.TOP);
				scoreStr = Integer.toString(details.score);
				g.setColor(64, 64, 64);
				g.drawString(scoreStr, scoreX - font.stringWidth(scoreStr), y, Graphics.LEFT|Graphics.TOP);
				g.setColor(128, 128, 128);
				g.drawString(scoreStr, scoreX - font.stringWidth(scoreStr)+1, y+1, Graphics.LEFT|Graphics.TOP);
			}
			y += font.getHeight() + linePadding;
		}
	}
}
