import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BpmCanvas
  extends Canvas
{

  Display display;
  Image image;
  /**
   * Starting paused lets the first start() make the canvas current.
   */
  boolean paused = true;
  int bpm = 0;
  // Screen size
  int width, height;
  // Positions
  int logoY = 40, logoX = 176, textX;
  // Text screen size
  int textW, textH;
  // LED Meter size
  int ledW, ledX, ledY, ledH, ledHH, ledH2, maxBpm = 200, redH, orangeH, yellowH;
  // Fonts
  Font font;
  private int counter;

  private int numBeats = 4;

  private long then, then0, then1, then2, then3, now;
  private boolean reset = true;

  String msg = null;


  public BpmCanvas(final Display display) {

    this.display = display;

    // Init everything.
    initSize();
    initFont();
    reset = true;
    loadImage();
    initCounter();
    repaint();
  }

  public void reset() {
    reset = true;
    initCounter();
    repaint();
  }

  /**
   * Initialize the font: monospace, bold, medium size.
   */
  private void initFont() {
    font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
      Font.SIZE_MEDIUM);
  }

  /**
   * Initialize the sizes of stuff we use. This takes into account the screen
   * size and position.
   */
  private void initSize() {
    width = getWidth();
    height = getHeight();

    // Logo position
    logoY = 50;

    // BPM text size
    textX = 10;
    if (width > logoX) {
      // Centres text past the logo width; width 240 gives (240 - 176) / 2 + 10 = 42.
      textX = ((width - logoX) / 2) + 10;
    }
    textW = 100;
    textH = 30;

    // LED meter
    ledW = 60;
    ledX = (width / 2) - (ledW / 2);
    ledY = 70;
    ledH = height - ledY;
    ledHH = 4;
    ledH2 = ledHH / 2;
    // Colour thresholds as heights above the meter bottom; height 320 gives ledH 250, yellow 125,
    // orange 150, red 175.
    redH = ledH * 70 / 100;
    orangeH = ledH * 60 / 100;
    yellowH = ledH * 50 / 100;
  }

  /**
   * Initialize the counter
   */
  private void initCounter() {
    bpm = 0;
    counter = 0;
    now = System.currentTimeMillis();
  }

  /**
   * Load the logo
   */
  private void loadImage() {
    try {
      image = Image.createImage("/images/bpm.jpg");
    } catch (IOException e) {
      throw new RuntimeException("Unable to load Image: " + e);
    }
  }

  /**
   * Calculate the BPM
   */
  private int calculateBPM(final long timeSpanMS, final int numberOfBeats) {
    // Average interval times beats per minute; 4 beats over 2000 ms gives 500 ms, so 60000 / 500 =
    // 120.
    return (int) (60000L / (timeSpanMS / numberOfBeats));
  }

  /**
   * Increment the counter. Update the recording. Calculate the BPM.
   */
  private void beatIt() {
    if (counter == 0) {
      now = System.currentTimeMillis();
    }

    // Increment and update last 4 beats.
    counter++;
    // then0..then3 keep the four previous tap times, oldest first, so now - then0 spans four
    // intervals.
    then0 = then1;
    then1 = then2;
    then2 = then3;
    then3 = now;
    now = System.currentTimeMillis();

    // A local copy, so the field keeps its value of 4.
    int numBeats = this.numBeats;
    if (counter == 1) { // Use numBeats = 1
      then = then3;
      numBeats = counter;
    }
    if (counter == 2) { // Use numBeats = 2
      then = then2;
      numBeats = counter;
    }
    if (counter == 3) { // Use numBeats = 3
      then = then1;
      numBeats = counter;
    } else { // Use 4 beats
      then = then0;
    }
    bpm = calculateBPM(now - then, numBeats);
  }

  /**
   * Paint the Logo and the BPM
   */
  protected void paint(final Graphics g) {

    // If resetting, draw the logo and fill the screen
    if (reset) {
      // Clearing the flag first means only the first paint after reset or start fills the
      // background and logo.
      reset = false;
      drawLogo(g);
    }

    // Display the BPM text
    drawBpmNumber(g);

    // Draw the LED meter.
    drawBpmLEDs(g);
  }

  /**
   * Draw the logo and initialize the screen
   */
  private void drawLogo(final Graphics g) {
    // Fill the screen black
    g.setColor(0x000000);
    g.fillRect(0, 0, width, height);

    // Draw the logo
    if (image != null) {
      g.drawImage(image, width / 2, 0, Graphics.TOP | Graphics.HCENTER);
    }
  }

  /**
   * Draw the current beats per minute
   */
  private void drawBpmNumber(final Graphics g) {

    // Setup the placement for the text.
    logoY = 50;
    // These override the initSize values on every paint; width 240 gives textX 90.
    textX = (width / 2) - 30;
    textW = 100;
    textH = 30;

    g.setFont(font);
    g.setColor(0x000000);
    // Only this box is cleared, so the previous number's digits do not remain.
    g.fillRect(textX, logoY, textW, textH);
    g.setColor(0xFFFFFF);
    msg = "BPM: " + bpm;
    // Anchor 0 is treated as TOP | LEFT.
    g.drawString(msg, textX, logoY, 0);
  }

  /**
   * Draw the LED bpm meter
   */
  private void drawBpmLEDs(final Graphics g) {
    g.setColor(0x000000);
    g.fillRect(ledX, ledY, ledW, ledH);

    int bpm = this.bpm;
    if (bpm > maxBpm) {
      bpm = maxBpm;
    }

    // Clamping keeps litH within ledH; bpm 120 with ledH 250 gives 150, and litTop rounds down to
    // 148.
    int litH = (ledH * bpm) / maxBpm;
    int litTop = litH - (litH % ledHH);

    // y counts upward from the bottom in steps of ledHH; each bar is ledH2 pixels tall, leaving a
    // gap.
    for (int y = 0; y < litTop; y += ledHH) {
      int yy = height - y;

      if (y >= redH) {
        g.setColor(0xFF0000);
      } else if (y >= orangeH) {
        g.setColor(0xFFB43E);
      } else if (y >= yellowH) {
        g.setColor(0xFFFD3E);
      } else {
        g.setColor(0x42FF3E);
      }

      g.fillRect(ledX, yy, ledW, ledH2);
    }
  }


  /**
   * Handle key presses
   */
  public void keyPressed(final int keyCode) {
    // Any key counts as a tap.
    beatIt();
    repaint();
  }


  /**
   * destroy the canvas; nothing to release
   */
  void destroy() {

  }

  /**
   * Is the canvas paused?
   */
  boolean isPaused() {
    return paused;
  }

  /**
   * pause the canvas
   */
  void pause() {
    paused = true;
    repaint();
  }

  /**
   * start the canvas and make it the current screen
   */
  void start() {

    // Only a paused canvas switches the display and schedules a full redraw, so repeated starts do
    // not reset it.
    if (paused) {
      paused = false;
      reset = true;
      display.setCurrent(this);
    }

    repaint();
  }
}
