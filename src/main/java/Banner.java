/*
 * Holds lines of text measured in the shared small font. The constructors fill the line list, and
 * layout sizes the widget from it. start fetches a shared animation that tick advances. paint
 * draws each line in white, either left-aligned or centred within the widest line.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Text in the device font: one line, or wrapped at spaces and line breaks to a width.
public final class Banner extends BaseScreen
{
    // The small device font fits the 128x128 screen's menus.
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public Vector lines;
    public boolean centered;
    public boolean active;
    public Animation animation;

    public Banner(String text)
    {
        this.lines = new Vector(1);
        this.lines.addElement(text);
        this.layout();
    }

    public Banner(String text, int maxWidth)
    {
        this.lines = Banner.wrap(text, maxWidth);
        this.layout();
    }

    /**
     * Width is the widest line in pixels, and height is the line count times the font height; for
     * example, 3 lines in a 12 px font give a height of 36.
     */
    private void layout()
    {
        for (int i = 0; i < this.lines.size(); i++)
            this.width = Math.max(this.width, Banner.font.stringWidth((String)this.lines.elementAt(i)));
        this.height = this.lines.size() * Banner.font.getHeight();
    }

    // Splits a text into lines no wider than maxWidth, breaking at spaces and at '\n'.
    public static Vector wrap(String text, int maxWidth)
    {
        Vector result = new Vector(10, 10);
        int start = 0;
        while (true)
        {
            int end = text.indexOf('\n', start);
            String paragraph = text.substring(start, (end < 0) ? text.length() : end);
            String line = "";
            int from = 0;
            // The loop runs one step past the last word, because from reaches length plus one.
            // This means a paragraph that ends in a space, or an empty paragraph, still yields a
            // final empty word.
            while (from <= paragraph.length())
            {
                int space = paragraph.indexOf(' ', from);
                String word = paragraph.substring(from, (space < 0) ? paragraph.length() : space);
                String longer = (line.length() == 0) ? word : line + " " + word;
                // A line only breaks when it already holds text, so a word wider than maxWidth is
                // kept whole on its own line.
                if ((line.length() > 0) && (Banner.font.stringWidth(longer) > maxWidth))
                {
                    result.addElement(line);
                    longer = word;
                }
                line = longer;
                from = (space < 0) ? paragraph.length() + 1 : space + 1;
            }
            // Each paragraph adds its last line even when it is empty, so "a\n\nb" gives three
            // lines with an empty middle one.
            result.addElement(line);
            if (end < 0)
                return result;
            start = end + 1;
        }
    }

    public final void start()
    {
        this.animation = MainCanvas.getAnimation(MainCanvas.fontAnimId);
    }

    public final void tick()
    {
        if (this.animation != null)
            this.animation.tick();
    }

    public final void paint(Graphics g)
    {
        // While active the banner blinks: shown for the first half of its animation.
        if (this.active && (this.animation != null) && (this.animation.frame >= this.animation.frames / 2))
            return;

        g.setFont(Banner.font);
        g.setColor(0xffffff);
        for (int i = 0; i < this.lines.size(); i++)
        {
            String line = (String)this.lines.elementAt(i);
            // A centred line is offset by half the spare width; for example, a width of 60 and a
            // 40 px line give posX + 10.
            int x = this.centered ? this.posX + (this.width - Banner.font.stringWidth(line)) / 2 : this.posX;
            g.drawString(line, x, this.posY + i * Banner.font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }
}
