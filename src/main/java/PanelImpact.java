/*
 * Runs the game as a MIDlet: it creates the one canvas, publishes it and the display in static
 * fields for other classes, and turns each command into changes to the canvas's mode, state and
 * step. The main menu picks a mode or opens the help or the about alert. A screen of choices after
 * a game offers to play again, return to the menu or quit. The high score is kept as one four-byte
 * int in the record store "HiScoreDB", read on start and written on pause, exit and destroy.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class PanelImpact extends MIDlet
   implements CommandListener {

   public static Display display;
   /**
    * Board reads and sets fields on this shared canvas, so the canvas must exist before any board
    * method runs.
    */
   public static GameCanvas game;

   private Screen currentScreen;
   private RecordStore scoreStore;
   /**
    * Id of the high-score record; loadScore sets it and saveScore overwrites that record.
    */
   private int recordId;

   private Command exitCommand =
      new Command ("EXIT", Command.EXIT, 99);
   private Command doneCommand =
      new Command ("DONE", Command.SCREEN, 1);
   private Command selectCommand =
      new Command ("SELECT", Command.SCREEN, 1);
   private Command okCommand =
      new Command ("OK", Command.OK, 30);
   private Command startCommand =
      new Command ("START", Command.OK, 2);
   private Command skipCommand =
      new Command ("SKIP", Command.HELP, 30);
   private Command emptyCommand =
      new Command ("", Command.HELP, 30);

   private List gameMenu = null;
   /**
    * Tells which screen a plain selection came from: "select" for the main menu, "score" for the
    * choices after a game.
    */
   private String screenTag = null;

   public PanelImpact() {
      display = Display.getDisplay (this);
      game = new GameCanvas (display);
      game.setCommandListener (this);

      game.addCommand (exitCommand);
      game.addCommand (skipCommand);
   }

   public void startApp() throws MIDletStateChangeException {
      try {
         scoreStore = RecordStore.openRecordStore ("HiScoreDB", true);
      }
      catch (Exception e) {
      }
      // Zeroed before loading so that a missing or unreadable store leaves a high score of 0.
      game.hiScore = 0;
      loadScore();
      game.show();
   }

   public void pauseApp() {
      game.requestRepaint();
      // startApp reloads the high score and opens the store again on resume.
      saveAndCloseScore();
   }

   public void destroyApp (boolean unconditional)
                           throws MIDletStateChangeException {
      game.onPause();
      saveAndCloseScore();
   }

   /**
    * Routes each command. Explicit commands are matched by identity first, and a plain list
    * selection on the canvas is handled by state. Any other command, including an implicit choice
    * on a menu list, reaches the last branch and is resolved through screenTag or the canvas's
    * choiceList.
    */
   public void commandAction (final Command c, final Displayable d) {
      if (c == doneCommand) {
         game.removeCommand (doneCommand);
         showGameMenu();
      }
      else if (c == skipCommand) {
         game.removeCommand (skipCommand);
         showGameMenu();
      }
      else if (c == selectCommand) {
         List current = (List) PanelImpact.display.getCurrent();
         // Menu indices follow showGameMenu: 0 Stage Clear, 1 Challenge, 2 Puzzle, 3 How to play,
         // 4 About.
         if (current.getSelectedIndex() == 4) {
            AboutDialog.showAbout (display);
         }
         else if (current.getSelectedIndex() == 3) {
            game.state = 2;
            game.step = 1;
            game.show();
         }
         else {
            // mode is the index plus one, so Stage Clear is 1, Challenge 2 and Puzzle 3; only the
            // first two get the OK command.
            game.mode = current.getSelectedIndex() + 1;
            game.removeCommand (selectCommand);
            game.removeCommand (emptyCommand);
            if (current.getSelectedIndex() < 2) {
               game.addCommand (okCommand);
            }
            // The How to play entry above sets state 2 with step 1 and only shows the canvas,
            // while a mode entry sets step 5 and restarts.
            game.state = 2;
            game.step = 5;
            game.restart();
         }
      }
      else if (c == exitCommand) {
         // saveScore runs before destroyApp, which saves again and closes the store.
         try {
            saveScore();
            destroyApp (false);
            notifyDestroyed();
         }
         catch (MIDletStateChangeException x) { }
      }
      else if (c == emptyCommand) {
      }
      else if (c == List.SELECT_COMMAND
               && d == game) {
         // At step 6 of state 2 a selection only removes OK; at any other step of state 2 it
         // returns to the main menu.
         if (game.state == 2) {
            if (game.step == 6) {
               game.removeCommand (okCommand);
            }
            else {
               game.removeCommand (skipCommand);
               showGameMenu();
            }
         }
         else {
            // Outside state 2 the selection opens the choices shown after a game, and their OK is
            // handled by the okCommand branch below.
            currentScreen = game.buildChoiceMenu();
            currentScreen.addCommand (okCommand);
            currentScreen.setCommandListener (this);
            display.setCurrent (currentScreen);
            screenTag = "score";
         }
      }
      else if (c == okCommand) {
         // OK at step 6 of state 2 moves on to state 3. Otherwise it acts on the post-game choice:
         // 0 replays, raising the level after a won Puzzle game, 1 returns to the menu, and any
         // other index quits.
         if (game.state == 2
             && game.step == 6) {
            game.state = 3;
            game.step = 1;
            game.removeCommand (okCommand);
         }
         else if (game.choiceList.getSelectedIndex() == 0) {
            game.addCommand (exitCommand);
            game.addCommand (okCommand);
            game.state = 3;
            game.step = 1;
            if (game.mode == 3 && game.won) {
               ++game.level;
            }
            game.restart();
         }
         else if (game.choiceList.getSelectedIndex() == 1) {
            showGameMenu();
         }
         else {
            try {
               saveScore();
               destroyApp (false);
               notifyDestroyed();
            }
            catch (MIDletStateChangeException x) { }
         }
      }
      else {
         // An implicit choice at step 6 of state 2 moves to step 8, removes OK and EXIT, and
         // restarts.
         if (game.state == 2
             && game.step == 6) {
            game.step = 8;
            game.removeCommand (okCommand);
            game.removeCommand (exitCommand);
            game.restart();
         }
         else if (screenTag.equals ("select")) {
            List current = (List) PanelImpact.display.getCurrent();
            if (current.getSelectedIndex() == 4) {
               AboutDialog.showAbout (display);
            }
            else if (current.getSelectedIndex() == 3) {
               game.state = 2;
               game.step = 1;
               game.show();
            }
            else {
               game.mode = current.getSelectedIndex() + 1;
               game.removeCommand (selectCommand);
               game.removeCommand (emptyCommand);
               if (current.getSelectedIndex() < 2) {
                  game.addCommand (okCommand);
               }
               game.state = 2;
               game.step = 5;
               game.restart();
            }
         }
         else if (game.choiceList.getSelectedIndex() == 0) {
            // Unlike the OK path, this replay adds only EXIT.
            game.addCommand (exitCommand);
            game.state = 3;
            game.step = 1;
            if (game.mode == 3 && game.won) {
               ++game.level;
            }
            game.restart();
         }
         else if (game.choiceList.getSelectedIndex() == 1) {
            showGameMenu();
         }
         else {
            try {
               saveScore();
               destroyApp (false);
               notifyDestroyed();
            }
            catch (MIDletStateChangeException x) { }
         }
      }
   }

   void showGameMenu() {
      // A new list is built on every call, and screenTag marks it so that implicit choices on it
      // are handled as menu picks.
      gameMenu = new List ("Game select", Choice.IMPLICIT);
      gameMenu.append ("Stage Clear", null);
      gameMenu.append ("Challenge", null);
      gameMenu.append ("Puzzle", null);
      gameMenu.append ("How to play", null);
      gameMenu.append ("About", null);
      gameMenu.addCommand (exitCommand);
      gameMenu.addCommand (selectCommand);
      gameMenu.setCommandListener (this);

      display.setCurrent (gameMenu);
      screenTag = "select";
   }

   /**
    * Writes the high score as a four-byte int over record recordId. It does nothing without an
    * open store, and store errors are dropped.
    */
   public void saveScore() {
      if (scoreStore == null) {
         return;
      }
      ByteArrayOutputStream bytes =
         new ByteArrayOutputStream();
      DataOutputStream writer = new DataOutputStream (bytes);
      try {
         writer.writeInt (game.hiScore);
      }
      catch (IOException ioe) { }
      byte[] b = bytes.toByteArray();
      try {
         scoreStore.setRecord (recordId, b, 0, b.length);
      }
      catch (RecordStoreException rse) { }
   }

   private void saveAndCloseScore() {
      saveScore();
      try {
         // Close failures are ignored, including the NullPointerException raised when scoreStore
         // was never opened.
         scoreStore.closeRecordStore();
      }
      catch (Exception e) {
      }
   }

   public void loadScore() {
      if (scoreStore == null) {
         return;
      }
      // Any error below is swallowed, leaving hiScore at the 0 that startApp set.
      try {
         // An empty store gets a first record holding 0, and later saves reuse that record's id.
         if (scoreStore.getNumRecords() == 0) {
            game.hiScore = 0;
            ByteArrayOutputStream bytes =
               new ByteArrayOutputStream();
            DataOutputStream writer = new DataOutputStream (bytes);
            try {
               writer.writeInt (game.hiScore);
            }
            catch (IOException ioe) { }
            byte[] b = bytes.toByteArray();
            recordId = scoreStore.addRecord (b, 0, b.length);
         }
         else {
            // Otherwise the latest record is taken to have the id one below getNextRecordID; with
            // ids 1 and 2 in use, next is 3, so record 2 is read.
            recordId = scoreStore.getNextRecordID();
            if (recordId > 0) {
               --recordId;
               byte[] b = scoreStore.getRecord (recordId);
               if (b != null) {
                  ByteArrayInputStream bytes =
                     new ByteArrayInputStream (b);
                  DataInputStream reader = new DataInputStream (bytes);
                  game.hiScore = reader.readInt();
               }
               else {
                  game.hiScore = 0;
               }
            }
         }
      }
      catch (Exception e) { }
   }
}
