/*
 * Writes pictures and GIFs with javax.imageio and opens them through the commander with FIRE, then
 * checks the ImageViewer's fields; the last test feeds GIF bytes to AnimatedImage directly.
 * picture() makes a one-colour image, gif() chains such frames into an animated GIF, and pixel()
 * reads back the top-left colour, so each frame can be told apart by its colour. Settings in
 * OptionsForm are static, so each test sets them for its case and puts the old values back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Pictures opened from the panels, and the frames of animated GIFs. */
public class ImageViewerTest {
    /**
     * TYPE_INT_RGB has no alpha, so every pixel is the given colour at full opacity.
     */
    private static BufferedImage picture(int width, int height, Color color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        return image;
    }

    /**
     * Writes one 8 by 6 frame per colour into a single GIF sequence, using the first GIF writer
     * ImageIO offers.
     */
    private static byte[] gif(Color... frames) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
        writer.setOutput(out);
        writer.prepareWriteSequence(null);
        for (Color color : frames) {
            BufferedImage frame = picture(8, 6, color);
            // Each frame gets its own metadata tree, since the graphic control extension with its
            // delay belongs to one frame.
            IIOMetadata data = writer.getDefaultImageMetadata(new ImageTypeSpecifier(frame), null);
            IIOMetadataNode tree = (IIOMetadataNode) data.getAsTree("javax_imageio_gif_image_1.0");
            IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
            control.setAttribute("disposalMethod", "none");
            control.setAttribute("userInputFlag", "FALSE");
            control.setAttribute("transparentColorFlag", "FALSE");
            // GIF delay times count hundredths of a second, so each frame asks to stay 20 ms.
            control.setAttribute("delayTime", "2");
            control.setAttribute("transparentColorIndex", "0");
            tree.appendChild(control);
            // The edited tree only takes effect once written back into the metadata with
            // setFromTree.
            data.setFromTree("javax_imageio_gif_image_1.0", tree);
            writer.writeToSequence(new IIOImage(frame, null, data), null);
        }
        // endWriteSequence finishes the GIF, and closing the stream flushes it into the byte array
        // before it is read.
        writer.endWriteSequence();
        out.close();
        return bytes.toByteArray();
    }

    /**
     * Reads the single top-left pixel into a one-element array and masks off the alpha byte, so a
     * pure red frame gives 0xff0000.
     */
    private static int pixel(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void picturesOpenFromThePanelShrunkToTheScreenOrAsAnErrorPicture() throws Exception {
        CommanderCanvas commander = EmulatorFixture.commander();
        File folder = new File(EmulatorFixture.root(), "c/pics");
        folder.mkdirs();
        // The 400 by 300 picture lets the test check that dimensions keeps the original size while
        // the shown image fits the canvas.
        ImageIO.write(picture(400, 300, Color.RED), "png", new File(folder, "a-big.png"));
        // Text under a .png name gives a file that cannot be decoded as a picture.
        EmulatorFixture.file("c/pics/b-broken.png", "no picture here");
        int sort = OptionsForm.sortMode;
        // Sort mode 0 is used only for this reload; it puts a-big.png before b-broken.png, so DOWN
        // in the viewer moves from one to the other.
        OptionsForm.sortMode = 0;
        Panel panel = commander.panels[commander.activePanel];
        panel.path = "/c/pics/";
        panel.reload();
        OptionsForm.sortMode = sort;
        panel.select("/c/pics/a-big.png");
        EmulatorFixture.press(commander.getKeyCode(Canvas.FIRE));
        ImageViewer viewer = (ImageViewer) EmulatorFixture.current();
        // the viewer loads the picture when it is first painted
        Image shown = null;
        // Waits up to 50 rounds of 100 ms until the image is set and unchanged since the last
        // round, so an image still being replaced is not checked.
        for (int i = 0; i < 50 && (viewer.image == null || viewer.image != shown); i++) {
            shown = viewer.image;
            Thread.sleep(100);
            EmulatorFixture.current();
        }
        assertFalse(viewer.errorShown);
        assertArrayEquals(new int[] {400, 300}, viewer.dimensions);
        assertTrue("shrunk", viewer.image.getWidth() <= viewer.getWidth() && viewer.image.getHeight() <= viewer.getHeight());
        // The top-left pixel stays pure red after shrinking because the whole picture is one
        // colour.
        assertEquals(0xff0000, pixel(viewer.image));

        // KEY_NUM0 in the viewer marks the shown picture's entry in the panel the viewer was
        // opened from.
        EmulatorFixture.press(Canvas.KEY_NUM0);
        assertTrue("marked in the panel", ((ImageEntry) panel.entries.elementAt(panel.cursor)).marked);
        // On the broken file the viewer sets errorShown, yet it still holds an image to paint.
        EmulatorFixture.press(viewer.getKeyCode(Canvas.DOWN));
        assertEquals("/c/pics/b-broken.png", AlertHelper.itemPath(viewer.items, viewer.index));
        assertTrue("error picture", viewer.errorShown);
        assertNotNull(viewer.image);
        viewer.release();
    }

    @Test
    public void enlargedAnimationKeepsPlayingWhilePainted() throws Exception {
        CommanderCanvas commander = EmulatorFixture.commander();
        File folder = new File(EmulatorFixture.root(), "c/anim");
        folder.mkdirs();
        Files.write(new File(folder, "a.gif").toPath(), gif(Color.RED, Color.GREEN, Color.BLUE));
        boolean enlarge = OptionsForm.enlargePictures;
        boolean animate = OptionsForm.animateGifs;
        // Both switches are static and are put back in the finally block, even when an assertion
        // fails.
        OptionsForm.enlargePictures = true;
        OptionsForm.animateGifs = true;
        Panel panel = commander.panels[commander.activePanel];
        panel.path = "/c/anim/";
        panel.reload();
        panel.select("/c/anim/a.gif");
        EmulatorFixture.press(commander.getKeyCode(Canvas.FIRE));
        ImageViewer viewer = (ImageViewer) EmulatorFixture.current();
        try {
            // Painting goes to an off-screen image of the canvas size, so no real screen is
            // needed.
            final Graphics screen = Image.createImage(viewer.getWidth(), viewer.getHeight()).getGraphics();
            Runnable paint = () -> viewer.paint(screen);
            Display display = Display.getDisplay(MiniCommander.instance);
            // callSerially runs paint on the display's event thread, where repaints run.
            display.callSerially(paint);
            EmulatorFixture.current();
            // The animation made by the first paint is kept to prove that later paints never
            // replace it.
            AnimatedImage playing = viewer.animation;
            assertNotNull(playing);
            // paints while the animation thread scales each new frame find a picture to draw
            for (int i = 0; i < 100; i++) {
                display.callSerially(paint);
                EmulatorFixture.current();
                // Each of the 100 paints must leave that same AnimatedImage in place with no error
                // shown.
                assertTrue("the same animation plays on", playing == viewer.animation && !viewer.errorShown);
            }
        } finally {
            viewer.release();
            OptionsForm.enlargePictures = enlarge;
            OptionsForm.animateGifs = animate;
        }
    }

    @Test
    public void animatedGifGivesItsFramesInTurnAndStartsAgain() throws Exception {
        // nextFrame gives the frames in file order and null once they run out, and rewind starts
        // again from the first.
        AnimatedImage animation = AnimatedImage.create(gif(Color.RED, Color.GREEN, Color.BLUE));
        assertEquals(0xff0000, pixel(animation.nextFrame()));
        assertEquals(0x00ff00, pixel(animation.nextFrame()));
        assertEquals(0x0000ff, pixel(animation.nextFrame()));
        assertNull("after the last frame", animation.nextFrame());
        assertTrue(animation.rewind());
        assertEquals(0xff0000, pixel(animation.nextFrame()));
        // A one-frame GIF gives null rather than an animation, and so does a GIF cut to half its
        // length.
        assertNull("a still GIF is no animation", AnimatedImage.create(gif(Color.RED)));
        byte[] cut = gif(Color.RED, Color.GREEN);
        assertNull("cut short", AnimatedImage.create(java.util.Arrays.copyOf(cut, cut.length / 2)));
    }
}
