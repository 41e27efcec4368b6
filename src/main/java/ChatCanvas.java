/*
 * Shows one chat message or a block of text on a full-screen canvas, with a header bar,
 * word-wrapped body, inline smiley images and line-by-line scrolling. setMessage builds the text
 * and, with smileys on, records where each smiley appears. paint draws the header and then calls
 * drawText, which wraps the text, draws smileys through drawSmile and stores where each wrapped
 * line starts so later repaints can resume at the scroll position. showText and showContact open
 * the canvas and remember the previous screen for closeChat. Key handlers scroll, step through the
 * contact's messages or leave.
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

class ChatCanvas extends Canvas implements CommandListener
{
    private Colibry app = null;
    private Font   font = null;
    private int lineHeight = 0;
    private int textWidth  = 0;
    private int visibleLines = 0;
    private String title  = null;
    /**
     * text is the composed message that is drawn and saved; contactName is taken from the current
     * message and is used as the prefix of a saved message.
     */
    private String text, timestamp, contactName;
    private boolean hasNext = false;
    private boolean hasPrev = false;
    /**
     * When true, setMessage scans for smileys and drawText replaces each match with an image; when
     * false the text is drawn as plain characters.
     */
    private boolean showSmileys = false;
    /**
     * Set by showText, which blocks LEFT/RIGHT contact stepping and the star-key reply action;
     * showContact clears it.
     */
    private boolean standalone = false;
    private Command saveCommand = null;
    /**
     * Index of the first wrapped line shown under the header; 0 means the top of the text.
     */
    private int scrollOffset = 0;
    private Displayable previousDisplay;
    private RosterItem contact = null;
    /**
     * Pen position and the vertical step to the next line, shared by paint, drawText and drawSmile
     * and reset at the start of every paint.
     */
    int drawX, drawY, lineAdvance, spare = 0, searchIndex = 0;
    
    /**
     * 42 patterns; setMessage maps entry i to image i for the first 21 and to image i-21 for the
     * rest, so both spellings of a smiley share one image.
     */
    public static String[] smileys =
    {
        ":-)", ":-(",   ";-)",  ":-P",  "*JOKINGLY*",   ":'(",  "*KISSED*",     ":-*",  ":-[",  "O:-)", 
        ":-X", ":-\\",  ">:o",  ":-D",  ":-$",          "=-O",  "8-)",          "*KISSING*",    "@}->--",   "*DRINK*",      
        "*IN LOVE*",
        ":)", ":(",   ";)",  ":P",  ":o)",   "'(",  "*kissed*",     ":*",  ":[",  "O:)", 
        ":X", ":\\",  ">o",  ":D",  ":s",          "=-O",  "8)",          ":**:",    "@}->-",   "(C)",   "*inlove*"
    };
    /**
     * Parallel lists, one entry per smiley match: text offset, image index and pattern length, all
     * at the same position in each list.
     */
    Vector matchOffsets = new Vector(), matchSmileIndexes = new Vector(), matchLengths = new Vector();
    /**
     * Entry i holds the text offset where wrapped line i+1 begins; it is filled in order while
     * painting and lets scrolled repaints skip measuring earlier lines.
     */
    Vector lineStarts = new Vector();
    ImageList smileImages = new ImageList();
    /**
     * -1 until a paint reaches the end of the text, then the number of wrapped lines; DOWN may not
     * scroll past it.
     */
    int lastLine;
    int contactIndex;
    int lineCounter;
    
    public ChatCanvas(Colibry colibry) 
    {
        app = colibry;
        title = "";
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        textWidth = getWidth()-2;
        lineHeight = font.getHeight()+1;
        visibleLines = (getHeight()-2)/lineHeight;

        try
        {
            // Loads /smiles/0.png to /smiles/20.png in order; an exception stops the loop, so
            // images after the failing one are not added.
            for (int i = 0; i < 21; i++)
                smileImages.addImage(Image.createImage("/smiles/" + Integer.toString(i) + ".png"));
        }
        catch (Exception e)
        {
            System.out.print("sen error load!");
        }
        
        // Only this constructor adds the Save command and registers the listener.
        saveCommand = new Command("Save", Command.OK, 99);
        addCommand(saveCommand);
        setCommandListener(this);
    }
    
    
    /**
     * Sets up fonts and metrics only: no smiley images are loaded, no Save command is added and no
     * command listener is set.
     */
    public ChatCanvas(String title, Colibry colibry)
    {
        app = colibry;
        this.title  = title;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        textWidth = getWidth()-2;
        lineHeight = font.getHeight()+1;
        visibleLines = (getHeight()-2)/lineHeight;
    }
    

    public void setMessage(String message, String timestamp)
    {
        text = new String("");

        // A non-empty timestamp goes on its own first line, ended by a newline that drawText
        // treats as a line break.
        if (timestamp != null && timestamp.length() > 0)
            text += (timestamp + '\n');

        text += message;
        this.timestamp = timestamp;
        searchIndex = 0;
        // lastLine goes back to -1 so DOWN may scroll freely until the new text has been fully
        // painted once.
        lastLine = -1;
        
        int j = 0, k = 0, smileIndex = 0, smileCount = smileys.length;

        // The cached line starts belong to the old text, so they are cleared in either mode.
        lineStarts.removeAllElements();

        if (showSmileys)
        {
            // Old matches are cleared only here, with smileys on, before the new text is
            // scanned.
            matchOffsets.removeAllElements();
            matchSmileIndexes.removeAllElements();
            matchLengths.removeAllElements();
            
            for (j = 0; j < smileCount; j++)
            {
                k = 0;

                // Every occurrence of each pattern is recorded, and k skips past a match so a
                // pattern never matches itself twice in overlap; a shorter pattern inside a longer
                // one, such as ":-)" inside "O:-)", is recorded at its own offset as well.
                while ((k = text.indexOf(smileys[j], k)) != -1)
                {
                    matchOffsets.addElement(new Integer(k));
                    matchSmileIndexes.addElement(new Integer(smileIndex));
                    matchLengths.addElement(new Integer(smileys[j].length()));
                    k += smileys[j].length();
                }

                // the second half of the list reuses the first 21 images
                smileIndex++;
                
                // Wraps the image index: pattern 20 uses image 20, pattern 21 uses image 0,
                // pattern 41 uses image 20.
                if (smileIndex > 20)
                    smileIndex = 0;
            }
        }
        
        // A new message always opens at its first line.
        scrollOffset = 0;
    }
    
    
    public void setTitle(String text) 
    {
        title  = new String(text);
    }
    
    
    public String getTitle() 
    {
        return title;
    }
    
    
    private void drawSmile(Graphics g, int index)
    {
        // If a 16-pixel-wide image does not fit in the rest of the line, it moves to the start of
        // the next line.
        if (drawX + 16 > textWidth)
        {
            drawX = 1;
            drawY += lineAdvance;
        }

        g.drawImage(smileImages.getImage(index), drawX, drawY, Graphics.TOP|Graphics.LEFT);
        drawX += 17;
        // The next line break moves down by 15 pixels instead of lineHeight; drawText then resets
        // lineAdvance to lineHeight.
        lineAdvance = 15;
    }
    
    
    /**
     * Splits the text into pieces that end at a newline, at a smiley or at the text width, drawing
     * each piece from the pen position. charCount is one more than the number of characters taken
     * so far, so a piece is substring(startIndex, startIndex+charCount-1).
     */
    private synchronized void drawText(Graphics g, String text)
    {
        int startIndex = 0, charCount = 1, matchIndex = 0, extraChars = 0;
        lineCounter = 0;
        boolean matchFound = false;
        
        // resume from the cached start of the first visible line
        if (scrollOffset <= lineStarts.size()-1 && scrollOffset > 0)
        {
            lineCounter = scrollOffset;
            startIndex = ((Integer)lineStarts.elementAt(scrollOffset-1)).intValue();
        }

        do
        {
            extraChars = 0;
            matchFound = false;
            
            while (startIndex+charCount+extraChars <= text.length())
            {
                // A newline ends the piece, and charCount is raised so the newline is consumed
                // with it and the next piece starts after it.
                if (text.charAt(startIndex+charCount+extraChars-1) == '\n')
                {
                    charCount++;
                    break;
                }

                // Looks for a smiley starting at the next character to add; Vector.indexOf
                // compares Integer values with equals, so the freshly boxed offset matches the
                // stored one.
                if (showSmileys && (matchIndex = matchOffsets.indexOf(new Integer(startIndex+charCount-1))) != -1)
                {
                    extraChars = ((Integer)matchLengths.elementAt(matchIndex)).intValue();
                    matchFound = true;
                    break;
                }

                // Stops when the piece would be wider than the space left on the line. For
                // example, with textWidth 174 and drawX 1, if 30 characters measure 175 pixels the
                // loop stops and only the first 29 are drawn.
                if (font.substringWidth(text, startIndex, charCount) > (textWidth-drawX) )
                    break;

                charCount++;
            }

            // Lines above the scroll position are still measured and counted but not drawn.
            if (lineCounter >= scrollOffset)
            {
                g.drawString(text.substring(startIndex, (startIndex+charCount-1)), drawX, drawY, Graphics.TOP|Graphics.LEFT);

                if (!matchFound)
                {
                    drawY += lineAdvance;
                    lineAdvance = lineHeight;
                    drawX = 1;

                    // Line starts are appended only in order, so entry i is always the start of
                    // line i+1 and existing entries are never overwritten.
                    if (lineCounter > (lineStarts.size()-1))
                        lineStarts.addElement(new Integer(startIndex+charCount-1));
                }
                else
                {
                    // The text before a smiley stays on the same line: the pen moves right by its
                    // width and the image is drawn there.
                    drawX += font.substringWidth(text, startIndex, (startIndex+charCount-1) - startIndex);
                    drawSmile(g, ((Integer)matchSmileIndexes.elementAt(matchIndex)).intValue());
                }
            }

            // A smiley does not end a wrapped line, so only breaks at newlines or at the width
            // advance the line count.
            if (!matchFound)
                lineCounter++;
            
            // Skips the consumed characters plus the smiley pattern, so the pattern's characters
            // are never drawn as text.
            startIndex += charCount-1 + extraChars;
            charCount = 1;
            extraChars = 0;
            
            if (startIndex +charCount+extraChars > text.length())
            {
                // The end of the text has been reached, so the total line count becomes the DOWN
                // scroll limit.
                lastLine  = lineCounter;
                System.out.print(lineCounter);
            }
        }
        while (startIndex + charCount + extraChars <= text.length() && drawY < getHeight());
    }
    

    public void setHasNext(boolean set) 
    {
        hasNext = set;
    }
    
    
    public void setHasPrev(boolean set) 
    {
        hasPrev = set;
    }

    
    public void paint(Graphics g) 
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x003399);
        // Header bar one line high; the arrows and title are then drawn in white over it.
        g.fillRect(0, 0, getWidth(), lineHeight);
        g.setColor(0xffffff);        
        
        if (hasNext)
        {
            g.setFont(font);
            g.drawString(">", getWidth()-5, 1, Graphics.TOP|Graphics.LEFT);
        }
        
        if (hasPrev)
        {
            g.setFont(font);
            g.drawString("<", (getWidth() - 10), 1, Graphics.TOP|Graphics.LEFT);
        }
                
        if (title.length() > 0)
        {
            g.setFont(font);
            g.drawString(title, 1, 1, Graphics.TOP|Graphics.LEFT);
        }

        g.setColor(0x000000);
        g.setFont(font);
        drawX = 1;
        // The body starts just below the header bar.
        drawY = lineHeight+1;
        lineAdvance = lineHeight;

        drawText(g, text);
    }
    
    
    private void openReply()
    {
        // Opens a chat with the current contact, only when the canvas was opened through
        // showContact.
        if (!standalone)
            app.chatStarter.editReply(contact, "", "chat");
    }
    
    
    protected void keyPressed(int keyCode)
    {
        switch (getGameAction(keyCode))
        {
            case UP:
                if (scrollOffset != 0)
                {
                    --scrollOffset;
                    repaint();
                }
            break;
            
            case DOWN:
                // DOWN is allowed while the end has not been seen yet or the scroll position is
                // still above the last line.
                if (lastLine == -1 || scrollOffset < lastLine)
                {
                    ++scrollOffset;
                    repaint();
                }
            break;
            
            case LEFT:
                moveContact(-1); 
            break;
            
            case RIGHT:
                moveContact(1);
            break;
        }

        // Checked separately from the game actions, so a key mapped to a game action is still
        // tested against the star and pound keys.
        switch (keyCode)
        {
            case KEY_STAR:
                openReply(); 
            break;
            
            case KEY_POUND:
                closeChat();
            break;
        }
    }
    
    
    /**
     * Moves by one message of the current contact, then reloads the title, message, list
     * selection and arrows; it does nothing for standalone text.
     */
    public void moveContact(int dir)
    {
        if (standalone)
            return;
        
        if (dir > 0)
        {
            if (contact.getCurrentIndex() < (contact.getMessageCount() - 1))
                ++contactIndex;
        }
        else
        {
            if (contact.getCurrentIndex() != 0)
                --contactIndex;
        }

        // Keeps the selection in app.chatScreen in step with the message now shown; its
        // selection is the contact's read position.
        app.chatScreen.setSelectedIndex(contactIndex);
        setTitle(contact.getMessageAt(contactIndex).sender);
        setMessage(contact.getMessageAt(contactIndex).text, contact.getMessageAt(contactIndex).timestamp);
        contactName = contact.getMessageAt(contactIndex).sender;
        app.roster.refreshContact(contact);
        setHasNext(false);
        setHasPrev(false);

        // The arrows are worked out again from the contact's current index and message count.
        if (contact.getCurrentIndex() < (contact.getMessageCount() - 1))
            setHasNext(true);

        if (contact.getCurrentIndex() != 0)
            setHasPrev(true);

        repaint();
    }
    
    
    private void closeChat()
    {
        // Goes back to the screen remembered by showText or showContact, then drops the contact
        // and text references.
        app.display.setCurrent(previousDisplay);
        contact = null;
        text = null;
    }

    
    public RosterItem getContact()
    {
        return contact;
    }

    
    public void showText(String message, boolean withSmileys) 
    {
        previousDisplay = app.display.getCurrent();
        // showSmileys must be set before setMessage, because setMessage only scans for smileys
        // when it is already true.
        showSmileys = withSmileys;
        standalone = true;
        setHasNext(false);
        setHasPrev(false);
        setMessage(message, null);
        repaint();
        app.display.setCurrent(this);

        System.gc();
    }
    
    
    public void showContact(RosterItem contact, int index, boolean withSmileys) 
    {
        // Remembers the screen shown before this one, so closeChat can return to it.
        previousDisplay = app.display.getCurrent();
        contactIndex = index;
        standalone = false;
        // Set before setMessage so the smiley scan applies to the new text.
        showSmileys = withSmileys;
        this.contact = contact;
        // app.chatScreen lists this contact's messages, so that stepping marks them read.
        app.chatScreen.setMessages(contact);
        app.chatScreen.setSelectedIndex(index);
        contactName = contact.getMessageAt(index).sender;
        setTitle(contact.getMessageAt(index).sender);
        setMessage(contact.getMessageAt(index).text, contact.getMessageAt(index).timestamp);
        setHasNext(false);
        setHasPrev(false);

        if (contact.getCurrentIndex() < (contact.getMessageCount() - 1))
            setHasNext(true);

        if (contact.getCurrentIndex() != 0)
            setHasPrev(true);

        repaint();
        app.display.setCurrent(this);

        System.gc();
    }
    
    
    /**
     * Only scrolling repeats while a key is held; contact stepping and the star and pound actions
     * react to presses only.
     */
    protected void keyRepeated(int keyCode)
    {
        switch (getGameAction(keyCode))
        {
            case UP:
                if (scrollOffset != 0)
                {
                    --scrollOffset;
                    repaint();
                }
            break;
            
            case DOWN:
                if (lastLine == -1 || scrollOffset < lastLine)
                {
                    ++scrollOffset;
                    repaint();
                }
            break;
        }
    }    
    
    
    public void commandAction(Command c, Displayable d)
    {
        if (c == saveCommand)
        {
            // Stores contact name, timestamp and text as one record through RecordStoreStorage,
            // then shows a confirmation alert.
            RecordStoreStorage.saveMessage(contactName + " " + timestamp + "\n" + text);
            app.display.setCurrent(new Alert("Save", "Message was Saved", null, null));
        }
    }
}
