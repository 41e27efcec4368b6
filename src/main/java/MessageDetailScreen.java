/*
 * Shows one message, or a piece of free text, on a full-screen canvas with word wrap, vertical
 * scrolling and optional inline smiley images. setMessage builds the text and, when highlighting
 * is on, parallel tables of smiley positions, image numbers and code lengths. paint draws the
 * header bar and hands the text to drawWrapped, which walks the string segment by segment and
 * records where each line starts, so later scrolls can begin mid-text. showConversation or
 * showText set the text, header and return screen that painting and closing rely on.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MessageDetailScreen extends Canvas implements CommandListener {
  
    private Colibry app = null;

    private Font font = null;
    /**
     * Font height plus one pixel; the step between text lines and also the height of the header
     * bar.
     */
    private int lineHeight = 0;
    /**
     * Drawable width, leaving one pixel of margin at each side.
     */
    private int textWidth = 0;
    private int linesOnScreen = 0;
    
    private String header = null;
    private String text,contactName;
    
    /**
     * These flags control only the '>' and '<' markers painted in the header bar.
     */
    private boolean hasNext = false, hasPrev = false;

    /**
     * When false, setMessage builds no smiley tables and drawWrapped ignores them.
     */
    private boolean highlightSmiles = false;
    /**
     * True for text shown through showText; it blocks navigate and openInChat, which both need a
     * conversation.
     */
    private boolean detached = false;

    private Command    saveCommand = null;
    
    /**
     * Index of the first wrapped line to draw; setMessage resets it to 0 for each new message.
     */
    private int scrollOffset = 0;
    /**
     * Screen that was current when this one was shown; close returns to it.
     */
    private Displayable  previous;
    private RosterItem conversation = null;
    /**
     * Pen position and vertical step shared by paint, drawWrapped and drawSmile; lineStep becomes
     * 15 after a smiley so the following line clears the image.
     */
    int drawX,drawY,lineStep;

    int searchPos = 0,spareCount = 0;
    /**
     * The same codes as ChatCanvas.smileys, the copy the smiley picker inserts from.
     */
    public static String smileCodes[]={":-)", ":-(", ";-)", ":-P", "*JOKINGLY*", ":'(", "*KISSED*", ":-*", ":-[", "O:-)", ":-X", ":-\\", ">:o", ":-D", ":-$", "=-O", "8-)", "*KISSING*", "@}->--", "*DRINK*", "*IN LOVE*",":)", ":(", ";)", ":P", ":o)", "'(", "*kissed*", ":*", ":[", "O:)", ":X", ":\\", ">o", ":D", ":s", "=-O", "8)", ":**:", "@}->-","(C)", "*inlove*"};
    
    /**
     * Parallel tables filled by setMessage: entry k of each gives one match's start index in text,
     * its image number and its code length.
     */
    Vector smilePositions = new Vector();
    Vector smileIndices = new Vector();
    Vector smileLengths = new Vector();
    /**
     * Entry i holds the character index where wrapped line i+1 begins, appended by drawWrapped as
     * lines are first drawn.
     */
    Vector lineStarts = new Vector();
    
    ImageList smiles = new ImageList();
    /**
     * lastIndex is -1 until a paint reaches the end of the text, then holds the last line number
     * and limits scrolling down; msgIndex is the message shown from the conversation.
     */
    int lastIndex, msgIndex, drawLine;
    public MessageDetailScreen(Colibry colibry)
    {
        int cnt;
        app=colibry;
        header = "";
        font = Font.getFont(Font.FACE_PROPORTIONAL,  Font.STYLE_PLAIN, Font.SIZE_SMALL);
        textWidth = getWidth() - 2;
        lineHeight = font.getHeight() + 1;
        linesOnScreen = (getHeight() - 2) / lineHeight;
       
        try
        {
        	// Images /smiles/0.png to /smiles/20.png become smiley slots 0 to 20 in order; if one
        	// fails to load, the loop stops and the slots added before it stay.
        	for(cnt=0;cnt<21;cnt++)
        	smiles.addImage(Image.createImage("/smiles/"+
        				Integer.toString(cnt)+".png"));
        }
        catch(Exception e){System.out.print("sen error load!");}
        
    	// Only this constructor adds the Save command and makes the screen its own command
    	// listener; the other one leaves the screen without commands or smiley images.
    	saveCommand = new Command("Save", Command.OK, 99);
        this.addCommand(saveCommand);
        this.setCommandListener(this);

    }

    public MessageDetailScreen(String s, Colibry colibry)
    {
        app=colibry;
        header = s;
        font = Font.getFont(Font.FACE_PROPORTIONAL,  Font.STYLE_PLAIN, Font.SIZE_SMALL);
        textWidth = getWidth() - 2;
        lineHeight = font.getHeight() + 1;
        linesOnScreen = (getHeight() - 2) / lineHeight;
    }

    public ImageList getSmiles(){
  	   return smiles;
    }
    
    public String[] getSmileCodes(){
    	   return smileCodes;
       }
    
    /**
     * Rebuilds the displayed text and moves the view back to the top. After a match the search for
     * the same code resumes just past it, so in 'ab:-)c:-)' the code ':-)' is recorded at
     * positions 2 and 6.
     */
    public void setMessage(String s, String msgTime)
    {
        text = new String(""); 
        
        /*
         * If a time string is passed,
         * put it on its own line before the message
         */
        if ((msgTime != null) &&
            (msgTime.length() > 0))
        {
            text += msgTime + '\n';
        }
        text += s;
        
        searchPos = 0;
        // Leaves scrolling down unbounded until the next paint finds the end of the new text.
        lastIndex = -1;
        int pos = 0, scmax = smileCodes.length;
        int smileIndex = 0;
        
        // The line-start table belongs to the old text, so it is cleared in either mode.
        lineStarts.removeAllElements();
       if (highlightSmiles)
        {
	        smilePositions.removeAllElements();
	        smileIndices.removeAllElements();
	        smileLengths.removeAllElements();
	        
	        /*
	         * Search the text for every smiley code
	         * and remember position, image and length
	         */
	        for (int i = 0; i < scmax; i++)
	        {
	            while ((pos = text.indexOf(smileCodes[i], searchPos)) != -1)
	            {
	                smilePositions.addElement(new Integer(pos));
	                smileIndices.addElement(new Integer(smileIndex));
	                smileLengths.addElement(new Integer(smileCodes[i].length()));
	                
	                searchPos = pos + smileCodes[i].length();
	            } // while
	            
	            // Each code is searched again from the beginning, so entries are grouped by code
	            // rather than sorted by position; drawWrapped looks them up by position, so their
	            // order does not matter.
	            searchPos = 0;
	            smileIndex++;
	            // With 21 images and 42 codes the counter wraps after 20, so code 21 ':)' gets
	            // image 0 like code 0 ':-)', and each code in the second half shares the image of
	            // its counterpart in the first half.
	            if (smileIndex > 20) smileIndex = 0;
	        } // for	        
        }
        scrollOffset = 0;
    }

    /*
     * Header hinzufgen
     */
    public void setHeader(String s)
    {
        header = new String(s);
    }

    /*
     * Holt den Header
     */
    public String getHeader()
    {
        return header;
    }

    /*
     * Draws a smiley at the current position,
     * wrapping to the next line if it does not fit
     */
    private void drawSmile(Graphics g,int smileIndex)
    {
    	// A smiley takes 16 pixels plus a one-pixel gap; one that would cross textWidth moves to
    	// the start of the next line.
    	if ((drawX + 16) > textWidth)
        {
            drawX = 1;
            drawY += lineStep;
        } // if
    	g.drawImage(smiles.getImage(smileIndex),drawX,drawY,Graphics.TOP|Graphics.LEFT);

        drawX += 17;
        lineStep=15;
    }    
    /*
     * Zeichnet den Message-Inhalt
     */
    private synchronized void drawWrapped(Graphics g, String message)
    {
        // paraStart is where the current segment begins and paraEnd is one more than its length,
        // so the segment is message.substring(paraStart, paraStart+paraEnd-1); codeLength is the
        // length of a smiley code ending the segment, to be skipped, and k indexes the smiley
        // tables.
        int paraStart=0, paraEnd=1, codeLength=0, k=0;
        drawLine=0;
        boolean nextLine=false, atSmile = false;

        /*
         * Split the string to seperate textual fields
         * for line feeding reasons
         * 
         * Mit diesem Vektor wird eine Tabelle
         * der Positionen des Textanfangs und der jeweils
         * folgenden Bilder erzeugt - damit ab der darzustellenden
         * Zeile begonnen wird.
         */
        if (scrollOffset<=lineStarts.size()-1 && scrollOffset>0)
        {
        	// Starts at the recorded position of line scrollOffset instead of character 0, so
        	// earlier lines are neither measured nor drawn; when the table does not reach that
        	// far, the walk starts at 0 and earlier lines are only skipped by the drawLine test.
        	drawLine = scrollOffset;
        	paraStart = ((Integer)lineStarts.elementAt(scrollOffset-1)).intValue();
        }

        do
        {
            // Grows the segment one character at a time until a newline, the start of a smiley or
            // the right edge; for 'hi:-)x' it stops at index 2 with paraEnd 3, so 'hi' is drawn
            // and the code is skipped.
            while ( ((paraStart + paraEnd + codeLength) <= message.length()) &&
                   (nextLine != true))
            {
                if (message.charAt((paraStart + paraEnd + codeLength)-1) == '\n')
                {
                    nextLine = true;
                    // The newline stays inside the drawn segment, and the next segment starts
                    // right after it.
                    paraEnd++;
                } // if
                else
                {         
                    if (highlightSmiles && (k = smilePositions.indexOf(new Integer(paraStart+paraEnd-1))) != -1)
                    {                       
                        codeLength = ((Integer)smileLengths.elementAt(k)).intValue();
                        atSmile = true;
                        
                        break;
                    } // if
                    
                    // Stops before the character that would overflow; it is left for the next line
                    // because only paraEnd-1 characters are drawn.
                    if (font.substringWidth(message, paraStart, paraEnd) > (textWidth - drawX) )
                        break;

                    paraEnd++;
                } // else
            } // while

            
            // Lines above the scroll offset are walked but not drawn, which also keeps drawY from
            // advancing for them.
            if (drawLine >= scrollOffset)
            {                
                g.drawString(message.substring(paraStart, (paraStart + paraEnd)-1), drawX, drawY, Graphics.LEFT | Graphics.TOP);

                // A plain segment ends a visual line: move down by lineStep, which is 15 after a
                // smiley, then return to the left margin.
                if (!atSmile)
                {
                    drawY += lineStep;
                    lineStep = lineHeight;
                    drawX = 1;
                    
                    // Records where the next line begins the first time that line number is drawn,
                    // so the table grows only as far as the text has been painted.
                    if(drawLine>lineStarts.size()-1) lineStarts.addElement(new Integer(paraStart+paraEnd-1));
                }
                else
                {
                    // A segment ending at a smiley stays on the same line: the pen moves past the
                    // drawn text and the image goes right after it.
                    drawX += font.substringWidth(message, paraStart, paraEnd-1);
                    drawSmile(g, ((Integer)smileIndices.elementAt(k)).intValue());
                    
                } // else
                
                
            } // if

            // A smiley does not end a line, so only plain segments count toward drawLine and
            // scrollOffset.
            if (atSmile == false) drawLine++;
            
            // Skips the drawn characters and, after a smiley, its code; for 'hi:-)x' paraStart
            // goes from 0 to 5.
            paraStart+=(paraEnd-1)+codeLength;
            paraEnd = 1;
            if ((paraStart + paraEnd) > message.length())
            {
                // Reaching the end stores the last line number, which bounds scrolling down in
                // keyPressed and keyRepeated.
                lastIndex = drawLine;
                System.out.print(drawLine);
            }
            else{
            		nextLine=false;
            		atSmile=false;
            		codeLength=0;
            	}
            /*
             * Reset flag and loop again if there
             * is anything to do
             */
         
        }
        while (((paraStart + paraEnd + codeLength) <= message.length()) && (drawY < getHeight()));
    }
    
    public void setHasNext(boolean v)
    {
        hasNext = v;
    }
    
    public void setHasPrev(boolean v)
    {
        hasPrev = v;
    }
    
    /*
     * Zeichnet den Bildschirm neu
     */
    public void paint(Graphics g)
    {       
        /*
         * Fill screen in white
         */
        g.setColor(0x00ffffff);
        // Cleared on every paint because drawWrapped draws only text and images, never a
        // background.
        g.fillRect(0, 0, getWidth(), getHeight());

        /*
         * Paint header bar
         */
        g.setColor(0x00003399);
        // Blue header bar one text line high; the arrows and header text are drawn in white over
        // it.
        g.fillRect(0, 0, getWidth(), lineHeight);
        g.setColor(0x00ffffff);
        
        if (hasNext)
        {
            g.setFont(font);
            // '>' sits 5 pixels from the right edge and '<' 10 pixels from it.
            g.drawString(">", getWidth() - 5, 1, Graphics.LEFT | Graphics.TOP);
            
        }
        if (hasPrev)
        {
            g.setFont(font);
            g.drawString("<", getWidth() - 10, 1, Graphics.LEFT | Graphics.TOP);
            
        }

        if (header.length() > 0)
        {
            g.setFont(font);
            g.drawString(header, 1, 1, Graphics.LEFT | Graphics.TOP);
            
        }
        
        g.setColor(0x00000000);
        g.setFont(font);
        
        /*
         * Message text starts below the header bar
         */
        drawX = 1; drawY=lineHeight+1; lineStep=lineHeight;
         // Pen state is reset on every paint, since drawWrapped and drawSmile move it as they go.
         drawWrapped(g, text);
    }
    
    /*
     * Opens the chat for the current conversation
     */
    private void openInChat()
    {
        if (detached == false)
        {
            app.chatStarter.editReply(conversation, "","chat");
        }
    }
    
    /*
     * Handles scrolling, navigation and soft keys
     */
    protected void keyPressed(int keyCode)
    {
    	// Game actions give scrolling and navigation; the raw key codes -12 and -11 are tested
    	// afterwards by a second switch, so one key may trigger both.
    	switch (getGameAction(keyCode))
    	  {
    	      case Canvas.UP:
    	    	  if(scrollOffset!=0)
    	    	  {
    	    		  scrollOffset--;
    	    		  repaint();
    	    	  }
    	          break;

    	      case Canvas.LEFT:
    	          navigate(-1);
    	          break;

    	      case Canvas.RIGHT:
    	          navigate(+1);
    	          break;

    	      case Canvas.DOWN:
    	    	  // Moving down is unlimited while lastIndex is -1 and otherwise stops at
    	    	  // lastIndex.
    	    	  if(lastIndex==-1||scrollOffset<lastIndex)
    	    	  {
            	scrollOffset++;
    	    	  repaint();
    	    	  }
    	          break;
    	     
    	  }
        switch (keyCode)
        {
            case -12:
            	close();
                break;
                
            case -11:
                openInChat();
                break;
        } // switch
    }    
    
    /**
     * Lsst den User durch eine Conversation navigieren
     * @param d Navigationsoption, valide Werte -1 und +1
     */
    public void navigate(int d)
    {
        // Im detail gar nicht navigiert
        if (detached == true)
        {
            return;
        }
        /*
         * Update internal pointer
         */
        if (d > 0)
        {
            // The bounds are read from conversation.getCurrentIndex() and getMessageCount(), while the
            // step is applied to msgIndex, which then picks the message shown and the entry
            // selected in app.chatScreen.
            if (conversation.getCurrentIndex() < (conversation.getMessageCount()-1))
            {
            	msgIndex++;
            }
        } // if
        else
        {
            if (conversation.getCurrentIndex() != 0)
            {
            	msgIndex--;
            }
        } // else

    	app.chatScreen.setSelectedIndex(msgIndex);
        setHeader(conversation.getMessageAt(msgIndex).sender);
        setMessage(conversation.getMessageAt(msgIndex).text, conversation.getMessageAt(msgIndex).timestamp);
        contactName=conversation.getMessageAt(msgIndex).sender;
        
        app.roster.refreshContact(conversation);
        
        /*
         * Hide the direction arrows by default
         */
        setHasNext(false);
        setHasPrev(false);
       
        /*
         * Reactivate direction arrows if needed
         */
        if (conversation.getCurrentIndex() < (conversation.getMessageCount() - 1))
        {
            setHasNext(true);
        }
            
        if (conversation.getCurrentIndex() != 0)
        {
            setHasPrev(true);
        }

        repaint();
    }
    
    /*
     * Returns to the previous screen
     */
    private void close()
    {
        // Drops the conversation and text after switching back; showConversation or showText set
        // them again before this screen is shown next.
        app.display.setCurrent(previous);
        conversation = null;
        text = null;
    }
    
    /*
     * Holt die aktuelle Konversation ab
     */
    public RosterItem getConversation()
    {
        return conversation;
    }
    
    /*
     * Shows plain text that belongs
     * to no conversation
     */
    public void showText(String s, boolean adjustSmileys)
    {
        // Records the return screen before switching to this one, then marks the text as detached
        // so arrows stay hidden and navigation does nothing.
        previous = app.display.getCurrent();
        highlightSmiles  = adjustSmileys;
        detached = true;

        setHasNext(false);
        setHasPrev(false);
        
        setMessage(s, null);
        
        repaint();
        app.display.setCurrent(this);
        System.gc();
    }
    
    
    /*
     * Zeige Konversation an, bergeben wird 
     * die Konversation
     */
    public void showConversation(RosterItem c, int m, boolean adjustSmileys)
    {
        previous = app.display.getCurrent();
        // m indexes the message in c and becomes the starting msgIndex for navigate.
        msgIndex=m;
        detached = false;
        highlightSmiles = adjustSmileys;
    
        conversation = c;
        
        setHeader(c.getMessageAt(m).sender);
        setMessage(c.getMessageAt(m).text, c.getMessageAt(m).timestamp);

        /*
         * Hide the direction arrows by default
         */
        setHasNext(false);
        setHasPrev(false);
        
        /*
         * Reactivate direction arrows if needed
         */
        if (conversation.getCurrentIndex() < (conversation.getMessageCount() - 1))
        {
            setHasNext(true);
        }
            
        if (conversation.getCurrentIndex() != 0)
        {
            setHasPrev(true);
        }
        repaint();
        app.display.setCurrent(this);
        System.gc();
    }
    
    /**
     *  Repeat user events, for scrolling it is needed to use
     *  this function
     */
    protected void keyRepeated(int keyCode)
    {
        // Repeats only vertical scrolling, with the same limits as keyPressed; navigation and the
        // raw key codes react to single presses only.
        switch (getGameAction(keyCode))
        {
            case Canvas.UP:
            	  if(scrollOffset!=0)
            	  {
            		  scrollOffset--;
            		  repaint();
            	  }
                break;
                
            case Canvas.DOWN:
            	  if(lastIndex==-1||scrollOffset<lastIndex)
            	  {
                	scrollOffset++;
            	  repaint();
            	  }
                break;
                
            default:
        } // switch
    }
    
    public void commandAction(Command c, Displayable s)
    {
        if (c == saveCommand)
        {
        	// Stores the header and the full text, including any time line, joined by a space;
        	// showing the Alert with setCurrent returns to this screen once it is dismissed.
        	RecordStorage.saveMessage(getHeader() + " " + text);
            app.display.setCurrent(new Alert("Save", "Message was Saved", null, null));
        }
    }
}
