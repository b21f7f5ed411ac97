/*
 * Shows the intro image while the game loads, and lets the player read scrollable help before
 * starting. startGame shows the canvas and paints it synchronously, loads resources and a new
 * state machine, then queues run on the display's serial queue. Each run call repaints, re-queues
 * itself and performs one of eleven loading steps; these steps fill the bar and finally enable
 * START. paint draws the background once, then redraws the help area only when the scroll position
 * changes, and draws the labels and bar. keyPressed opens and scrolls the help, and after loading
 * it moves to the "Name" state, which ends the run loop.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IntroScreen extends FullCanvas implements Runnable {

	/**
	 * Drawn on the first paint and then set to null; the constructor throws a RuntimeException if
	 * it cannot be loaded.
	 */
	private Image introImage;

	/**
	 * 0 before startGame, 1 during the synchronous first paint, 2 while loading, 3 once help is
	 * open, 4 after switching to "Name"; run re-queues itself only in 2 and 3.
	 */
	int phase = 0;
	int scrollOffset = 0;
	int renderedOffset = 0;
    String helpText = "Die letzte Nacht war dunkel und kalt, und als sich im Morgengrauen der Nebel \u00fcber dem Schloss  verzog, bemerkte der K\u00f6nig, " +
        "dass seine Tochter entf\u00fchrt wurde. Niemand im K\u00f6nigreich hat den Mut Lord Bogors Burg zu betreten, da man sich erz\u00e4hlt, dass sie von " +
        "Drachen und anderen Unget\u00fcmen bewacht wird. Es liegt also an Dir, die Prinzessin zu befreien. Um ein Tor zu \u00f6ffnen, musst Du den passenden " +
        "Schl\u00fcssel finden. Sammle Erfahrungen, um Deine F\u00e4higkeiten zu steigern. \n\n" +
        "Steuerung:\nSoftkey rechts: \n   Kampf-Modus ein/aus\n* / Softkey links: \n   Pause\n1: oben links\n2: oben\n3: oben rechts\n4: links" +
        "\n5: springen / schlagen\n6: rechts\n7: unten links\n8: unten\n9: unten rechts\n#: Sound ein/aus";
    String blankText = " ";
	int lineCount = 0;
	Vector lines;
	/**
	 * 2 when the saved "level" resource starts with byte 2, otherwise 1; only state 1 makes run
	 * call loadLevel.
	 */
	int levelState = 0;
	Sound soundA = null;
	Sound soundB = null;
	
	public IntroScreen() {
		try {
			this.introImage = Image.createImage("/intro.png");
		} catch (Exception e) {
			throw new RuntimeException();
		}
	}	

	public final boolean startGame() {

        BogorsCastle.display.setCurrent(this);
        repaint();
        
        BogorsCastle.loadResources();
       
        BogorsCastle.stateMachine = new StateMachine();
        byte[] levelInfo = (byte[])BogorsCastle.loadResource("level");
        if (levelInfo != null && levelInfo[0] == 2) {
        	levelState = 2;
        } else {
        	levelState = 1;
        }
        levelInfo = null;
        scrollOffset = 0;
        // -1 never equals a scroll offset, so the first phase 3 paint always draws the help text.
        renderedOffset = -1;
        
        phase = 1;
        // serviceRepaints waits until this phase 1 paint is done, so the background is on screen
        // before any loading step.
        repaint();
        serviceRepaints();
        
        phase = 2;
        
        try {
        	// Queues run on the event thread after pending paints; run re-queues itself, forming
        	// the frame loop.
        	BogorsCastle.display.callSerially(this);
        } catch (Exception e) {
        	e.printStackTrace();
        }
                  
        return true;
	}
	
	public final void run() {        
        if (phase == 2 || phase == 3) {
            repaint();
            serviceRepaints();

            try {
            	BogorsCastle.display.callSerially(this);
            } catch (Exception e) {
            	e.printStackTrace();
            }            
            
            // the level is loaded in eleven steps, one per frame
            if (progress < 11) {
            	// In state 2 the steps are still counted, so the bar fills and START appears, but
            	// no level data is loaded.
            	if (levelState == 1) {
            		((Level)BogorsCastle.stateMachine.getState("Level")).loadLevel(progress);
            	}
            	progress++;
            	if (progress == 11) {
            		BogorsCastle.playSound(6, 1);
            	}
            }
            try { 
    			Thread.sleep(5);
    		} catch (InterruptedException e) {
    			// empty
    		}
        
        } 
	}
	
    /**
     * Breaks text into lines no wider than width pixels. Each newline ends a line, so "\n\n" gives
     * an empty line. A space that would overflow ends the line and is dropped. Any other
     * overflowing character cuts the line at its last space, e.g. if "ab cd" fits but "ab cde"
     * does not, "ab" is emitted and "cd" grows to "cde". Any exception is printed, and the lines
     * built so far are returned.
     */
    public static final Vector wrapText(String text, Font font, int width) {
    	Vector lines = new Vector();
    	String workingLine = "";
    	try {
	    	for (int i = 0; i < text.length(); i++) {
	    		char c = text.charAt(i);
	    	
	    		if (c == '\n') {
	    			lines.addElement(workingLine);
	    			workingLine = "";
	    		} else {
		    		if (font.stringWidth(new StringBuffer().append(workingLine).append(c).toString()) > width) {
		    			if (c == ' ') {
		    				lines.addElement(workingLine);
		    				workingLine = "";
		    				continue;
		    			} else {
			    			int lastSpace = workingLine.lastIndexOf(32);
			    			lines.addElement(workingLine.substring(0, lastSpace));
			    			workingLine = workingLine.substring(lastSpace + 1);
		    			}
		    			
		    		}
		    		workingLine = new StringBuffer().append(workingLine).append(c).toString();
	    		}
	    	}
	    	
	    	if (workingLine.length() > 0)
	    		lines.addElement(workingLine);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return lines;
    }
    
    int progress = 0;
    int spare = 0;
    /**
     * After the first paint, only the help area, labels and bar are drawn over the existing
     * screen.
     */
    boolean needsBackground = true;


	protected final void paint(Graphics g) {
		
		try {
			if (needsBackground) {
		        g.setColor(0x1f110a);
		        g.fillRect(0, 0, 176, 208);
	
		        
		        g.drawImage(introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		        // Released after drawing, so the background can be painted only once.
		        introImage = null;
		        g.setClip(0, 0, 176, 208);
		        
		        g.setColor(0xe9f3f0);
		        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		        g.drawString("[H]ILFE", 2, 199, Graphics.BOTTOM | Graphics.LEFT);

		        needsBackground = false;
			}
			
			if (phase == 3) {
				if (renderedOffset != scrollOffset) {
					int gap = 2;
					renderedOffset = scrollOffset;
					
					Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);	    	
				    g.setFont(f);
	
				    g.setClip(0, 0, 176, 208);

						g.setColor(0x504433);
						g.fillRect(0, 0, 176, 203);
					
			        g.setColor(0x1f110a);
			        g.fillRect(0, 199 - f.getHeight() - 3, 176, 208);
				        
				    g.setColor(0xe9f3f0);
				    g.setClip(0, 0, 176, 199 - f.getHeight() - 3);
				    int yPos = 0;
				    String shownText = BogorsCastle.levelCount == 1 ? helpText : blankText;
				    if (lines == null) {
				    	lines = wrapText(shownText, f, 172);
				    	lineCount = lines.size();
				    }
				        
			    g.setColor(0xe9f3f0);
			    for (int i = 0; i < lines.size(); i++) {
			        	// Line i lands (i - scrollOffset) line heights down; earlier lines get a
			        	// negative y and are clipped away.
			        	g.drawString((String) lines.elementAt(i), 2, (i - scrollOffset) * f.getHeight(), Graphics.TOP
			        			| Graphics.LEFT);
			    }
			        
				    int lineCountHeight = lines.size() * f.getHeight();
				    int displayHeight = 199 - f.getHeight() - 3;
				    
				    // scroll bar track and thumb
				    g.setColor(90, 243, 249);
				    g.fillRect(174, 0, 2, displayHeight);
			    
				    g.setColor(96, 163, 254);
				    // The thumb starts at scrollOffset/lines.size() of the track and is
				    // displayHeight²/textHeight long; e.g. 40 lines of 12 px give 480 px of text,
				    // displayHeight 184 and a thumb of 184*184/480 = 70 px.
				    g.fillRect(174, scrollOffset * displayHeight / lines.size(), 2, displayHeight * displayHeight / lineCountHeight);
	
			    g.setClip(0, 0, 176, 208);
				}
			}

			
			if (progress == 11) {
			    g.setColor(0xe9f3f0);
	            g.drawString("[S]TART", 140, 199, Graphics.BOTTOM | Graphics.LEFT);
			}
			
			g.setColor(0x778000);
			// The width grows with progress; at step 6 it is 176*6/11 = 96 px.
			g.fillRect(0, 203, 176 * progress / 11, 4);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}

	
	protected final void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}
	
	protected final void keyPressed(int keyCode) {
		if (phase == 2 || phase == 3)
			if (keyCode == Canvas.KEY_NUM4 || keyCode == -6) {
				phase = 3;
			} else if (keyCode == Canvas.KEY_NUM7 || keyCode == -7) {
				if (progress == 11) {
					if (lines != null) {
						lines = null;
					}
					BogorsCastle.playSound(6, -1);

					BogorsCastle.stateMachine.setState("Name");

					phase = 4;
				}
			} else if (keyCode == -2 && phase == 3) {
				// Code -2 scrolls down one line, capped at lineCount - 2; code -1 below scrolls
				// up, floored at 0.
				scrollOffset++;
				if (scrollOffset > lineCount - 2) {
					scrollOffset = lineCount - 2;
				}
			} else if (keyCode == -1 && phase == 3) {
				scrollOffset--;
				if (scrollOffset < 0) {
					scrollOffset = 0;
				}
			}

	}
}
