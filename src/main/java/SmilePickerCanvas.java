/*
 * Lets the user pick a smiley from a scrollable grid and insert its code into the chat input at
 * the caret. Images and codes are borrowed from app.chatCanvas, so grid cell i shows image i
 * and inserts code i. topIndex is the first smiley shown and selected is an offset from it;
 * moveSelection keeps both in range, and paint draws the highlight first with the images on top.
 * open records the screen to return to and resets the view to the top.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Grid of smileys from which one is inserted into the chat input.
 */
public class SmilePickerCanvas
        extends Canvas
{
    private Colibry   app      = null;
    private Displayable previous;
    ImageList                    smiles;
    String                    smileCodes[];
    int                  height, width, smileCount,
                         cellSize, columns, rows, maxTopIndex;
    int topIndex= 0;
    int selected = 0;


    public SmilePickerCanvas(Colibry a)
    {
        app = a;
        // Requires app.chatCanvas to exist already, since the images and codes come from it.
        smiles = app.chatCanvas.smileImages;
        smileCodes = ChatCanvas.smileys;

        height = getHeight();
        width = getWidth();
        smileCount = smiles.getCount();
        cellSize = 15;
        // Cells are 15 pixels with a one-pixel gap; a 128-pixel-wide screen gives 128/16 = 8
        // columns.
        columns = width / (cellSize + 1);
        rows = height / (cellSize + 1);
        // The first index from which the rest fit on one screen; moveSelection scrolls down only
        // while topIndex is below it, and never when all smileys fit (it is then 0 or less).
        maxTopIndex = smileCount - (columns * rows);
    }

    private void drawGrid(Graphics g)
    {
        int x = 1, y = 1, sc = 0,
                           r = 0, i = topIndex;

        while ((r < rows) && (i < smileCount))
        {
            while ((sc < columns) && (i < smileCount))
            {
                g.drawImage(smiles.getImage(i), x, y, Graphics.LEFT+Graphics.TOP);
                i++;
                sc++;
                x += cellSize + 1;
            }

            x = 1;
            sc = 0;
            r++;
            y += cellSize + 1;
        }
    }

    private void drawSelection(Graphics g)
    {
        int x = 0, y = 0;
        int selwidth = 15, selheight = 15, sc = 0,
                           r = 0, i = topIndex;

        while ((r < rows) && (i < smileCount))
        {
            while ((sc < columns) && (i < smileCount))
            {
                // The highlight goes on the cell whose index equals topIndex+selected, drawn from
                // 0,0 so the dotted box sits one pixel up and left of the image drawn at 1,1.
                if (i == (selected + topIndex))
                {
                    g.setColor(0x00ffffff);
                    g.fillRect(x, y, selwidth, selheight);
                    g.setStrokeStyle(Graphics.DOTTED);
                    g.setColor(0x00000000);
                    g.drawRect(x, y, selwidth, selheight);
                }
                i++;
                sc++;
                x += cellSize + 1;
            }

            x = 0;
            sc = 0;
            r++;
            y += cellSize + 1;
        }
    }

    public void paint(Graphics g)
    {
        g.setColor(0x00ffffff);
        g.fillRect(0, 0, getWidth(), getHeight());

        // Selection is drawn first so the smiley images appear on top of its white fill.
        drawSelection(g);
        drawGrid(g);

    }

    private void moveSelection(int step)
    {
        // selected is relative to topIndex; a step of columns moves one row.
        selected += step;

        if (selected < 0)
        {
            // Going above the first visible row scrolls up one row, or clamps at smiley 0 when
            // already at the top.
            if (topIndex == 0)
            {
                selected = 0;
            }
            else
            {
                topIndex -= columns;
                if (topIndex < 0)
                {
                    topIndex = 0;
                }

                selected = 0;
            }
        }

        if (selected >= (columns * rows))
        {
            // Past the visible grid the view scrolls down one row and the selection moves up with
            // it, unless the last smiley is already on screen; then it stops on the last smiley.
            if (topIndex >= maxTopIndex)
            {
                selected = (smileCount - topIndex) - 1   ;
                repaint();
                return;
            }
            else
            {
                topIndex += columns;
                selected -= columns;
            }
        }

        // Keeps the selection on an existing smiley; with 21 smileys and topIndex 0, selected is
        // capped at 20.
        if (selected >= (smileCount - topIndex))
        {
            selected =  (smileCount - topIndex) - 1   ;
        }

        repaint();
    }

    protected void keyPressed(int keyCode)
    {
        switch (getGameAction(keyCode))
        {
            case Canvas.DOWN:
                moveSelection(columns);
                break;

            case Canvas.UP:
                moveSelection(-columns);
                break;

            case Canvas.LEFT:
                moveSelection(-1);
                break;

            case Canvas.RIGHT:
                moveSelection(+1);
                break;

            case Canvas.FIRE:
                // Inserts the chosen code at the caret and returns to the screen stored by open.
                app.chatStarter.insert(smileCodes[topIndex + selected],app.chatStarter.getCaretPosition());
                app.display.setCurrent(previous);
                break;
        }

        switch (keyCode)
        {
            // Raw key code -12 closes without inserting anything.
            case -12:
                close();
                break;
        }
    }

       public void open()
    {
        
        // Each opening remembers the screen to return to and starts again at the first smiley.
        previous = app.display.getCurrent();

        topIndex = 0;
        selected = 0;

        repaint();
        app.display.setCurrent(this);
        System.gc();
    }
    
    private void close()
    {
           app.display.setCurrent(previous);
    }

}
