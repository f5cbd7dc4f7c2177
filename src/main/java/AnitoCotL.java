/*
 * MIDlet lifecycle hooks create one shared MainCanvas lazily, display it on each start or resume,
 * and set its static paused flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class AnitoCotL extends MIDlet {
  private static MainCanvas canvas = null;

  public final void startApp() {
    // startApp runs again on every resume, so the null check keeps the existing canvas.
    if (canvas == null) {
      canvas = new MainCanvas(this);
    }
    MainCanvas.paused = false;
    Display.getDisplay(this).setCurrent(canvas);
  }

  public final void pauseApp() {
    MainCanvas.paused = true;
  }

  public final void destroyApp(boolean unconditional) {
  }
}
