/*
 * Checks Board's rules for marking runs, dropping cells, spotting a stuck board, scrolling up and
 * loading a stage, on hand-built 8×8 grids indexed [column][row]. Each test starts from an
 * all-empty grid, writes rows of letters with row, calls one Board method and reads back cells,
 * score, multiplier and flags. The canvas values that Board uses are reset before each test.
 */
import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules in Board that play rests on. Board reports to the running game's canvas. */
public class BoardTest extends Phone {

   /**
    * Empty cell; a marked run cell holds 0x10 plus its colour, as 0x11 for B.
    */
   static final int E = 0x1f;

   Board board;

   @BeforeClass
   public static void start() throws Exception {
      // Board reports to game(), so a canvas must be running before any test.
      skipToMenu (1);
   }

   @Before
   public void emptyBoard() {
      board = new Board();
      for (int x = 0; x < 8; x++) {
         for (int y = 0; y < 8; y++) {
            board.cells [x][y] = E;
         }
      }
      game().mode = 1;
      game().won = false;
      game().lost = false;
   }

   void row (int y, String colours) {
      for (int x = 0; x < colours.length(); x++) {
         // A space writes E and a letter its offset from 'A'; cells past the string's end keep
         // their values.
         board.cells [x][y] = colours.charAt (x) == ' ' ? E : colours.charAt (x) - 'A';
      }
   }

   @Test
   public void markMatchesFlagsRunsOfThreeAndScoresThem() {
      row (2, "ABBBADDA");
      board.markMatches();
      // BBB scores (3 − 2) × 1 = 1; the pair DD stays unmarked.
      assertEquals (1, board.score);
      assertEquals (0x11, board.cells [1][2]);
      assertEquals (0x11, board.cells [3][2]);
      assertEquals (0, board.cells [4][2]);
      assertEquals (3, board.cells [5][2]);

      // A run that reaches the last column, scored with a multiplier of 2, and one that reaches
      // the last row.
      emptyBoard();
      board.multiplier = 2;
      row (7, "ABADCCCC");
      row (6, "   D");
      row (5, "   D");
      board.markMatches();
      assertEquals (0x12, board.cells [4][7]);
      assertEquals (0x12, board.cells [7][7]);
      assertEquals (0x13, board.cells [3][5]);
      assertEquals (0x13, board.cells [3][7]);
      assertEquals (0, board.cells [2][7]);
      assertEquals ((4 - 2) * 2 + (3 - 2) * 2, board.score);
   }

   @Test
   public void markMatchesLeavesTwoAndLosesSpentPuzzle() {
      row (7, "AABBA");
      row (6, "A");
      game().mode = 3;
      game().moveCount = 0;
      // The As at (0,6), (0,7) and (1,7) make an L, not a run of three, so nothing is marked, and
      // mode 3 with no moves left is lost.
      board.markMatches();
      assertFalse (board.changed);
      assertEquals (0, board.score);
      assertTrue (game().lost);
   }

   @Test
   public void collapseColumnsDropsCellsAndRaisesMultiplier() {
      row (5, "AB");
      row (6, " C");
      // Column 0's A falls two rows in one call; column 1's B and C each fall one and keep their
      // order.
      board.collapseColumns();
      assertEquals (0, board.cells [0][7]);
      assertEquals (E, board.cells [0][5]);
      assertEquals (1, board.cells [1][6]);
      assertEquals (2, board.cells [1][7]);
      assertTrue (board.changed);
      // The last cell looked at, (7, 7), sets the multiplier back to 1.
      assertEquals (1, board.multiplier);
      board.cells [7][7] = E;
      board.cells [7][6] = 0;
      // A drop into (7,7), the last cell looked at, leaves the multiplier raised to 2.
      board.collapseColumns();
      assertEquals (2, board.multiplier);
   }

   @Test
   public void checkNoMovesIsStuckOnlyWithoutThreeOfAColourBelowTheTop() {
      row (0, "CCC");
      row (7, "AABBDD");
      // The Cs lie in the top row, which does not count, and below it no colour has three cells.
      board.checkNoMoves();
      assertTrue (board.stuck);
      // Reset so the next assertion shows only what the second call found.
      board.stuck = false;
      row (6, "A");
      board.checkNoMoves();
      assertFalse (board.stuck);
   }

   @Test
   public void scrollUpMovesRowsUpUnlessTheTopRowHoldsAColour() {
      row (7, "ABCDABCD");
      board.scrollUp();
      assertFalse (game().lost);
      assertEquals (1, board.cells [1][6]);
      for (int x = 0; x < 8; x++) {
         assertTrue (board.cells [x][7] < 4);
      }
      row (0, "       A");
      // A colour in the top row loses the game and the rows stay put, so (1,6) still holds B.
      board.scrollUp();
      assertTrue (game().lost);
      assertEquals (1, board.cells [1][6]);
   }

   @Test
   public void loadStageReadsMovesColoursAndSpaces() {
      board.cells [0][1] = 2;
      board.cells [0][2] = 1;
      String stage = "7ABCD    \r\n\n"
                     + " DCBA   \r\n"
                     + "X       \r\n";
      // The 7 sets moveCount; the \r, \n and blank line take no cell, so " DCBA" fills row 1 and
      // its space empties (0,1).
      board.loadStage (new ByteArrayInputStream (stage.getBytes()), 1);
      assertEquals (7, game().moveCount);
      assertEquals (0, board.cells [0][0]);
      assertEquals (3, board.cells [3][0]);
      assertEquals (E, board.cells [4][0]);
      assertEquals (E, board.cells [0][1]);
      assertEquals (3, board.cells [1][1]);
      assertEquals (0, board.cells [4][1]);
      // An unknown character takes a position and leaves the cell as it was.
      assertEquals (1, board.cells [0][2]);
   }
}
