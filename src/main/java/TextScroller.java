import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Обеспечивает прокручиваемое отображение текста.
 */
public final class TextScroller
{
    // буфер отображения
    public Image image;
    private Graphics graphics;
    private TextFont textRenderer;
    private int bottomY;
    
    public TextScroller(int w, int h, TextFont rtf)
    {
        // задание размеров изображения
        image = Image.createImage(w, h);
        graphics = image.getGraphics();
        textRenderer = rtf;
        // Top of the last text line; e.g. height 100 and height 12 give 88.
        this.bottomY = h-rtf.height;
        
        // очистка буфера
        clear();
    }

    // очистка поля отображения
    public final void clear()
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
    }

    // прокрутка вверх на одну строку
    private void scrollUp()
    {
        // Shifts rows height to height + bottomY up to the top, then clears the freed last
        // line to black.
        graphics.copyArea(0, textRenderer.height, image.getWidth(), bottomY, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0);
        graphics.fillRect(0, bottomY, image.getWidth(), textRenderer.height);
    }

    // вывод текста в поле просмотра
    public final synchronized void appendText(final String value, final int color)
    {
        int length = value.length();
        int[] done = new int[1];
        String restValue;
        // Each pass draws what fits on one line and reports the characters used in done[0];
        // drawText must use at least one, or the loop never ends. An empty string scrolls nothing.
        for (int start=0; length > 0; )
        {
            // выполнение прокрутки вверх на одну строку в поле просмотра
            scrollUp();
            restValue = value.substring(start, value.length());
            textRenderer.drawText(graphics, restValue,
                                       0, bottomY,
                                       image.getWidth(),
                                       color, done);
            length -= done[0];
            start += done[0];
        }
    }
}
