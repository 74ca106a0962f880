/*
 * A paged text widget. showText wraps text to the box width and returns to the first page. paint
 * fills the box and draws only the current page's lines. Select and fire advance a page, or post
 * the action on the last page; left and right turn pages without posting.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Text wrapped to the box and shown a page at a time; confirming the last page posts the action.
public class TextBox extends BaseScreen
{
    public Vector lines = new Vector(1);
    public int spacing;
    public int linesPerPage;
    public int page;
    public Scene scene;

    public TextBox(int x, int y, int w, int h, int spacing)
    {
        this.setBounds(x, y, w, h);
        this.spacing = spacing;
        // A page holds as many font-plus-spacing rows as fit, and at least one; for example, a
        // height of 60, a 12 px font and spacing of 3 give 4.
        this.linesPerPage = Math.max(1, h / (Banner.font.getHeight() + spacing));
    }

    public final void showText(String text, Scene scene)
    {
        this.lines = Banner.wrap(text, this.width);
        this.page = 0;
        this.scene = scene;
    }

    public final Scene getScene()
    {
        return this.scene;
    }

    private boolean lastPage()
    {
        return (this.page + 1) * this.linesPerPage >= this.lines.size();
    }

    public final void handleSelect()
    {
        if (this.lastPage())
            MainCanvas.postEvent(this.action);
        else
            this.page++;
    }

    public final void onFire()
    {
        this.handleSelect();
    }

    public final void moveRight()
    {
        if (this.lastPage() == false)
            this.page++;
    }

    public final void moveLeft()
    {
        if (this.page > 0)
            this.page--;
    }

    public final void paint(Graphics g)
    {
        g.setColor(0x203060);
        g.fillRect(this.posX, this.posY, this.width, this.height);
        g.setFont(Banner.font);
        g.setColor(0xffffff);
        for (int i = 0; i < this.linesPerPage; i++)
        {
            int line = this.page * this.linesPerPage + i;
            if (line < this.lines.size())
                g.drawString((String)this.lines.elementAt(line), this.posX, this.posY + i * (Banner.font.getHeight() + this.spacing), Graphics.TOP | Graphics.LEFT);
        }
    }
}
