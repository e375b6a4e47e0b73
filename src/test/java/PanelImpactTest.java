/*
 * Plays the PanelImpact MIDlet end to end in the emulator through Phone's helpers. Each test
 * launches it with its own Board.random seed, goes through the menus with keys, taps and commands,
 * and waits on the canvas's state and step values. State 3 with step 3 is play, and state 4 with
 * step 3 is the result text. Fixed seeds keep the random boards the same from run to run.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The game menu's modes and screens, played in the emulator as a player plays them. */
public class PanelImpactTest extends Phone {

   /**
    * The list's length is checked first, so an extra or missing row fails, then each row's text in
    * order.
    */
   static void assertItems (List list, String... items) {
      assertEquals (items.length, list.size());
      for (int i = 0; i < items.length; i++) {
         assertEquals (items [i], list.getString (i));
      }
   }

   /** Puzzle stage 1 is solved by one swap at (4, 7): the cursor starts at (3, 3). */
   static void solveStage1() throws Exception {
      key (Canvas.DOWN, 4);
      key (Canvas.RIGHT, 1);
      key (Canvas.FIRE, 1);
   }

   /** Puzzle stage 2's first move, a swap at (2, 7), clears its three Cs. */
   static void clearStage2Cs() throws Exception {
      key (Canvas.DOWN, 4);
      key (Canvas.LEFT, 1);
      key (Canvas.FIRE, 1);
   }

   static void waitForWin() {
      // A lost game also reaches state 4, so won is checked as well.
      waitFor ("the win", 10, () -> game().state == 4);
      assertTrue (game().won);
   }

   @Test
   public void startShowsIntroTitleThenGameMenu() throws Exception {
      launch (1);
      // Right after launch the canvas is still in state 1; the game menu follows the instruction
      // text without any key.
      assertEquals (1, game().state);
      waitFor ("the instruction text", 20, () -> game().state == 2 && game().step == 2);
      assertItems (list ("Game select"),
                   "Stage Clear", "Challenge", "Puzzle", "How to play", "About");
   }

   @Test
   public void skipGoesToGameMenu() throws Exception {
      launch (1);
      press ("SKIP");
      list ("Game select");
      // Skipping reaches the menu without moving the state past 1.
      assertEquals (1, game().state);
   }

   @Test
   public void stageClearRunsOutOfTimeThenTryAgain() throws Exception {
      skipToMenu (3);
      choose ("Game select", 0, "SELECT");
      waitFor ("the level screen", 5, () -> game().step == 6);
      key (Canvas.LEFT, 1);
      assertEquals (1, game().difficulty);
      key (Canvas.RIGHT, 12);
      // Twelve RIGHTs stop at 10, the top difficulty.
      assertEquals (10, game().difficulty);
      press ("OK");
      waitPlay();
      assertEquals (1, game().mode);

      key (Canvas.DOWN, 1);
      key (Canvas.RIGHT, 9);
      // Nine RIGHTs stop at column 6, the left cell of the last pair, since FIRE swaps the
      // cursor's cell with the one to its right.
      assertEquals (6, game().cursorCol);
      assertEquals (4, game().cursorRow);
      // Each clear and each drop keeps changed set for 13 frames; the board has settled once it
      // stays clear.
      do {
         waitFor ("the board to settle", 30, () -> !board().changed);
         Thread.sleep (300);
      } while (board().changed);
      // Seed 3's starting board holds runs that clear before any move, so the score is already
      // above 0.
      assertTrue (board().score > 0);
      int left = board().cells [6][4], right = board().cells [7][4];
      key (Canvas.FIRE, 1);
      // Only the low four bits, the colour, are compared, so a cell that carries the 0x10 mark
      // still matches.
      assertEquals (right & 0xf, board().cells [6][4] & 0xf);
      assertEquals (left & 0xf, board().cells [7][4] & 0xf);

      // 45 seconds at difficulty 10.
      waitFor ("the end of the time", 60, () -> game().state == 4);
      assertTrue (game().lost);
      assertItems (pressAKey(), "Try Again", "Back to Menu", "Quit");
      press ("OK");
      waitPlay();
      assertEquals (1, game().mode);
      assertFalse (game().lost);
   }

   @Test
   public void challengeRisesUntilTopRowIsFullThenTryAgainBySelect() throws Exception {
      skipToMenu (4);
      play (1, 10);
      assertEquals (2, game().mode);
      long start = System.currentTimeMillis();
      waitFor ("the end of the game", 50, () -> game().state == 4);
      long seconds = (System.currentTimeMillis() - start) / 1000;
      // The board first rises at 30 s, before the 45 s of difficulty 10 run out.
      assertTrue ("ended after " + seconds + " s", seconds >= 29 && seconds < 40);
      assertTrue (game().lost);

      List choice = pressAKey();
      // SELECT_COMMAND chooses the selected row directly, here Try Again, without the OK command.
      display().commandAction (List.SELECT_COMMAND, choice);
      waitPlay();
      assertEquals (2, game().mode);
   }

