// Paged text without a scene (About, Help).
public final class TextBox2 extends TextBox
{
    public TextBox2(int x, int y, int w, int h, String text, int spacing, int linesPerPage)
    {
        super(x, y, w, h, spacing);
        this.linesPerPage = linesPerPage;
        this.showText(text, null);
    }
}
