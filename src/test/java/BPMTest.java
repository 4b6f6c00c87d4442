import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * What BPM does, run as MicroEmulator runs the MIDlet, with no window.
 */
public class BPMTest
{

  BPM midlet;

  BpmCanvas canvas;

  /**
   * Start the MIDlet afresh, as the phone does, and wait for its canvas.
   */
  @Before
  public void startMIDlet() throws Exception {
    // The system class loader loads BPM here, so the cast to this test's BPM class holds.
    Headless.main(new String[] {"--appclassloader", "system", "BPM"});
    midlet = (BPM) MIDletBridge.getCurrentMIDlet();
    canvas = midlet.canvas;
    awaitCanvasShows(0);
  }

  @Test
  public void startShowsZeroOnTheRunningCanvas() throws Exception {
    assertFalse(canvas.isPaused());
    assertEquals("BPM: 0", canvas.msg);
  }

  @Test
  public void tapsInRhythmShowTheirPace() throws Exception {
    tap(8);
    // Taps 500 ms apart are 120 a minute; the bounds leave room for sleep and scheduling drift.
    assertTrue("bpm " + canvas.bpm, canvas.bpm > 80 && canvas.bpm < 130);
    awaitCanvasShows(canvas.bpm);
  }

  @Test
  public void resetBringsTheBpmBackToZero() throws Exception {
    tap(3);
    // The BPM must move off zero, or the reset would show nothing.
    assertNotEquals(0, canvas.bpm);
    awaitCanvasShows(canvas.bpm);
    command("resetCommand");
    awaitCanvasShows(0);
  }

  @Test
  public void helpShowsItsScreenAndReturnsToTheMeter() throws Exception {
    showAndReturn("helpCommand", "BPM Help");
  }

  @Test
  public void aboutShowsItsScreenAndReturnsToTheMeter() throws Exception {
    showAndReturn("aboutCommand", "BPM About");
  }

  @Test
  public void exitHandsControlBackToThePhone() throws Exception {
    command("exitCommand");
    await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    assertNotEquals(midlet, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void thePhonePausesAndResumesTheCanvas() throws Exception {
    midlet.pauseApp();
    assertTrue(canvas.isPaused());
    midlet.startApp();
    assertFalse(canvas.isPaused());
    awaitCanvasShows(0);
  }

  /**
   * The meter lights from the bottom up, green first, and tops out at 200
   * with red at its top.
   */
  @Test
  public void theMeterRisesThroughItsColoursAndTopsOut() {
    int[] column = meter(100);
    int bottom = lowestLit(column);
    assertEquals(0x42FF3E, column[bottom]);
    for (int y = 0; y < column.length; y++) {
      assertNotEquals(0xFF0000, column[y]);
    }

    int[] full = meter(200);
    int top = highestLit(full);
    assertTrue(top >= canvas.ledY && top <= canvas.ledY + 2 * canvas.ledHH);
    assertEquals(0xFF0000, full[top]);
    // A BPM past 200 lights no higher row than 200 does, so the meter tops out.
    assertEquals(top, highestLit(meter(300)));
  }

  /**
   * Open a screen from the canvas's menu, then Return from it.
   */
  private void showAndReturn(final String name, final String title)
    throws Exception {
    command(name);
    assertTrue(canvas.isPaused());
    await(() -> midlet.display.getCurrent() instanceof Form);
    assertEquals(title, midlet.display.getCurrent().getTitle());
    command("toggleCommand");
    assertFalse(canvas.isPaused());
    awaitCanvasShows(0);
  }

  /**
   * Press a number key the given times, 500 ms apart.
   */
  private void tap(final int times) throws InterruptedException {
    for (int i = 0; i < times; i++) {
      Thread.sleep(500);
      canvas.keyPressed(Canvas.KEY_NUM5);
    }
  }

  /**
   * Hand one of BPM's commands to it, as the phone does.
   */
  private void command(final String name) throws Exception {
    Field field = BPM.class.getDeclaredField(name);
    // The commands are private fields of BPM, reached only through reflection.
    field.setAccessible(true);
    midlet.commandAction((Command) field.get(midlet),
      midlet.display.getCurrent());
  }

  /**
   * Wait, with a bound, for the condition to hold.
   */
  private static void await(final BooleanSupplier condition)
    throws InterruptedException {
    // On timeout this returns without failing, so callers assert the condition again afterwards.
    long end = System.currentTimeMillis() + 5000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
  }

  /**
   * Wait for the canvas to be current and paint the BPM.
   */
  private void awaitCanvasShows(final int bpm) throws InterruptedException {
    await(() -> midlet.display.getCurrent() == canvas
      && ("BPM: " + bpm).equals(canvas.msg));
    // These asserts report a wait that ran out its 5 s bound.
    assertEquals(canvas, midlet.display.getCurrent());
    assertEquals("BPM: " + bpm, canvas.msg);
  }

  /**
   * Paint the canvas at the given BPM into an image and read the middle
   * column of its meter, one colour a row.
   */
  private int[] meter(final int bpm) {
    Image image = Image.createImage(canvas.width, canvas.height);
    // Setting bpm directly lets paint draw any value without tapping.
    canvas.bpm = bpm;
    canvas.paint(image.getGraphics());
    int[] column = new int[canvas.height];
    image.getRGB(column, 0, 1, canvas.ledX + canvas.ledW / 2, 0, 1,
      canvas.height);
    for (int y = 0; y < column.length; y++) {
      // Rows above the meter are zeroed so the lit-row searches see only the meter, and the mask
      // drops alpha so colours compare as plain 0xRRGGBB.
      column[y] = y < canvas.ledY ? 0 : column[y] & 0xFFFFFF;
    }
    return column;
  }

  private static int lowestLit(final int[] column) {
    int y = column.length - 1;
    // Stops at row 0, so an unlit column yields 0 rather than running off the array.
    while (y > 0 && column[y] == 0) {
      y--;
    }
    return y;
  }

  private static int highestLit(final int[] column) {
    int y = 0;
    // Stops at the last row, so an unlit column yields that row.
    while (y < column.length - 1 && column[y] == 0) {
      y++;
    }
    return y;
  }
}
