/*
 * Keeps a scrolling log of chat messages on a Canvas and paints them with IRC-style colour and
 * style control codes. append hands each message to wrapAndAdd, which word-wraps it into row-sized
 * ChatMessage pieces and stores them through addLine, dropping the oldest row once messageLimit is
 * reached. paint locks the row Vector and draws the title bar, the visible rows via drawLines, a
 * scrollbar and one status dot per window in coline.windows. keyPressed moves scrollOffset,
 * switches to the neighbouring window or opens text entry for the window being shown. Every row
 * index used for drawing or scrolling is relative to scrollOffset, and visibleRows is the page
 * size.
 */
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LogCanvas extends Canvas
{
    /**
     * Wrapped rows, each a ChatMessage piece; only the first piece of each message has lineStart
     * set, which drawLines relies on to find where colour state restarts.
     */
    protected Vector  lines;
    protected String  title;
    /**
     * Index in lines of the top visible row; append and keyPressed keep it between 0 and the row
     * count minus visibleRows.
     */
    protected int     scrollOffset;
    private   Font    font;
    private   int     startX;
    /**
     * Y of the first text row, just below the 15-pixel title bar.
     */
    private   int     topMargin;
    /**
     * Pixel width that wrapAndAdd fills before starting a new row.
     */
    private   int     wrapWidth;
    /**
     * Usable height; visibleRows and the scrollbar geometry are derived from it.
     */
    private   int     viewHeight;
    /**
     * paint resets this to 0, and each canvas's paint reads the value of the other windows'
     * canvases to colour their dots.
     */
    protected int     activity;
    /**
     * Fill colour of the 15-pixel title bar.
     */
    protected int     headerColor;
    private   IrcSettings settings;

    /**
     * Sizes are read from getWidth and getHeight once, so the wrap width and view height stay
     * fixed at their construction values.
     */
    public LogCanvas(String title, IrcSettings settings)
    {
        this.title        = title;
        this.settings     = settings;
        this.startX       = 0;
        this.topMargin    = 15;
        this.viewHeight   = this.getHeight() - 3;
        this.wrapWidth    = this.getWidth() - 15;
        this.font         = settings.getFont();
        this.lines        = new Vector();
        this.scrollOffset = 0;
        this.activity = 0;
    }

    public final void paint(Graphics g)
    {
        // Vector methods lock the Vector itself, so rows cannot be added or trimmed while this
        // block draws them.
        synchronized (this.lines)
        {
            int red;
            int green;
            int blue;
            
            // Painting this canvas counts as having seen it, so its activity is cleared.
            this.activity = 0;

            g.setColor(0xffffff);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(this.headerColor);
            g.fillRect(0, 0, this.getWidth(), 15);
            // The title uses a bold system font; drawLines sets the log font again before drawing
            // rows.
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.setColor(0);
            g.drawString(this.title, 0, 0, Graphics.TOP | Graphics.LEFT);
            this.drawLines(g);
            g.setFont(this.font);
            g.setColor(0);

            int visible  = this.visibleRows();

            if (this.lines.size() > visible)
            {
                // Maps scrollOffset from 0..(size - visible) onto 15..viewHeight-15 for the
                // thumb's top. Example: viewHeight 200, 30 rows, 10 visible, offset 10 gives
                // 10*170/20+15 = 100; offset 20 gives 185, so the 15-pixel thumb ends at 200.
                int yTop    = this.scrollOffset * (this.viewHeight - 15 - 15) / (this.lines.size() - visible) + 15;
                int thumbH  = 15;
                int scrollX = this.getWidth() - 3;

                g.setColor(200, 200, 200);
                // The grey track starts under the title bar and runs the height of the view, 3
                // pixels in from the right edge.
                g.fillRect(this.getWidth() - 3, 15, 2, this.viewHeight - 15);
                g.setColor(0, 0, 0);
                g.fillRect(scrollX, yTop, 2, thumbH);
            }

            // Dots are placed by window index, 5 pixels apart leftwards from width-10, so index 0
            // is rightmost and a skipped server window leaves a gap.
            Stack e = coline.windows;

            for (int index = e.size() - 1; index >= 0; index--)
            {
                ChatWindow window = (ChatWindow)e.elementAt(index);

                if ((this.settings.listAllWindows != 0) || !(window instanceof ServerWindow))
                {
                    int    dotX = this.getWidth() - 10 - index * 5;

                    
                    // White marks this canvas, red a window whose last new line was a chat line,
                    // blue one whose last new line was of another type, black one with none.
                    if ((window.getChatCanvas() != null) && (window.getChatCanvas().equals(this)))
                    {
                        red   = 255;
                        green = 255;
                        blue  = 255;
                    }
                    else if (window.chatCanvas.activity == 1)
                    {
                        red   = 255;
                        green = 0;
                        blue  = 0;
                    }
                    else if (window.chatCanvas.activity != 0)
                    {
                        red   = 0;
                        green = 0;
                        blue  = 255;
                    }
                    else
                    {
                        red   = 0;
                        green = 0;
                        blue  = 0;
                    }

                    g.setColor(red, green, blue);
                    g.fillRect(dotX, 2, 3, 3);
                }
            }
        }
    }

    public final synchronized void append(ChatMessage logLine)
    {
        if ((logLine != null) && (logLine.getText() != null))
        {
            // Row count before wrapping, used to tell whether the view was showing the last row.
            int before = this.lines.size();

            this.wrapAndAdd(logLine);

            int vr = this.scrollOffset + this.visibleRows();

            // If the view reached the old last row, it follows the new rows. Example: 20 rows, 10
            // visible, offset 10 gives vr 20 >= 20, so after 2 more rows the offset becomes 12; at
            // offset 5, vr is 15 and the view stays put.
            if (vr >= before)
            {
                this.scrollOffset = this.lines.size() - this.visibleRows();
            }

            // With fewer rows than visibleRows the subtraction goes negative, so it is clamped to
            // the top.
            if (this.scrollOffset < 0)
            {
                this.scrollOffset = 0;
            }
        }
    }

    protected final void keyPressed(int keyCode)
    {
        int index;
        int total = this.lines.size();


        // Besides the game-action mapping, the raw code -1 is accepted for up, and -2, -3, -4
        // below for down, left and right.
        if ((keyCode == this.getKeyCode(UP)) || (keyCode == -1))
        {
            if (this.scrollOffset > 0)
            {
                --this.scrollOffset;
                this.repaint();
                return;
            }
        }
        else if ((keyCode == this.getKeyCode(DOWN)) || (keyCode == -2))
        {
            if (this.scrollOffset + this.visibleRows() < total)
            {
                ++this.scrollOffset;
                this.repaint();
                return;
            }
        }
        else if (keyCode == KEY_NUM3)
        {
            if (this.scrollOffset > 0)
            {
                int v = this.visibleRows();

                // Pages up by one screen, stopping at the top. Example: offset 7 with 10 visible
                // rows gives 0.
                this.scrollOffset = (this.scrollOffset - v < 0) ? 0 : (this.scrollOffset - v);

                this.repaint();
                return;
            }
        }
        else if (keyCode == KEY_NUM9)
        {
            if (this.scrollOffset + this.visibleRows() < total)
            {
                int v = this.visibleRows();

                // Pages down, stopping where the last row sits at the bottom. Example: 30 rows, 10
                // visible, offset 15: 25 exceeds 20, so the offset becomes 20.
                this.scrollOffset = (this.scrollOffset + v > total - v) ? (total - v) : (this.scrollOffset + v);

                this.repaint();
                return;
            }
        }
        else if (keyCode == KEY_NUM1)
        {
            this.scrollOffset = 0;
            this.repaint();
            return;
        }
        else if (keyCode == KEY_NUM7)
        {
            // Jumps to the end; Math.max keeps the offset at 0 when everything fits on one screen.
            this.scrollOffset = Math.max(0, total - this.visibleRows());
            this.repaint();
            return;
        }
        else if ((keyCode == this.getKeyCode(LEFT)) || (keyCode == -3))
        {
            // Shows the window after the one being shown, wrapping to the first; since dots for
            // higher indices sit further left, left moves one dot leftwards.
            Enumeration e = coline.windows.elements();

            while (e.hasMoreElements())
            {
                ChatWindow window = (ChatWindow)e.nextElement();

                if (window.getChatCanvas().isShown())
                {
                    if (e.hasMoreElements())
                    {
                        ((ChatWindow)e.nextElement()).showChatCanvas();
                    }
                    else
                    {
                        ((ChatWindow)coline.windows.firstElement()).showChatCanvas();
                    }
                }
            }
        }
        else if ((keyCode == this.getKeyCode(RIGHT)) || (keyCode == -4))
        {
            for (index = 0; index < coline.windows.size(); ++index)
            {
                ChatWindow window = (ChatWindow)coline.windows.elementAt(index);

                
                if (window.getChatCanvas().isShown())
                {
                    // Shows the window before the one being shown, wrapping from index 0 to the
                    // last window.
                    Object obj = (index == 0) ? coline.windows.lastElement() : coline.windows.elementAt(index - 1);

                    ((ChatWindow)obj).showChatCanvas();
                }
            }
        }
        else if (keyCode == KEY_STAR)
        {
            for (index = 0; index < coline.windows.size(); ++index)
            {
                ChatWindow window = (ChatWindow)coline.windows.elementAt(index);

                
                if (window.getChatCanvas().isShown())
                {
                    // Opens text entry for the window whose canvas is on screen.
                    window.openWriteText();
                }
            }
        }
    }

    private int visibleRows()
    {
        // Whole rows that fit in viewHeight, minus one. Example: viewHeight 197 with a 15-pixel
        // font gives 13 - 1 = 12.
        return this.viewHeight / this.font.getHeight() - 1;
    }

    private void addLine(ChatMessage logLine)
    {
        // The limit counts wrapped rows, not messages; at the limit the oldest row is removed
        // before adding, so the count stays at messageLimit.
        if (this.lines.size() >= this.settings.messageLimit)
        {
            this.lines.removeElementAt(0);
        }

        this.lines.addElement(logLine);
    }

    private void wrapAndAdd(ChatMessage logLine)
    {
        String    current    = "";
        int       widthSoFar = 0;
        boolean   firstPiece = true;
        // The text is split on single spaces and each word gets its space back below, so measured
        // widths include the trailing space.
        String[]  words      = StringUtil.split(logLine.getText(), " ");

        for (int wordIndex = 0; wordIndex < words.length; ++wordIndex)
        {
            String word = words[wordIndex] + " ";
            int    wordW = this.font.stringWidth(word);

            // A word wider than a whole row is broken character by character, continuing on
            // whatever the current row already holds.
            if (wordW > this.wrapWidth)
            {
                for (int ci = 0; ci < word.length(); ++ci)
                {
                    StringBuffer sb = new StringBuffer();

                    sb.append(word.charAt(ci));

                    int charW = this.font.stringWidth(sb.toString());

                    // Each character is measured on its own and added to the running width; when
                    // it overflows, the row so far is flushed and this character starts the next
                    // one.
                    widthSoFar += charW;

                    if (widthSoFar > this.wrapWidth)
                    {
                        ChatMessage piece = new ChatMessage(current, logLine.getLevel());

                        if (firstPiece)
                        {
                            // Only the first piece of a message is marked, so later pieces are
                            // continuations.
                            piece.lineStart = true;
                        }

                        firstPiece = false;

                        this.addLine(piece);
                        current    = sb.toString();
                        widthSoFar = charW;
                    }
                    else
                    {
                        current = current + sb.toString();
                    }
                }
            }
            else
            {
                // Example with wrapWidth 100 and three 40-pixel words: the first two reach 80, the
                // third brings 120, so the first two are flushed as a row and the third starts a
                // new row at 40.
                widthSoFar += wordW;

                if (widthSoFar > this.wrapWidth)
                {
                    ChatMessage piece = new ChatMessage(current, logLine.getLevel());

                    if (firstPiece)
                    {
                        piece.lineStart = true;
                    }

                    firstPiece = false;

                    this.addLine(piece);
                    current    = word;
                    widthSoFar = wordW;
                }
                else
                {
                    current = current + word;
                }
            }
        }

        // Whatever text remains always becomes a final row, so a message that fits on one row gets
        // its lineStart here.
        ChatMessage piece = new ChatMessage(current, logLine.getLevel());

        if (firstPiece)
        {
            piece.lineStart = true;
        }

        this.addLine(piece);
    }

    private void drawLines(Graphics g)
    {
        int     indentAdjust = 0;
        // -1 means no background fill behind text.
        int     bgColor      = -1;
        int     visible      = this.visibleRows();
        int     row          = 0;

        g.setFont(this.font);

        if ((this.lines.size() > 0) && (this.scrollOffset > 0))
        {
            // Walk back from the first visible row to the row that starts its message, so colour
            // and style codes on hidden earlier rows of that message are replayed. Example:
            // scrollOffset 10, rows 10 and 9 are continuations and row 8 has lineStart, so
            // indentAdjust ends at -2 and parsing starts at row 8. Row 0 ends the walk when the
            // message limit dropped the start row.
            for (int k = this.scrollOffset; k > 0; --k)
            {
                ChatMessage lv = (ChatMessage)this.lines.elementAt(k);

                if (lv.lineStart)
                {
                    break;
                }

                --indentAdjust;
            }
        }

        // Rows from the message start up to scrollOffset are parsed only to replay colour and font
        // codes; the index >= scrollOffset checks below keep them from being drawn or from
        // advancing row.
        for (int index = this.scrollOffset + indentAdjust; index < this.scrollOffset + visible; ++index)
        {
            if (index >= this.lines.size())
            {
                return;
            }

            ChatMessage line = (ChatMessage)this.lines.elementAt(index);

            // A new message resets colour to its level, font to the base font and background to
            // none; a continuation row keeps the Graphics state left by the row before it.
            if (line.lineStart)
            {
                applyLevelColor(g, line);
                g.setFont(this.font);

                bgColor = -1;
            }

            String    msgText = line.getText();
            int       drawX   = this.startX;
            int       nextIdx;

            // Splits the row at each control character: text before it is drawn, the code is
            // applied and consumed, and the loop repeats on the rest.
            while (true)
            {
                int[] r = findFirstControl(msgText);

                nextIdx = r[1];

                int segEnd = r[0];
                String segment;

                if (segEnd != -1)
                {
                    segment = msgText.substring(0, segEnd);
                    msgText = msgText.substring(segEnd);

                    // The background rectangle is sized to the segment in the current font, so it
                    // follows bold or italic width changes.
                    if ((bgColor != -1) && (index >= this.scrollOffset))
                    {
                        int savedColor = g.getColor();

                        g.setColor(bgColor);
                        g.fillRect(drawX, this.topMargin + row * this.font.getHeight(), g.getFont().stringWidth(segment), this.font.getHeight());
                        g.setColor(savedColor);
                    }

                    if (index >= this.scrollOffset)
                    {
                        g.drawString(segment, drawX, this.topMargin + row * this.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                    }

                    // drawX advances even on hidden rows, but those rows draw nothing, so it has
                    // no visible effect.
                    drawX += g.getFont().stringWidth(segment);

                    if ((nextIdx == 3) || (nextIdx == 4))
                    {
                        // Codes 3 and 4 are both handled as colour codes. The token is the digits
                        // and commas after the control character, and length + 1 skips the
                        // character plus the token. Example: code 3 followed by "4,1Hi" gives
                        // token "4,1", leaving "Hi" with red text on a black background.
                        String colorCode = readCodeToken(msgText);

                        msgText  = msgText.substring(colorCode.length() + 1);
                        bgColor = this.applyColorTag(g, colorCode);
                    }
                    else if (nextIdx == 2)
                    {
                        msgText = msgText.substring(1);

                        if (!this.font.isBold())
                        {
                            int fs = g.getFont().getStyle();

                            // MIDP style bits are bold 1, italic 2 and underlined 4; subtracting
                            // clears a bit known to be set and OR sets it, so each code toggles.
                            // Nothing toggles when the base font already has that style.
                            fs = g.getFont().isBold() ? (fs - 1) : (fs | 1);
                            g.setFont(Font.getFont(this.font.getFace(), fs, this.font.getSize()));
                        }
                    }
                    else if (nextIdx == 31)
                    {
                        msgText = msgText.substring(1);

                        if (!this.font.isUnderlined())
                        {
                            int fs = g.getFont().getStyle();

                            fs = g.getFont().isUnderlined() ? (fs - 4) : (fs | 4);
                            g.setFont(Font.getFont(this.font.getFace(), fs, this.font.getSize()));
                        }
                    }
                    else if (nextIdx == 29)
                    {
                        msgText = msgText.substring(1);

                        if (!this.font.isItalic())
                        {
                            int fs = g.getFont().getStyle();

                            fs = g.getFont().isItalic() ? (fs - 2) : (fs | 2);
                            g.setFont(Font.getFont(this.font.getFace(), fs, this.font.getSize()));
                        }
                    }
                    else if (nextIdx == 17)
                    {
                        // Code 17 drops all formatting back to the base font, black text and no
                        // background.
                        msgText = msgText.substring(1);
                        g.setFont(this.font);
                        g.setColor(0);

                        bgColor = -1;
                    }
                }
                else
                {
                    if ((bgColor != -1) && (index >= this.scrollOffset))
                    {
                        int savedColor = g.getColor();

                        g.setColor(bgColor);
                        g.fillRect(drawX, this.topMargin + row * this.font.getHeight(), g.getFont().stringWidth(msgText), this.font.getHeight());
                        g.setColor(savedColor);
                    }

                    if (index >= this.scrollOffset)
                    {
                        g.drawString(msgText, drawX, this.topMargin + row * this.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                    }
                }

                if (segEnd == -1)
                {
                    // A row counts as drawn only when it is at or below scrollOffset, so hidden
                    // replay rows leave the y position unchanged.
                    if (index >= this.scrollOffset)
                    {
                        ++row;
                    }

                    break;
                }
            }
        }
    }

    private static void applyLevelColor(Graphics g, ChatMessage lv)
    {
        // Levels 1 to 6 map to fixed text colours; any other level keeps whatever colour the
        // Graphics already has.
        if (lv.getLevel() == 2)
        {
            g.setColor(0x9c009c);
        }
        else if (lv.getLevel() == 3)
        {
            g.setColor(0x009900);
        }
        else if (lv.getLevel() == 1)
        {
            g.setColor(0);
        }
        else if (lv.getLevel() == 4)
        {
            g.setColor(0x00007b);
        }
        else if (lv.getLevel() == 5)
        {
            g.setColor(0x7f0000);
        }
        else if (lv.getLevel() == 6)
        {
            g.setColor(0xff0000);
        }
    }

    // Returns {position, code} of the earliest formatting control character; position is -1 if none.
    private static int[] findFirstControl(String text)
    {
        int[] result = new int[2];

        // MAX_VALUE is used as a sentinel so that any found position is smaller; each later code
        // replaces the result only if it occurs earlier.
        result[0] = Integer.MAX_VALUE;

        int ia = text.indexOf(3);

        if ((ia > -1) && (ia < result[0]))
        {
            result[1] = 3;
            result[0] = ia;
        }

        ia = text.indexOf(4);

        if ((ia > -1) && (ia < result[0]))
        {
            result[1] = 4;
            result[0] = ia;
        }

        ia = text.indexOf(2);

        if ((ia > -1) && (ia < result[0]))
        {
            result[1] = 2;
            result[0] = ia;
        }

        ia = text.indexOf(31);

        if ((ia > -1) && (ia < result[0]))
        {
            result[1] = 31;
            result[0] = ia;
        }

        ia = text.indexOf(29);

        if ((ia > -1) && (ia < result[0]))
        {
            result[1] = 29;
            result[0] = ia;
        }

        ia = text.indexOf(17);

        if ((ia > -1) && (ia < result[0]))
        {
            result[1] = 17;
            result[0] = ia;
        }

        // When no code is found, result[1] stays 0 and the position becomes -1.
        result[0] = (result[0] == Integer.MAX_VALUE) ? -1 : result[0];

        return result;
    }

    /**
     * Sets the foreground from a "fg" or "fg,bg" spec and returns the background colour, or -1 for
     * none; the caller stores the result, so a foreground-only code also clears the background.
     */
    private int applyColorTag(Graphics g, String colorSpec)
    {
        if (colorSpec.equals(""))
        {
            // A bare colour code with no digits is treated as "1,0", which is black text on white.
            colorSpec = "1,0";
        }

        int comma = colorSpec.indexOf(",");

        try
        {
            if (comma != -1)
            {
                int fgCode = Integer.parseInt(colorSpec.substring(0, comma));

                // The foreground is set before the background part is parsed, so a spec such as
                // "4," leaves red text and returns -1 once parsing throws.
                g.setColor(paletteColor(fgCode));

                int bgCode = Integer.parseInt(colorSpec.substring(comma + 1));

                return paletteColor(bgCode);
            }
            else
            {
                int colorCode = Integer.parseInt(colorSpec);

                g.setColor(paletteColor(colorCode));
            }
        }
        catch (NumberFormatException fe)
        {
        }

        return -1;
    }

    private static int paletteColor(int code)
    {
        switch (code)
        {
            case 0:
                return 0xffffff;

            case 1:
                return 0;

            case 2:
                return 0x000080;

            case 3:
                return 0x00ff00;

            case 4:
                return 0xff0000;

            case 5:
                return 0xa52a2a;

            case 6:
                return 0xa020f0;

            case 7:
                return 0xffa500;

            case 8:
                return 0xffff00;

            case 9:
                return 0x32cd32;

            case 10:
                return 0x00ffff;

            case 11:
                return 0xe0ffff;

            case 12:
                return 0xbfefff;

            case 13:
                return 0xffb5c5;

            case 14:
                return 0xbebebe;

            case 15:
                return 0xd3d3d3;

            default:
                // Codes 0 to 15 map to fixed colours; any other value is used directly as an RGB
                // value. Example: 20 becomes 0x000014, a near-black blue.
                return code;
        }
    }

    // The char passed to StringBuffer is taken as its capacity, so the leading control character is not copied.
    private static String readCodeToken(String text)
    {
        StringBuffer sb = new StringBuffer(text.charAt(0));
        // Scanning starts at 1 because position 0 holds the control character; the token ends at
        // the first character that is neither a digit nor a comma, or at a third digit in a row,
        // since a colour number has at most two digits and the text may go on with digits.
        int          k  = 1;
        // Counts consecutive digits and resets at each comma, allowing two digits per number.
        // Example: after the control character, "12,345" gives token "12,34", and the 5 stays in
        // the text.
        int          digits = 0;

        while (k < text.length())
        {
            char c = text.charAt(k);

            if ((c == ',') || (Character.isDigit(c) && (digits < 2)))
            {
                digits = (c == ',') ? 0 : (digits + 1);
                sb.append(c);
                ++k;
            }
            else
            {
                break;
            }
        }

        return sb.toString();
    }
}
