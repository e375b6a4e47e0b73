import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Runs PanelImpact in MicroEmulator's headless launcher and presses its keys and commands. */
class Phone {

   static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   static Displayable current() {
      return display().getCurrent();
   }

   static GameCanvas game() {
      return PanelImpact.game;
   }

   static Board board() {
      try {
         Field f = GameCanvas.class.getDeclaredField ("board");
         f.setAccessible (true);
         return (Board) f.get (game());
      }
      catch (ReflectiveOperationException e) {
         throw new AssertionError (e);
      }
   }

   /** Starts the MIDlet in a new emulator, with Board.random seeded. */
   static void launch (long seed) throws Exception {
      System.setProperty ("java.awt.headless", "true");
      Board.random.setSeed (seed);
      GameCanvas old = game();
      Headless.main (new String[] {"--rms", "memory", "--appclassloader", "system", "PanelImpact"});
      waitFor ("the canvas", 10, () -> game() != old && current() == game());
   }

   /** Starts the MIDlet again in the same emulator, as its launcher does. */
   static void relaunch() {
      GameCanvas old = game();
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet (true);
      waitFor ("the canvas", 10, () -> game() != old && current() == game());
   }

   static boolean ended() {
      return !(MIDletBridge.getCurrentMIDlet() instanceof PanelImpact);
   }

   static void waitFor (String what, int seconds, BooleanSupplier done) {
      long end = System.currentTimeMillis() + seconds * 1000L;
      while (!done.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            fail ("timed out waiting for " + what);
         }
         try {
            Thread.sleep (20);
         }
         catch (InterruptedException e) { }
      }
   }

   /** Presses the command labelled so on the current screen. */
   static void press (String label) throws Exception {
      Displayable d = current();
      Method m = Displayable.class.getDeclaredMethod ("getCommands");
      m.setAccessible (true);
      for (Object o : (Vector) m.invoke (d)) {
         if (((Command) o).getLabel().equals (label)) {
            display().commandAction ((Command) o, d);
            return;
         }
      }
      fail ("no " + label + " on " + d);
   }

   /** Presses the game action's key, n times, each one handled before the next. */
   static void key (int action, int n) throws Exception {
      for (int i = 0; i < n; i++) {
         display().keyPressed (game().getKeyCode (action));
         Thread.sleep (120);
      }
   }

   /** Taps the centre of board cell (col, row). */
   static void tap (int col, int row) throws Exception {
      GameCanvas g = game();
      display().pointerPressed (g.boardX + col * g.cellSize + g.cellSize / 2,
                                g.boardY + row * g.cellHeight + g.cellHeight / 2);
      Thread.sleep (120);
   }

   static List list (String title) {
      waitFor ("the list " + title, 20, () -> current() instanceof List
               && title.equals (((List) current()).getTitle()));
      return (List) current();
   }

   /** Picks a row of the current list with its SELECT or OK command. */
   static void choose (String title, int index, String command) throws Exception {
      list (title).setSelectedIndex (index, true);
      press (command);
   }

   static void skipToMenu (long seed) throws Exception {
      launch (seed);
      press ("SKIP");
      list ("Game select");
   }

   /** From the game menu, starts a mode at a difficulty and waits for play after the countdown. */
   static void play (int menuIndex, int difficulty) throws Exception {
      choose ("Game select", menuIndex, "SELECT");
      if (menuIndex < 2) {
         waitFor ("the level screen", 5, () -> game().step == 6);
         key (Canvas.RIGHT, difficulty - 1);
         press ("OK");
      }
      waitPlay();
   }

   static void waitPlay() {
      waitFor ("the countdown", 10, () -> game().state == 3 && game().step == 2);
      waitFor ("play", 10, () -> game().state == 3 && game().step == 3);
   }

   /** Waits for "Press A Key", presses one and waits for the choice menu. */
   static List pressAKey() throws Exception {
      waitFor ("the result text", 30, () -> game().state == 4 && game().step == 3);
      key (Canvas.FIRE, 1);
      return list ("Your choice");
   }
}
