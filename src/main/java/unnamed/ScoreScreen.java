/*
 * Shows and stores the high-score table. loadScores reads records from the "BogorsCastleScores"
 * record store: entries under the current player's name only raise best, and all others go into
 * entries in descending order. show raises best to the score just played and displays the canvas.
 * paint lists the entries with the player's best merged in at its rank, scrolled by scrollOffset,
 * with a scroll bar. saveScores deletes the store and rewrites it with the player's entry
 * inserted, and keyPressed triggers that save before ending the application.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ScoreScreen extends FullCanvas implements Screen {

	/**
	 * Other players' entries, in descending score order.
	 */
	Vector entries = null;
    /**
     * Highest score known for the current player name, taken from the store and from show.
     */
    int best = 0;
    int scrollOffset = 0;
    /**
     * Reused by saveScores to hold the player's own record.
     */
    ScoreEntry entry = new ScoreEntry();
    
    /**
     * Takes the name from characters 0–9 and the score from 10–13, both trimmed; a non-numeric
     * score throws, loadScores catches it, and the record is skipped.
     */
    public final ScoreEntry parseRecord(String record) {
    	ScoreEntry scoreEntry = new ScoreEntry();
        scoreEntry.name = record.substring(0, 10).trim();
        scoreEntry.score = Integer.valueOf(record.substring(10, 14).trim()).intValue();
        return scoreEntry;
    }
    
    public ScoreScreen()
    {
    	resetEntries();
    	
    }

    public final void resetEntries() {
    	entries = new Vector();
    }
	    
    public final void show() {
        scrollOffset = 0;
        BogorsCastle.tick();
        best = Math.max(best, BogorsCastle.score);

        BogorsCastle.display.setCurrent(this);
        BogorsCastle.playSound(6, 1);

    }
    
    public final void saveCurrent() {
    	saveScores();
    }

    public final void hide() {

    }
    
    public final String getTitle() {
        return "Score";
    }
    
    
    protected final void paint(Graphics g) {
        int i = 0;
        // true while the player's own line has not been placed in the list
        boolean ownLinePending = true;
        g.setClip(0, 0, 176, 208);
        
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(f);
        
       	int lineHeight = f.getHeight() + 1;
       	
        g.setColor(0x1f110a);
        g.fillRect(0, 0, 176, 208);
        
        g.setColor(0xe9f3f0);
        g.drawString(new StringBuffer().append("Deine Punktzahl : ").append(Integer.toString(BogorsCastle.score)).toString(), 1, i * lineHeight + 1, Graphics.TOP
                | Graphics.LEFT);
        i++;

        g.drawString(new StringBuffer().append("Bisher maximal erreicht : ").append(Integer.toString(best)).toString(), 1, i * lineHeight + 1, Graphics.TOP
                | Graphics.LEFT);
            i++;
            
        g.drawString("[N]ochmal", 1, 208, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("[E]nde", 175, 208, Graphics.BOTTOM | Graphics.RIGHT);
        
	    g.setColor(0x504433);
	    // The list panel starts half a line below the two header lines and leaves one line at the
	    // bottom for the key labels.
	    int scrollStartY = i * lineHeight + lineHeight / 2;
	    int scrollHeight = 208 - (i + 1) * lineHeight - lineHeight / 2;
	    g.setClip(0, scrollStartY, 176, scrollHeight);
	    g.fillRect(0, scrollStartY, 176, 208);

	    g.setColor(0xe9f3f0);
	    scrollStartY += lineHeight / 2;
	    g.setClip(0, scrollStartY, 176, scrollHeight - lineHeight / 2);

	    i = 0;
	    
	    // At most 100 stored entries count toward the list and the scroll range.
	    int scoreLimit = 100;
	    
        if (entries.size() < scoreLimit) {
            scoreLimit = entries.size();
        }
        // Clamped here rather than in keyPressed; with no entries the limit of 0 gives -1, which
        // the next check raises to 0.
        if (scrollOffset >= scoreLimit) {
        	scrollOffset = scoreLimit - 1;
        }
        if (scrollOffset < 0) {
        	scrollOffset = 0;	
        }
        
        int listHeight = 0;
        // Without stored entries, the player's best is the only line, as rank 1.
        if (entries.size() == 0) {
            String line = new StringBuffer().append("1   >").append(BogorsCastle.formatNumber(best)).append("<   ").append(BogorsCastle.playerName).toString();
            g.drawString(line, 1, scrollStartY, Graphics.TOP | Graphics.LEFT);

            listHeight = lineHeight;
            scoreLimit = 1;
        } else {

            int j = 0;

            int k = 0;
        	String line = "";
        	
            // j is the rank being produced and k the next stored entry. The player's line takes
            // the rank before the first entry with a lower score, and k is not advanced, so that
            // entry follows; e.g. best 40 with entries 50 and 30 gives 50, >40<, 30. Output stops
            // once j*lineHeight reaches 208.
            for (; j * lineHeight < 208 && k < scoreLimit; j++) {
                
                ScoreEntry scoreEntry = (ScoreEntry)entries.elementAt(k);
                if (ownLinePending && best > scoreEntry.score) {
                    ownLinePending = false;
                    line = new StringBuffer().append(Integer.toString(j + 1)).append("   >").append(BogorsCastle.formatNumber(best)).append("<   ").append(BogorsCastle.playerName).toString();
                } else {
                    line = new StringBuffer().append(Integer.toString(j + 1)).append("    ").append(BogorsCastle.formatNumber(scoreEntry.score)).append("    ").append(scoreEntry.name).toString();
                    
                    k++;
                }
                
                // Ranks before scrollOffset are counted but not drawn, so numbering stays correct
                // while scrolled.
                if (j >= scrollOffset) {
                	g.drawString(line, 1, scrollStartY + i * lineHeight, Graphics.TOP | Graphics.LEFT);
                	i++;
                }
            }
            
            // When best beats no listed entry, the player's line takes the rank after the last one
            // produced.
            if (ownLinePending) {
                String line2 = new StringBuffer().append(Integer.toString(j + 1)).append("   >").append(BogorsCastle.formatNumber(best)).append("<   ").append(BogorsCastle.playerName).toString();
                
                if (j >= scrollOffset) {
                	
                	g.drawString(line2, 1, scrollStartY + i * lineHeight, Graphics.TOP | Graphics.LEFT);
                	i++;
                }
            }

            // "..." marks stored entries that the height limit left out.
            if (k < entries.size()) {
            	if (j >= scrollOffset) {
	               	g.drawString("...", 1, scrollStartY + i * lineHeight, Graphics.TOP | Graphics.LEFT);
	               	i++;
            	}
            }
            
            listHeight = lineHeight * scoreLimit;
        }
        
	    g.setColor(90, 243, 249);
	    g.fillRect(174, scrollStartY, 2, scrollHeight);
	    
	    
	    g.setColor(96, 163, 254);
	    // The thumb offset is scrollOffset/scoreLimit of the panel, and its length is
	    // scrollHeight²/listHeight.
	    g.fillRect(174, scrollStartY + scrollOffset * scrollHeight / scoreLimit, 2, scrollHeight * scrollHeight / listHeight);
        
    }

    protected final void keyPressed(int keyCode) {
        // Key 3 or code -7 saves and ends the application; key 6 or code -6 returns to the "Level"
        // state.
        if ( keyCode == Canvas.KEY_NUM3 || keyCode == -7)
        {
        	saveCurrent();
        	BogorsCastle.instance.notifyDestroyed();
        } else if (keyCode == Canvas.KEY_NUM6 || keyCode == -6) {
        	BogorsCastle.stateMachine.setState("Level");
        } else if (keyCode == -1) {
            // Only scrollOffset changes here; paint clamps it.
            scrollOffset -= 1;
            repaint();
        } else if (keyCode == -2) {
            scrollOffset += 1;
            repaint();        	 
        }
    }
    
    public final boolean loadScores() {
        
        // The list is rebuilt from the store; if the store cannot be opened, the list stays empty.
        entries.removeAllElements();
        try {
        	int j = 1;
            RecordStore recordStore = RecordStore.openRecordStore("BogorsCastleScores", false);
            // Reads records 1 to 29 at most, and parses only 14-byte records.
            while (j <= recordStore.getNumRecords() && j < 30) 
            {
                byte record[] =  recordStore.getRecord(j);
                if (record.length == 14) 
                {
                    try 
                    {
                        ScoreEntry scoreEntry = parseRecord(new String(record));
                        if (scoreEntry.name.equals(BogorsCastle.playerName)) {
                            if (best < scoreEntry.score)
                            {
                                best = scoreEntry.score;
                            }
                        } else {
                            insertEntry(scoreEntry);
                        }
                    } catch (Exception exception) {
                        
                    }
                }
                j++;
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            
        }
        return true;
    }
    
    public final boolean saveScores() {
        try {
             // The old store is dropped so the rewrite holds exactly the current list; a missing
             // store throws and is ignored.
             RecordStore.deleteRecordStore("BogorsCastleScores");
        } catch (RecordStoreException e) {
        }

        entry.name = BogorsCastle.playerName;
        entry.score = best;
        insertEntry(entry);
        
        try {
            RecordStore recordStore = RecordStore.openRecordStore("BogorsCastleScores", true);
            int j = 0;
            // Writes up to 30 entries, 14 bytes each.
            while (j < entries.size() && j < 30) {
                byte record[] =  ((ScoreEntry)entries.elementAt(j)).toString().getBytes();
                recordStore.addRecord(record, 0, 14);
                j++;
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        return true;
    }
    
    // keeps the list sorted by descending score within the first 20 places
    private final int insertEntry(ScoreEntry toInsert)
    {
    	int i = 0;
    	// Only the first 20 entries are searched. The new entry goes before the first lower score,
    	// so equal scores keep arrival order; if none of those 20 is lower, it is appended. E.g.
    	// inserting 30 into 50, 30, 10 gives 50, 30, 30, 10 and returns 2.
    	while (i < entries.size() && i < 20) 
    	{
            ScoreEntry scoreEntry = (ScoreEntry)entries.elementAt(i);
            if (toInsert.score > scoreEntry.score) 
            {
                entries.insertElementAt(toInsert, i);
                return i;
            }
        	i++;
    	}
    	entries.addElement(toInsert);
        return i;
    }
   
}
