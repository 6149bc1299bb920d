/*
 * Full-screen picture viewer that steps through a Vector of ImageEntry items, starting at the
 * selected index. loadImage decodes the current file by one of several routes: an extension
 * decoder sized to the screen, an embedded JPEG thumbnail, a separate GifViewer screen, a
 * background animation thread, or plain Image.createImage. scaleImage then fits the result to the
 * screen. paint centres the picture with rotation and pan offsets in the shared screenBuffer, adds
 * labels and icons, and copies the buffer out turned as screenTurn asks. The animation thread and
 * the pan-repeat thread share image, the offsets and the flags animating, stopRequested and
 * heldKey, so waitForAnimation runs before the image is replaced or dropped.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageViewer extends BaseCanvas {
  public CommanderCanvas commander = null;
  public AnimatedImage animation = null;
  public Image image = null;
  /**
   * Position in items of the entry being shown; keyPressed moves it with wrap-around.
   */
  public int index = 0;
  /**
   * Byte size shown by the size label: the file size, or the value the extension decoder reports
   * in outDims.
   */
  public int imageSize = 0;
  public Vector items = null;
  /**
   * Set after the first paint has fixed centerX and centerY; they are not recomputed later.
   */
  public boolean sizeReady = false;
  /**
   * Set by showError and cleared at the start of each load; while set, paint leaves off the name
   * and size labels.
   */
  public boolean errorShown = false;
  /**
   * Width and height read from the file header by the AlertHelper readers, or taken from the
   * decoded image for BMP files and thumbnails.
   */
  public int[] dimensions = new int[2];
  public byte[] imageData = null;
  /**
   * One-shot request for paint to draw overlayIcon at the top right; set when scaling failed or
   * when an animated GIF fell back to a still picture, and cleared by paint.
   */
  public boolean overlayPending = false;
  /**
   * Quarter turns from 0 to 3; paint maps 1, 2 and 3 to the Sprite 90, 180 and 270 degree
   * transforms.
   */
  public int rotation = 0;
  /**
   * Pan offsets subtracted from the draw position, so a positive offsetX moves the picture left
   * and shows more of its right side.
   */
  public int offsetX = 0;
  public int offsetY = 0;
  public int centerX = 0;
  public int centerY = 0;
  /**
   * Handshake with the animation thread: waitForAnimation sets stopRequested while animating is
   * true, and runAnimation clears both when it exits.
   */
  public boolean stopRequested = false;
  public boolean animating = false;
  /**
   * Static key code that the pan worker repeats; 0 means no key is held and ends the worker.
   */
  public static int heldKey = 0;
  public Thread repeatThread = null;
  /**
   * StopFlag of the newest pan worker; setting stopped ends that worker even if heldKey has been
   * set again by a later press.
   */
  public StopFlag repeatTask = null;

  /**
   * Nothing is decoded here; image starts null, so the first paint loads the entry at selected.
   */
  public ImageViewer(CommanderCanvas commander, Vector files, int selected) {
    this.items = files;
    this.index = selected;
    this.commander = commander;
    try {
      enableFullScreen();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Takes half the screen size as the point that paint centres the picture on.
   */
  private void updateCenter() {
    sizeReady = true;
    int w = AlertHelper.screenWidth(this);
    int h = AlertHelper.screenHeight(this);
    centerX = w / 2;
    centerY = h / 2;
  }

  /**
   * Waits for the animation thread to end before dropping the references, so that thread cannot
   * store a new frame into image after it is cleared.
   */
  public final void release() {
    waitForAnimation();
    image = null;
    imageData = null;
    animation = null;
    System.gc();
  }

  private void enableFullScreen() throws Exception {
    setFullScreenMode(true);
  }

  /**
   * Draws everything into the shared CommanderCanvas.screenBuffer first and copies it to g last,
   * so the whole buffer can be turned as one picture.
   */
  public final void paint(Graphics g) {
    Image buffer = CommanderCanvas.screenBuffer;
    Graphics gc = buffer.getGraphics();
    if (!sizeReady) {
      updateCenter();
    }
    gc.setColor(0);
    gc.fillRect(0, 0, AlertHelper.screenWidth(this), AlertHelper.screenHeight(this));
    // Loads lazily: on the first paint, and after release, image is null.
    if (image == null) {
      loadImageAt(index);
    }
    try {
      // image is read once: the animation thread may put the next frame in it meanwhile.
      Image image = this.image;
      // 0 is Sprite.TRANS_NONE, so rotation 0 draws the picture as it is.
      int mode = 0;
      if (rotation == 1) {
        mode = Sprite.TRANS_ROT90;
      } else if (rotation == 2) {
        mode = Sprite.TRANS_ROT180;
      } else if (rotation == 3) {
        mode = Sprite.TRANS_ROT270;
      }
      int imageW = image.getWidth();
      int imageH = image.getHeight();
      int drawX = 0;
      int drawY = 0;
      // A quarter turn swaps the drawn width and height, so the picture is centred on its height
      // across and its width down. With a 240x320 screen (centre 120,160) and a 400x300 picture at
      // rotation 1, drawX = 120 - 150 = -30 and drawY = 160 - 200 = -40.
      if (rotation == 1 || rotation == 3) {
        drawX = centerX - imageH / 2 - offsetX;
        drawY = centerY - imageW / 2 - offsetY;
      } else {
        drawX = centerX - image.getWidth() / 2 - offsetX;
        drawY = centerY - image.getHeight() / 2 - offsetY;
      }
      gc.drawRegion(image, 0, 0, imageW, imageH, mode, drawX, drawY, Graphics.TOP | Graphics.LEFT);
      // The name and size labels are left off the error picture. pictureLabels runs 0..2: 1 shows
      // the name, 2 shows the name and the size.
      if (!errorShown) {
        if (OptionsForm.pictureLabels > 0) {
          String label = AlertHelper.fileName(AlertHelper.itemPath(items, index));
          gc.setColor(0);
          gc.fillRect(0, 0, CommanderCanvas.font.stringWidth(label), CommanderCanvas.font.height);
          CommanderCanvas.font.drawString(gc, label, 0, 0, 0, 0xFFFFFF);
        }
        if (OptionsForm.pictureLabels > 1) {
          String sizeLabel = AlertHelper.formatSize(imageSize, false);
          gc.setColor(0);
          gc.fillRect(0, CommanderCanvas.font.height, CommanderCanvas.font.stringWidth(sizeLabel), CommanderCanvas.font.height);
          CommanderCanvas.font.drawString(gc, sizeLabel, 0, CommanderCanvas.font.height, 0, 0xFFFFFF);
        }
      }
    } catch (Exception e) {
      // Inside the catch blocks the name image refers to the field, so they draw the error picture
      // that showError has just made, at the origin.
      showError(Resources.drawError, e.getMessage());
      gc.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
    } catch (Error err) {
      showError(Resources.drawError, err.getMessage());
      gc.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    // The mark icon goes in the top-right corner whenever the current entry is marked.
    if (((ImageEntry)items.elementAt(index)).marked) {
      if (commander.markIcon != null) {
        gc.drawImage(commander.markIcon, AlertHelper.screenWidth(this) - commander.markIcon.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
      }
    }
    // The overlay icon is placed just left of the mark icon when both are shown. Because the flag
    // is cleared here, the icon appears only on the first paint after it is set.
    if (overlayPending) {
      overlayPending = false;
      if (commander.overlayIcon != null) {
        int markX = AlertHelper.screenWidth(this) - commander.overlayIcon.getWidth();
        if (((ImageEntry)items.elementAt(index)).marked) {
          if (commander.markIcon != null) {
            markX -= commander.markIcon.getWidth();
          }
        }
        gc.drawImage(commander.overlayIcon, markX, 0, Graphics.TOP | Graphics.LEFT);
      }
    }
    // screenTurn 0 copies the buffer as it is. 1 and 2 turn the whole buffer by 90 or 270 degrees.
    if (OptionsForm.screenTurn == 0) {
      g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    } else if (OptionsForm.screenTurn == 1) {
      // Sprite turns about its top-left reference pixel, so the position puts that pixel at the
      // right edge for 90 degrees and at the bottom edge for 270 degrees, keeping the turned
      // buffer on the canvas.
      Sprite sprite = new Sprite(buffer);
      sprite.setPosition(this.getWidth() - 1, 0);
      sprite.setTransform(Sprite.TRANS_ROT90);
      sprite.paint(g);
    } else {
      Sprite sprite = new Sprite(buffer);
      sprite.setPosition(0, this.getHeight() - 1);
      sprite.setTransform(Sprite.TRANS_ROT270);
      sprite.paint(g);
    }
    System.gc();
  }

  /**
   * Replaces image with a screen-sized black picture listing the path, message and detail, and
   * the animation object. errorShown then hides the info labels.
   */
  private void showError(String message, String detail) {
    image = null;
    // The error picture is screen-sized so it covers the whole view when paint draws it at the
    // origin.
    image = Image.createImage(AlertHelper.screenWidth(this), AlertHelper.screenHeight(this));
    image.getGraphics().setColor(0);
    image.getGraphics().fillRect(0, 0, AlertHelper.screenWidth(this), AlertHelper.screenHeight(this));
    CommanderCanvas.font.drawString(image.getGraphics(), ((ImageEntry) items.elementAt(index)).path, 0, 0, 0, 0xFFFFFF);
    if (message != null) {
      CommanderCanvas.font.drawString(image.getGraphics(), message, 0, CommanderCanvas.font.height, 0, 0xFF0000);
    }
    if (detail != null) {
      CommanderCanvas.font.drawString(image.getGraphics(), detail, 0, CommanderCanvas.font.height * 2, 0, 0xFF0000);
    }
    // String.valueOf prints "null" when no animation object is held.
    CommanderCanvas.font.drawString(image.getGraphics(), String.valueOf(animation), 0, CommanderCanvas.font.height * 3, 0, 0xFF0000);
    errorShown = true;
  }

  /**
   * Polls every 100 ms. runAnimation checks stopRequested at least every 100 ms, so the wait is
   * short. If no animation is running, it returns at once.
   */
  private void waitForAnimation() {
    // keep asking the animation thread to stop until it has finished
    while (animating) {
      stopRequested = true;
      try {
        Thread.sleep(100);
      } catch (Exception e) {
        // give up waiting if the sleep fails
        return;
      }
    }
  }

  /**
   * Runs on its own thread, started by loadImage after the first frame has been shown. frameDelay
   * is multiplied by 10 to give milliseconds.
   */
  public final void runAnimation() {
    animating = true;
    long start = 0;
    long drawTime = 0;
    long wait = animation.frameDelay * 10;
    while (!stopRequested) {
      // The delay is slept in pieces of at most 100 ms so a stop request is seen quickly. For
      // example, a frameDelay of 25 gives 250 ms, slept as 100, 100 and 50.
      while (wait > 0 && !stopRequested) {
        long chunk = wait;
        if (chunk > 100) {
          chunk = 100;
        }
        wait = wait - chunk;
        try {
          Thread.sleep(chunk);
        } catch (Exception | Error err) {
          // stop waiting if the sleep fails
          break;
        }
      }
      Image frame;
      try {
        // The time spent decoding the next frame is taken off its delay. With a 250 ms delay and
        // 80 ms of decoding, the next wait is 170 ms; if decoding takes 300 ms, the wait becomes
        // 0.
        start = System.currentTimeMillis();
        frame = animation.nextFrame();
        wait = animation.frameDelay * 10;
        drawTime = System.currentTimeMillis();
        if (wait > 0) {
          wait = wait - (drawTime - start);
          if (wait <= 0) {
            wait = 0;
          }
        }
      } catch (Exception | Error err) {
        break;
      }
      // Each new frame replaces image, is fitted to the screen and is repainted. paint reads image
      // only once per call, so a swap part-way through does not mix frames.
      if (frame != null) {
        image = frame;
        scaleImage();
        repaint();
        continue;
      }
      // A null frame marks the end of the sequence. rewind starts it over, and a false result ends
      // the animation.
      if (!animation.rewind()) {
        break;
      }
    }
    // Cleanup runs whether the loop ended by request, by error or at the end of frames. Clearing
    // stopRequested lets the next animation run.
    try {
      animation.close();
    } catch (Exception | Error err) {
      // ignore teardown exceptions
    }
    animation = null;
    animating = false;
    stopRequested = false;
  }

  /**
   * Animation is tried only when the animateGifs option is on.
   */
  private void loadImageAt(int position) {
    loadImage(position, OptionsForm.animateGifs);
  }

  public final void loadImage(int position, boolean tryAnim) {
    // The previous animation thread must finish first, or it could overwrite image with frames of
    // the old file.
    waitForAnimation();
    DataInputStream input = null;
    errorShown = false;
    offsetX = 0;
    offsetY = 0;
    ColorFile source = null;
    // Checks once whether the platform's scalable JPEG extension class is present; only then is
    // ScalableJpegDecoder used.
    boolean useMotSdk = AlertHelper.classExists("com.motorola.extensions.ScalableJPGImage");
    try {
      // Brings this canvas to the front before decoding, since the load may start from another
      // screen such as the GIF viewer or the menu.
      Display.getDisplay(MiniCommander.instance).setCurrent(this);
      image = null;
      System.gc();
      ImageEntry item = (ImageEntry) items.elementAt(position);
      String lower = item.path.toLowerCase();
      boolean needGif = tryAnim;
      // With jpegThumbnails off, JPEGs go to the extension decoder sized to the screen. A null
      // result is turned into an exception so the error picture is shown.
      if (useMotSdk && !OptionsForm.jpegThumbnails && (lower.endsWith(".jpg") || lower.endsWith(".jpeg"))) {
        int[] outDims = new int[1];
        image = ScalableJpegDecoder.decode(item.path, AlertHelper.screenWidth(this), 
        AlertHelper.screenHeight(this), outDims);
        if (image == null) {
          throw new Exception();
        }
        overlayPending = false;
        imageSize = outDims[0];
      } else if (lower.endsWith(".gif") && tryAnim) {
        if (CommanderCanvas.gifViewerSupported && tryAnim) {
          GifViewer gifView = new GifViewer(commander, this, item.path);
          if (gifView.prepare()) {
            Display.getDisplay(MiniCommander.instance).setCurrent(gifView);
            needGif = false;
          } else {
            System.gc();
          }
        }
      } else {
        // Still-picture route. It also covers GIFs loaded with tryAnim false, which is how the
        // animation fallback reaches it.
        Vector cacheImages = new Vector();
        source = new ColorFile();
        source.open(item.path, Connector.READ);
        imageSize = (int) source.fileSize();
        // The header readers fill dimensions, and for JPEGs they may also collect embedded
        // thumbnail byte arrays into cacheImages.
        ImageDecoder decoder = new ImageDecoder(source);
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
          AlertHelper.readJpegInfo(decoder, dimensions, cacheImages);
        }
        if (lower.endsWith(".gif")) {
          AlertHelper.readGifSize(decoder, dimensions);
        }
        if (lower.endsWith(".png")) {
          AlertHelper.readPngSize(decoder, dimensions);
        }
        decoder.close();
        // handled becomes true only when a thumbnail was decoded, and it then skips the full-file
        // decode below.
        boolean handled = false;
        // With jpegThumbnails on, the first collected JPEG byte array is decoded instead of the
        // whole file, and the reported size then comes from that result.
        if (OptionsForm.jpegThumbnails && cacheImages.size() > 0) {
          if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            byte[] buffer = (byte[]) cacheImages.elementAt(0);
            // build image with available factory methods
            ByteArrayInputStream memInput = new ByteArrayInputStream(buffer);
            try {
              image = Image.createImage(memInput);
            } catch (Exception | Error err) {
              // fall back to the byte array below
            }
            if (image == null) {
              try {
                image = Image.createImage(buffer, 0, buffer.length);
              } catch (Exception | Error err) {
                // ignore image creation errors
              }
            }
            // The thumbnail bytes are dropped whether or not they decoded, to free memory before
            // anything else is loaded.
            cacheImages.setElementAt(null, 0);
            cacheImages.removeAllElements();
            System.gc();
            if (image != null) {
              dimensions[0] = image.getWidth();
              dimensions[1] = image.getHeight();
              handled = true;
            }
          }
        }
        // Reached with jpegThumbnails on when no usable thumbnail was found. On success it closes
        // the file and returns without scaling, since the decoder already sized the picture to the
        // screen.
        if (!handled && useMotSdk && (lower.endsWith(".jpg") || lower.endsWith(".jpeg"))) {
          int[] outDims = new int[1];
          image = ScalableJpegDecoder.decode(item.path, 
            AlertHelper.screenWidth(this), 
            AlertHelper.screenHeight(this), 
            outDims);
          if (image != null) {
            overlayPending = false;
            imageSize = outDims[0];
            imageData = null;
            source.close();
            System.gc();
            return;
          }
        }
        // The stream decode is tried first. If it gives no image, the file is reopened and read
        // whole into a byte array sized by fileSize, which needs the whole file in memory at once.
        if (!handled) {
          input = source.openDataInputStream();
          // fall back to byte buffer decode if stream mode fails
          try {
            image = Image.createImage(input);
          } catch (Exception | Error err) {
            // handled by the byte buffer decode below
          }
          if (image == null) {
            input.close();
            input = source.openDataInputStream();
            byte[] bytes = new byte[(int) source.fileSize()];
            input.readFully(bytes);
            image = Image.createImage(bytes, 0, bytes.length);
          }
          // BMP and WBMP have no header reader here, so their size comes from the decoded image.
          if (lower.endsWith(".bmp") || lower.endsWith(".wbmp")) {
            dimensions[0] = image.getWidth();
            dimensions[1] = image.getHeight();
          }
          input.close();
          System.gc();
        }
        source.close();
        source = null;
        input = null;
        if (image != null) {
          scaleImage();
        }
        // A still picture is never passed on to the animation route below.
        needGif = false;
      }
      // Only GIFs that neither the GifViewer nor the still route took reach here. The whole file
      // is read into imageData for AnimatedImage.create.
      if (needGif) {
        try {
          source = new ColorFile();
          source.open(item.path, Connector.READ);
          imageSize = (int) source.fileSize();
          input = source.openDataInputStream();
          imageData = new byte[imageSize];
          input.readFully(imageData);
          input.close();
          source.close();
          animation = AnimatedImage.create(imageData);
          imageData = null;
          if (animation != null) {
            image = animation.nextFrame();
            scaleImage();
            Thread animThread = new Thread() {
              public void run() {
                try {
                  runAnimation();
                } catch (Exception e) {
                  // animation thread ended
                }
              }
            };
            // The first frame is already scaled and shown, and the thread carries on from the
            // second frame. animating is set here so a load before the thread runs waits for it.
            animating = true;
            animThread.start();
            return;
          }
          // A null from AnimatedImage.create, or any failure above, leads to the still-picture
          // retry below.
          animation = null;
        } catch (Exception | Error err) {
          // couldn't handle as gif
        }
        try {
          if (input != null) {
            input.close();
          }
        } catch (Exception e) {
          // ignore close failure
        }
        try {
          if (source != null) {
            source.close();
          }
        } catch (Exception e) {
          // ignore close failure
        }
        // release clears any partial animation state. overlayPending then marks the still fallback
        // for paint. The recursive call passes tryAnim false, so it takes the still route and
        // recurses only once.
        release();
        overlayPending = true;
        loadImage(position, false);
        return;
      }
      imageData = null;
      System.gc();
      return;
    } catch (Exception e) {
      // On any failure the stream and the file are closed if they were opened, and the error
      // picture replaces image.
      try {
        if (input != null) {
          input.close();
        }
      } catch (Exception x) {
        // stream cleanup issue
      }
      try {
        if (source != null) {
          source.close();
        }
      } catch (Exception x) {
        // resource cleanup issue
      }
      imageData = null;
      System.gc();
      showError(Resources.loadError, e.toString());
      return;
    } catch (Error err) {
      try {
        if (input != null) {
          input.close();
        }
      } catch (Exception x) {
        // stream cleanup issue
      }
      try {
        if (source != null) {
          source.close();
        }
      } catch (Exception x) {
        // resource cleanup issue
      }
      imageData = null;
      System.gc();
      showError(Resources.loadError, err.toString());
      return;
    }
  }

  /**
   * zoom is fixed point, with 10000 meaning 1.0. enlargePictures allows enlarging and shrinkPictures
   * allows shrinking. Returns true whenever scaling was attempted.
   */
  private boolean scaleImage() {
    // All fit maths uses fixed point with 10000 as 1.0.
    if (image != null) {
      int width = image.getWidth();
      int height = image.getHeight();
      int actualW = width;
      int actualH = height;
      // When the picture is turned a quarter, the on-screen width is its height, so the fit is
      // worked out on the swapped sizes.
      if (rotation == 1 || rotation == 3) {
        int tmp = actualW;
        actualW = actualH;
        actualH = tmp;
      }
      // The smaller of the two ratios fits the whole picture on screen. On a 240x320 screen a
      // 480x640 picture gives 5000 for both, so zoom 5000 scales it to 240x320. At rotation 1 the
      // sizes swap to 640x480, giving fitW 3750 and fitH 6666; zoom 3750 makes it 180x240, which
      // is drawn turned as 240x180.
      int fitW = AlertHelper.screenWidth(this) * 10000 / actualW;
      int fitH = AlertHelper.screenHeight(this) * 10000 / actualH;
      int zoom = fitW < fitH ? fitW : fitH;
      // Zoom exactly 10000 is never scaled, and scaling also needs the matching enlarge or shrink
      // option to be on.
      if ((OptionsForm.enlargePictures && zoom > 10000) || (OptionsForm.shrinkPictures && zoom < 10000)) {
        int targetW = width * zoom / 10000;
        int targetH = height * zoom / 10000;
        int[] outDims = new int[2];
        try {
          int[] rgb;
          // The array holds the larger of the source and target sizes so scalePixels can work in
          // place.
          if (targetW >= width && targetH >= height) {
            rgb = new int[targetW * targetH];
          } else {
            rgb = new int[width * height];
          }
          // getRGB fills the first width*height entries, row by row, with a scan length of width.
          image.getRGB(rgb, 0, width, 0, 0, width, height);
          // Frees the source bitmap before scaling. If the allocation above ran out of memory,
          // image is still set for the pixel-by-pixel retry. While an animation plays, paint runs
          // meanwhile and must not find image null, and runAnimation still holds the frame.
          if (!animating) {
            image = null;
          }
          System.gc();
          // Stage 0 means scaled and stage 1 means the width was unchanged; both rebuild the image
          // from the array at outDims. Stage 2 leaves the array unused.
          int stage = scalePixels(rgb, width, height, zoom, outDims);
          if (stage == 0 || stage == 1) {
            image = Image.createRGBImage(rgb, outDims[0], outDims[1], false);
          }
        } catch (OutOfMemoryError oom) {
          // Retry with only the target-sized array, reading source pixels one by one from image. A
          // stage 2 result or a second out-of-memory error sets overlayPending instead of
          // replacing the picture.
          try {
            int[] rgb = new int[targetW * targetH];
            int stage = scalePixelsFromImage(image, rgb, width, height, zoom, outDims);
            if (stage == 0 || stage == 1) {
              image = Image.createRGBImage(rgb, outDims[0], outDims[1], false);
            }
            if (stage == 2) {
              overlayPending = true;
            }
            System.gc();
          } catch (OutOfMemoryError oom2) {
            overlayPending = true;
          }
        } catch (Error err) {
          overlayPending = true;
        }
        System.gc();
        return true;
      }
    }
    return false;
  }

  /**
   * A key labelled BACK leaves the viewer: the animation is stopped, the list returns to the
   * current file's path, and the picture memory is freed. Any other release ends the pan repeat.
   */
  public final void keyReleased(int code) {
    String keyLabel = AlertHelper.normalizeKeyName(AlertHelper.keyName(this, code));
    if (keyLabel.equals("BACK")) {
      waitForAnimation();
      commander.returnToList(AlertHelper.itemPath(items, index));
      release();
      AlertHelper.returnToCommander();
      return;
    }
    // clear any held key state and stop its pan loop
    heldKey = 0;
    // Setting the worker's own flag stops it even if another press has already set heldKey again.
    if (repeatTask != null) {
      repeatTask.stopped = true;
    }
    repeatThread = null;
    System.gc();
  }

  // continuously process pan requests while a key is held
  public final void repeatKeyLoop(StopFlag stopFlag) {
    try {
      // firstStep picks the longer first delay once; later passes use the shorter delay.
      boolean firstStep = false;
      int viewW = 0;
      int viewH = 0;
      while (true) {
        // The size is read again on each pass because the animation thread may have replaced
        // image.
        if (image != null) {
          viewW = image.getWidth();
          viewH = image.getHeight();
          if (rotation == 1 || rotation == 3) {
            int tmp = viewW;
            viewW = viewH;
            viewH = tmp;
          }
        }
        // The worker also stops when keyReleased or keyPressed clears the shared static heldKey.
        if (heldKey == 0) {
          return;
        }
        if (stopFlag.stopped) {
          return;
        }
        // Each step pans a quarter screen and only when the picture is larger than the screen
        // along that axis. The clamp keeps the picture edge from moving inside the screen edge.
        if (heldKey == Canvas.KEY_NUM4) {
          if (viewW > AlertHelper.screenWidth(this)) {
            offsetX -= AlertHelper.screenWidth(this) / 4;
            // Example with screen width 240, centerX 120 and viewW 480: offsetX goes 0, -60, -120,
            // and at -180 drawX would be 60 > 0, so it is clamped to -120 and the left edge stays
            // at 0.
            if (centerX - viewW / 2 - offsetX > 0) {
              offsetX = centerX - viewW / 2;
            }
            this.repaint();
          }
        } else if (heldKey == Canvas.KEY_NUM6) {
          if (viewW > AlertHelper.screenWidth(this)) {
            offsetX += AlertHelper.screenWidth(this) / 4;
            // With the same sizes, moving right: at offsetX 180 the right edge would be at 180 <
            // 240, so offsetX is clamped to 120 - 240 + 480 - 240 = 120 and the right edge stays
            // at 240.
            if (centerX - viewW / 2 - offsetX + viewW < AlertHelper.screenWidth(this)) {
              offsetX = centerX - viewW / 2 + viewW - AlertHelper.screenWidth(this);
            }
            this.repaint();
          }
        } else if (heldKey == Canvas.KEY_NUM2) {
          if (viewH > AlertHelper.screenHeight(this)) {
            offsetY -= AlertHelper.screenHeight(this) / 4;
            if (centerY - viewH / 2 - offsetY > 0) {
              offsetY = centerY - viewH / 2;
            }
            this.repaint();
          }
        } else if (heldKey == Canvas.KEY_NUM8) {
          if (viewH > AlertHelper.screenHeight(this)) {
            offsetY += AlertHelper.screenHeight(this) / 4;
            if (centerY - viewH / 2 - offsetY + viewH < AlertHelper.screenHeight(this)) {
              offsetY = centerY - viewH / 2 + viewH - AlertHelper.screenHeight(this);
            }
            this.repaint();
          }
        }
        // The first repeat waits OptionsForm.firstRepeatDelay ms, and later repeats wait
        // nextRepeatDelay ms.
        if (firstStep) {
          Thread.sleep(OptionsForm.nextRepeatDelay);
        } else {
          Thread.sleep(OptionsForm.firstRepeatDelay);
          firstStep = true;
        }
      }
    } catch (Exception e) {
      // key repeat worker stopped
    }
  }

  // spawn worker that keeps panning while the key is held down
  private void startRepeat(int key) {
    // heldKey is set before the worker starts, so its first pass already sees the key.
    heldKey = key;
    // Each worker gets its own StopFlag, so stopping one worker does not affect a worker started
    // later.
    final StopFlag stopFlag = repeatTask = new StopFlag();
    repeatThread = new Thread() {
      public void run() {
        try {
          repeatKeyLoop(stopFlag);
        } catch (Exception e) {
          // worker ended
        }
      }
    };
    repeatThread.start();
    // Yields so the worker can take its first pan step promptly.
    Thread.yield();
  }

  /**
   * Maps keys to actions: soft keys leave or open the menu, and digits mark, cycle labels, toggle
   * the scaling options, pan or reset the pan. Other keys use game actions: up and down step
   * through items, left and right rotate.
   */
  public final void keyPressed(int code) {
    // clear any prior repeat worker before starting a new command
    heldKey = 0;
    if (repeatTask != null) {
      repeatTask.stopped = true;
    }
    repeatThread = null;
    System.gc();
    // The game action comes from the raw code, while the key name and the digit tests use the code
    // after mapKeyCode.
    int action = AlertHelper.mapGameAction(getGameAction(code));
    int digit = AlertHelper.mapKeyCode(code);
    String keyLabel = AlertHelper.normalizeKeyName(AlertHelper.keyName(this, digit));
    if (keyLabel.equals("SOFT1")) {
      waitForAnimation();
      commander.returnToList(AlertHelper.itemPath(items, index));
      release();
      AlertHelper.returnToCommander();
      return;
    }
    if (keyLabel.equals("SOFT2") || keyLabel.equals("SOFT3")) {
      MenuList menu = new MenuList(this);
      Display.getDisplay(MiniCommander.instance).setCurrent(menu);
    } else {
      // Key 0 toggles the mark on the current entry; paint shows it with the mark icon.
      if (digit == Canvas.KEY_NUM0) {
        ImageEntry item = (ImageEntry) items.elementAt(index);
        item.marked = !item.marked;
      } else {
        // Key 1 cycles pictureLabels 0, 1, 2, 0 and only repaints, since labels need no reload.
        if (digit == Canvas.KEY_NUM1) {
          OptionsForm.pictureLabels++;
          if (OptionsForm.pictureLabels > 2) {
            OptionsForm.pictureLabels = 0;
          }
          this.repaint();
          return;
        }
        // Keys 9 and 3 toggle enlarging and shrinking and reload, because the scaled image cannot
        // be rescaled back to the original.
        if (digit == Canvas.KEY_NUM9) {
          OptionsForm.enlargePictures = !OptionsForm.enlargePictures;
          loadImageAt(index);
        } else if (digit == Canvas.KEY_NUM3) {
          OptionsForm.shrinkPictures = !OptionsForm.shrinkPictures;
          loadImageAt(index);
        } else {
          // Holding 2, 4, 6 or 8 hands panning to the repeat worker, which repaints on its own.
          if (digit == Canvas.KEY_NUM4 || digit == Canvas.KEY_NUM6 || digit == Canvas.KEY_NUM2 || digit == Canvas.KEY_NUM8) {
            startRepeat(digit);
            return;
          }
          // Key 5 re-centres the picture by clearing both pan offsets.
          if (digit == Canvas.KEY_NUM5) {
            offsetX = 0;
            offsetY = 0;
          } else {
            // Key 7 toggles jpegThumbnails but reloads only when the current file is a JPEG, the
            // only type it affects.
            if (digit == Canvas.KEY_NUM7) {
              OptionsForm.jpegThumbnails = !OptionsForm.jpegThumbnails;
              String path = AlertHelper.itemPath(items, index).toLowerCase();
              if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
                loadImageAt(index);
                this.repaint();
              }
              return;
            }
            // Down and up step through items with wrap-around: past the last item goes to index 0,
            // and before the first goes to the last.
            if (action == DOWN) {
              index++;
              if (index >= items.size()) {
                index = 0;
              }
              loadImageAt(index);
            } else if (action == UP) {
              index--;
              if (index < 0) {
                index = items.size() - 1;
              }
              loadImageAt(index);
            } else {
              // Rotation reloads only when scaling is on, because the fit zoom depends on
              // orientation. The reload also resets the pan offsets.
              if (action == RIGHT) {
                rotation++;
                if (rotation == 4) {
                  rotation = 0;
                }
                if (OptionsForm.enlargePictures || OptionsForm.shrinkPictures) {
                  loadImageAt(index);
                }
                this.repaint();
                return;
              }
              if (action == LEFT) {
                rotation--;
                if (rotation < 0) {
                  rotation = 3;
                }
                if (OptionsForm.enlargePictures || OptionsForm.shrinkPictures) {
                  loadImageAt(index);
                }
              } else {
                // Keys with no action return without repainting.
                return;
              }
            }
          }
        }
      }
      this.repaint();
    }
  }

  /**
   * Nearest-neighbour scaling in place: each target pixel (x, y) takes source pixel (x*10000/zoom,
   * y*10000/zoom). At zoom 5000, target x 3 reads source x 6. outDims is filled before any copy.
   */
  private static int scalePixels(int[] pixels, int width, int height, int zoom, int[] outDims) {
    int origW = width;
    int origH = height;
    int targetW = origW * zoom / 10000;
    int targetH = origH * zoom / 10000;
    outDims[0] = targetW;
    outDims[1] = targetH;
    try {
      // Returns 1 without copying when the width is unchanged.
      if (targetW == origW) {
        return 1;
      }
      // When shrinking, every source index is at least its target index, so a forward pass never
      // overwrites a pixel that has not yet been read.
      if (targetW < origW) {
        for (int y = 0; y < targetH; ++y) {
          for (int x = 0; x < targetW; ++x) {
            int srcX = x * 10000 / zoom;
            int srcY = y * 10000 / zoom;
            int srcIdx = srcX + srcY * origW;
            int dstIdx = x + y * targetW;
            pixels[dstIdx] = pixels[srcIdx];
          }
        }
      } else {
        // When enlarging, every target index is at least its source index, so the pass runs
        // backwards. Each write then lands on a position whose source has already been read.
        for (int y = targetH - 1; y >= 0; --y) {
          for (int x = targetW - 1; x >= 0; --x) {
            int srcX = x * 10000 / zoom;
            int srcY = y * 10000 / zoom;
            int srcIdx = srcX + srcY * origW;
            int dstIdx = x + y * targetW;
            pixels[dstIdx] = pixels[srcIdx];
          }
        }
      }
      return 0;
    } catch (Exception | Error err) {
      // Any failure, such as an index out of range, is reported as stage 2 for scaleImage to
      // handle.
      return 2;
    }
  }

  // reach out to getRGB one pixel at a time when out of memory
  private static int scalePixelsFromImage(Image src, int[] pixels, int width, int height, int zoom, int[] outDims) {
    int origW = width;
    int origH = height;
    int targetW = origW * zoom / 10000;
    int targetH = origH * zoom / 10000;
    outDims[0] = targetW;
    outDims[1] = targetH;
    // The one-element buffer receives each source pixel, so only the target-sized array has to be
    // allocated.
    int[] single = new int[1];
    try {
      if (targetW == origW) {
        return 1;
      }
      // Uses the same source mapping and return codes as scalePixels, but reads from the image
      // instead of a pixel array.
      for (int y = 0; y < targetH; y = y + 1) {
        for (int x = 0; x < targetW; x = x + 1) {
          int srcX = x * 10000 / zoom;
          int srcY = y * 10000 / zoom;
          src.getRGB(single, 0, 1, srcX, srcY, 1, 1);
          int dstIdx = x + y * targetW;
          pixels[dstIdx] = single[0];
        }
      }
      return 0;
    } catch (Exception | Error err) {
      return 2;
    }
  }
}
