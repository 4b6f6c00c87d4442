/*
 * Runs a tap-tempo counter as a MIDlet: the constructor builds the canvas and attaches the Exit,
 * Reset, Help and About commands with this MIDlet as listener, and the lifecycle methods forward
 * to the canvas. Help and About pause the canvas and show a form built once and then reused. Each
 * form carries a Return command, which starts the paused canvas again so it becomes the current
 * screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class BPM
  extends MIDlet
  implements CommandListener
{

  Display display;

  BpmCanvas canvas;

  Form helpScreen;

  Form aboutScreen;

  private Command exitCommand = new Command("Exit", Command.EXIT, 99);

  private Command resetCommand = new Command("Reset", Command.ITEM, 1);

  /**
   * Added only to the help and about forms, which are reached with the canvas paused, so choosing
   * it there takes the start branch.
   */
  private Command toggleCommand = new Command("Return", Command.SCREEN, 2);

  private Command helpCommand = new Command("Help", Command.HELP, 2);

  private Command aboutCommand = new Command("About", Command.HELP, 30);

  public BPM() {

    display = Display.getDisplay(this);

    // The canvas keeps the display so that its own start can make it the current screen.
    canvas = new BpmCanvas(display);

    // Exit, reset, help, about
    canvas.addCommand(exitCommand);
    canvas.addCommand(resetCommand);
    canvas.addCommand(helpCommand);
    canvas.addCommand(aboutCommand);

    canvas.setCommandListener(this);

  }

  public void startApp() throws MIDletStateChangeException {

    canvas.start();
  }

  /**
   * pause the canvas application
   */
  public void pauseApp() {

    canvas.pause();
  }

  /**
   * destroy the canvas application
   */
  public void destroyApp(final boolean unconditional)
    throws MIDletStateChangeException {

    canvas.destroy();
  }

  /**
   * handle commands
   */
  public void commandAction(final Command command,
    final Displayable displayable) {

    if (command == exitCommand) {
      try {
        // If destroyApp throws, notifyDestroyed is skipped and the exception is swallowed.
        destroyApp(false);
        notifyDestroyed();
      } catch (MIDletStateChangeException e) {
      }
    }

    if (command == toggleCommand) {
      // Flips the pause state; a start from paused also redraws the logo.
      if (canvas.isPaused()) {
        canvas.start();
      } else {
        canvas.pause();
      }

    } else if (command == helpCommand) {
      // Show HELP screen
      canvas.pause();
      showHelp();
    } else if (command == aboutCommand) {
      // Show ABOUT screen
      canvas.pause();
      showAbout();
    } else if (command == resetCommand) {
      canvas.reset();
    } else {
      // Restore the canvas
      canvas.start();
    }
  }

  void showHelp() {

    // The form and its command listener are set up only on first use.
    if (helpScreen == null) {
      helpScreen = new Form("BPM Help");
      String helpGuidelines = "BPM measures a track's 'Beat-Per-Minute' " +
        "for you.  Simply tap on the keypad in rhythm with the beat. " +
        " After a few taps, the average BPM will be shown.  To measure" +
        " another track, start tapping to the new beat.  Use the Menu " +
        "to Reset the BPM to 0.";
      helpScreen.append(helpGuidelines);
      helpScreen.addCommand(toggleCommand);
      helpScreen.setCommandListener(this);
    }

    // Set this screen to be the current screen
    display.setCurrent(helpScreen);
  }

  void showAbout() {

    if (aboutScreen == null) {
      aboutScreen = new Form("BPM About");
      String about = "BPM Version 0.1.  Created by Sam Example" +
        " (c) 2006.  I wrote the BPM app to help measure beats " +
        "while DJ-ing.  It's nice to have a simple BPM app on my " +
        "RAZR so I don't need any other gear.  If you have any" +
        " questions or comments about BPM app, please email me" +
        " at: sam@mail.example";

      aboutScreen.append(about);
      aboutScreen.addCommand(toggleCommand);
      aboutScreen.setCommandListener(this);
    }
    // Set this screen to be the current screen
    display.setCurrent(aboutScreen);
  }

}
