/*
 * A widget that draws either a region of an Image or a Sprite frame repeated to fill its bounds.
 * paint narrows the clip to the left progress percent of the widget and to any bar or backdrop
 * rectangle. It then draws and restores the caller's clip, so later widgets are unaffected.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// A sprite frame (whole, or tiled over the widget) or an image region.
public class ImageWidget extends BaseScreen
{
    public Sprite sprite;
    public int frame, transform;
    public Image image;
    public int srcX, srcY;
    // When set, drawing is clipped to these rectangles.
    public FillRect bar, backdrop;
    // Percent of the width drawn.
    public int progress = 100;

    public ImageWidget(Sprite s)
    {
        this(s, 0, Sprite.TRANS_NONE);
    }

    public ImageWidget(Sprite s, int frame, int transform)
    {
        this.sprite = s;
        this.frame = frame;
        this.transform = transform;
        s.setTransform(transform);
        // Bounds start at the size of one sprite frame; the five-argument constructor then
        // overrides them.
        this.setBounds(0, 0, s.getWidth(), s.getHeight());
    }

    public ImageWidget(Sprite s, int frame, int transform, int w, int h)
    {
        this(s, frame, transform);
        this.setBounds(0, 0, w, h);
    }

    public ImageWidget(Image img)
    {
        this(img, img.getWidth(), img.getHeight(), 0, 0);
    }

    public ImageWidget(Image img, int w, int h, int srcX, int srcY)
    {
        this.image = img;
        this.srcX = srcX;
        this.srcY = srcY;
        this.setBounds(0, 0, w, h);
    }

    public final void setProgress(int p)
    {
        this.progress = p;
    }

    public void paint(Graphics g)
    {
        int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
        // clipRect intersects with the current clip, so each call can only shrink the area; for
        // example, a width of 80 at 25 percent progress clips to 20 px.
        g.clipRect(this.posX, this.posY, this.width * this.progress / 100, this.height);
        if (this.bar != null)
            g.clipRect(this.bar.posX, this.bar.posY, this.bar.width, this.bar.height);
        if (this.backdrop != null)
            g.clipRect(this.backdrop.posX, this.backdrop.posY, this.backdrop.width, this.backdrop.height);

        if (this.image != null)
        {
            // The region is width by height, starting at srcX, srcY. It must lie inside the image,
            // or drawRegion throws IllegalArgumentException.
            g.drawRegion(this.image, this.srcX, this.srcY, this.width, this.height, Sprite.TRANS_NONE, this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            // The sprite is shared: set its frame and transform each time.
            this.sprite.setFrame(this.frame);
            this.sprite.setTransform(this.transform);
            // Frames tile left to right and top to bottom, and the clip cuts the last column or
            // row; for example, a width of 20 with 8 px frames draws at x = 0, 8 and 16.
            for (int y = 0; y < this.height; y += this.sprite.getHeight())
            {
                for (int x = 0; x < this.width; x += this.sprite.getWidth())
                {
                    this.sprite.setPosition(this.posX + x, this.posY + y);
                    this.sprite.paint(g);
                }
            }
        }
        // Without this, the narrowed clip would carry over into whatever is painted next.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