   @Test
   public void puzzleStagesAreWonAndLostByTheirMoves() throws Exception {
      skipToMenu (5);
      play (2, 1);
      // Puzzle skips the level screen, so the difficulty passed to play is not used; stage 1
      // allows one move.
      assertEquals (1, game().moveCount);
      solveStage1();
      waitForWin();

      // Next Level: stage 2. Its first move clears the Cs; while they flash, the last move is
      // spent on empty cells and one more swap is refused.
      assertItems (pressAKey(), "Next Level", "Back to Menu", "Quit");
      press ("OK");
      waitPlay();
      assertEquals (2, game().moveCount);
      clearStage2Cs();
      // From (2, 7), UP puts the cursor at (2, 6), above the cleared Cs.
      key (Canvas.UP, 1);
      key (Canvas.FIRE, 2);
      assertEquals (0, game().moveCount);
      waitFor ("the loss", 10, () -> game().state == 4);
      assertTrue (game().lost);

      // Try Again repeats stage 2; solved, Next Level wraps to stage 1.
      assertItems (pressAKey(), "Try Again", "Back to Menu", "Quit");
      press ("OK");
      waitPlay();
      assertEquals (2, game().moveCount);
      clearStage2Cs();
      // From (2, 7), three RIGHTs reach (5, 7), where the second move wins stage 2.
      key (Canvas.RIGHT, 3);
      key (Canvas.FIRE, 1);
      waitForWin();
      pressAKey();
      press ("OK");
      waitPlay();
      assertEquals (1, game().moveCount);
   }

   @Test
   public void resultScreenRaisesTheRecordAndOpensChoiceMenu() throws Exception {
      skipToMenu (6);
      play (2, 1);
      solveStage1();
      waitFor ("the result text", 20, () -> game().state == 4 && game().step == 3);
      // The record is still 0 while the result text shows and rises only once a key is pressed
      // there.
      assertEquals (0, game().hiScore);
      assertTrue (board().score > 0);
      pressAKey();
      assertEquals (board().score, game().hiScore);
   }

   @Test
   public void choiceMenuGoesBackToMenuOrQuits() throws Exception {
      skipToMenu (7);
      play (2, 1);
      // A swap at the starting cursor, (3, 3), spends stage 1's only move without solving it, so
      // the run ends.
      key (Canvas.FIRE, 1);
      pressAKey();
      // Row 1, Back to Menu, returns to the game menu, where play can start again.
      choose ("Your choice", 1, "OK");
      play (2, 1);
      key (Canvas.FIRE, 1);
      pressAKey();
      choose ("Your choice", 2, "OK");
      assertTrue (ended());
   }

   @Test
   public void howToPlayShowsTheTitleAgain() throws Exception {
      skipToMenu (8);
      choose ("Game select", 3, "SELECT");
      // How to play shows the canvas again and, after its instruction text, goes back to the game
      // menu by itself.
      waitFor ("the canvas", 5, () -> current() == game());
      waitFor ("the instruction text", 10, () -> game().state == 2 && game().step == 2);
      list ("Game select");
   }

   @Test
   public void aboutShowsAlertUntilDismissed() throws Exception {
      skipToMenu (9);
      List menu = list ("Game select");
      choose ("Game select", 4, "SELECT");
      waitFor ("the alert", 5, () -> current() instanceof Alert);
      Alert about = (Alert) current();
      assertTrue (about.getString().startsWith ("Copyright"));
      assertNotNull (about.getImage());
      // With a FOREVER timeout the alert stays until dismissed, and dismissing it returns to the
      // same menu List.
      assertEquals (Alert.FOREVER, about.getTimeout());
      display().commandAction (Alert.DISMISS_COMMAND, about);
      waitFor ("the game menu", 5, () -> current() == menu);
   }

   @Test
   public void highScoreIsSavedAtExitAndLoadedAtStart() throws Exception {
      skipToMenu (10);
      play (2, 1);
      solveStage1();
      pressAKey();
      int record = game().hiScore;
      assertTrue (record > 0);
      choose ("Your choice", 1, "OK");
      list ("Game select");
      press ("EXIT");
      assertTrue (ended());
      // relaunch keeps the emulator and its in-memory record store, so the record written at exit
      // is read back at start.
      relaunch();
      assertEquals (record, game().hiScore);
   }

   @Test
   public void tapsMoveTheCursorAndSwap() throws Exception {
      skipToMenu (11);
      play (2, 1);
      tap (7, 7);
      // A tap on another cell only moves the cursor, with column 7 held at 6 as for keys.
      assertEquals (6, game().cursorCol);
      assertEquals (7, game().cursorRow);
      tap (4, 7);
      assertEquals (4, game().cursorCol);
      assertEquals (1, game().moveCount);
      tap (4, 7);
      // Tapping the cursor's own cell swaps and spends the one move; the third tap is refused with
      // no move left.
      assertEquals (0, game().moveCount);
      tap (4, 7);
      assertEquals (0, game().moveCount);
      waitForWin();
   }

   @Test
   public void exitEndsTheMidletAndPauseResumes() throws Exception {
      skipToMenu (12);
      play (2, 1);
      solveStage1();
      pressAKey();
      int record = game().hiScore;
      press ("OK");
      waitPlay();
      // Paused in the next stage, the game keeps the record that this run raised and goes on.
      MIDletBridge.getMIDletAccess().pauseApp();
      MIDletBridge.getMIDletAccess().startApp();
      assertSame (game(), current());
      assertEquals (record, game().hiScore);
      // Two FIREs at the starting cursor spend stage 2's two moves without a win.
      key (Canvas.FIRE, 2);
      waitFor ("the loss", 10, () -> game().state == 4);
      press ("EXIT");
      assertTrue (ended());
   }
}
