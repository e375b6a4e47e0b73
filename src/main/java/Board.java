/*
 * Holds the puzzle grid and the rules that change it: random fills, horizontal swaps, finding runs
 * of three or more cells of one colour, letting cells fall into gaps, pushing a new row in from
 * the bottom, and loading a stage from a text stream. Each cell keeps its colour, 0 to 3, in the
 * low four bits, the bit 0x10 marks a matched cell, and 0x1f marks an empty cell. Methods report
 * back through the flags here and through fields of the shared PanelImpact.game, setting its win,
 * loss, move count and drop timer.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class Board {

   static Random random = new Random();

   /**
    * Shared by every board; the constructor sets both to 8, which fits inside the 12 by 10 array.
    */
   static int columns;
   static int rows;

   /**
    * Indexed [x][y] with y = 0 as the top row: collapseColumns moves cells toward larger y, and
    * scrollUp feeds new cells in at rows - 1.
    */
   int[][] cells = new int [12][10];

   boolean changed;
   boolean stuck;
   boolean settled;

   int multiplier;
   int score;

   public Board() {
      columns = 8;
      rows = 8;
      multiplier = 1;
      changed = false;
      stuck = false;
      settled = false;
      score = 0;
   }

   public void reset() {
      multiplier = 1;
      changed = false;
      stuck = false;
      settled = false;
      score = 0;

      for (int y = 0; y < rows; y++) {
         for (int x = 0; x < columns; x++) {
            // Masking with 0x3 keeps the value in 0 to 3 even when nextInt is negative.
            cells [x][y] = random.nextInt() & 0x3;
         }
      }
   }

   /**
    * Swaps a cell with its right-hand neighbour, so x must stay below columns - 1 for both cells
    * to be on the board.
    */
   public void swapCells (int x, int y) {
      int t = cells [x][y];
      cells [x][y] = cells [x + 1][y];
      cells [x + 1][y] = t;
   }

   public void markMatches() {
      // pairs counts equal neighbouring pairs, so a run holds pairs + 1 cells and pairs >= 2 means
      // three or more in a row.
      int i, pairs = 0;

      for (int y = 0; y < rows; y++) {
         for (int x = 0; x < columns - 1; x++) {
            // Cells compare by colour only, so a marked cell can still join a run, and an empty
            // cell (0x1f) never starts a pair.
            if (((cells [x][y] & 0xf)
                 == (cells [x + 1][y] & 0xf))
                && (cells [x][y] < 0x1f)) {
               ++pairs;
            }
            else {
               // Example: a run at x = 2, 3, 4 reaches pairs = 2 when x = 4 first mismatches,
               // which scores (2 - 1) * multiplier and marks x - 2 through x; four in a row scores
               // 2 * multiplier.
               if (pairs >= 2) {
                  score += (pairs - 1)*multiplier;
                  for (i = pairs; i >= 0; i--) {
                     cells [x - i][y] = cells [x - i][y] | 0x10;
                     changed = true;
                  }
                  pairs = 0;
               }
               else {
                  pairs = 0;
               }
            }
         }
         // A run that reaches the last column is never closed by a mismatch, so it is scored here
         // and marked back from columns - 1.
         if (pairs >= 2) {
            score += (pairs - 1)*multiplier;
            for (i = pairs; i >= 0; i--) {
               cells [columns - 1 - i][y] = cells [columns - 1 - i][y] | 0x10;
               changed = true;
            }
            pairs = 0;
         }
         else {
            pairs = 0;
         }
      }
      // Repeats the scan down each column; pairs was zeroed after the last row, so vertical counts
      // start fresh.
      for (int x = 0; x < columns; x++) {
         for (int y = 0; y < rows - 1; y++) {
            if (((cells [x][y] & 0xf)
                 == (cells [x][y + 1] & 0xf))
                && (cells [x][y] < 0x1f)) {
               ++pairs;
            }
            else {
               if (pairs >= 2) {
                  score += (pairs - 1)*multiplier;
                  for (i = pairs; i >= 0; i--) {
                     cells [x][y - i] = cells [x][y - i] | 0x10;
                     changed = true;
                  }
                  pairs = 0;
               }
               else {
                  pairs = 0;
               }
            }
         }
         if (pairs >= 2) {
            score += (pairs - 1)*multiplier;
            for (i = pairs; i >= 0; i--) {
               cells [x][rows - 1 - i] = cells [x][rows - 1 - i] | 0x10;
               changed = true;
            }
            pairs = 0;
         }
         else {
            pairs = 0;
         }
      }

      // Every scan zeroes the drop timer. In mode 3, the Puzzle entry, having no moves left and
      // making no match ends the game as lost.
      PanelImpact.game.dropTimer = 0;
      if (PanelImpact.game.mode == 3
          && PanelImpact.game.moveCount == 0 && !changed) {
         PanelImpact.game.won = false;
         PanelImpact.game.lost = true;
      }
   }

   /**
    * Lets cells fall: wherever an empty cell lies under a filled one, the part of the column above
    * it moves down one place and an empty cell enters at the top. multiplier rises by one for each
    * such shift and drops back to 1 at every cell where no shift happens.
    */
   public void collapseColumns() {

      for (int x = 0; x < columns; x++) {
         for (int y = 1; y < rows; y++) {

            if (cells [x][y] == 0x1f
                && cells [x][y - 1] < 0x1f) {
               ++multiplier;
               for (int k = y - 1; k >= 0; k--) {
                  cells [x][k + 1] = cells [x][k];
                  changed = true;
               }
               cells [x][0] = 0x1f;
            }
            else {
               multiplier = 1;
            }
         }
      }
   }

   /**
    * Sets stuck when no colour appears at least three times in rows 1 and below, because a run of
    * three cannot form then; marked cells count under their colour.
    */
   public void checkNoMoves() {
      int[] counts = new int [4];
      counts [0] = 0;
      counts [1] = 0;
      counts [2] = 0;
      counts [3] = 0;

      for (int x = 0; x < columns; x++) {
         for (int y = 1; y < rows; y++) {

            if ((cells [x][y] & 0xf)
                == 0) {
               ++counts [0];
            }

            if ((cells [x][y] & 0xf)
                == 1) {
               ++counts [1];
            }

            if ((cells [x][y] & 0xf)
                == 2) {
               ++counts [2];
            }

            if ((cells [x][y] & 0xf)
                == 3) {
               ++counts [3];
            }
         }
      }

      if (counts [0] < 3
          && counts [1] < 3
          && counts [2] < 3
          && counts [3] < 3) {
         stuck = true;
      }
   }

   /**
    * Pushes every row up one and fills the bottom row with random colours, unless a plain colour
    * (a value below 0xf) already sits in the top row, which loses the game and leaves the grid
    * untouched.
    */
   public void scrollUp() {

      for (int x = 0; x < columns; x++) {
         if (cells [x][0] < 0xf) {
            // Game Over
            PanelImpact.game.won = false;
            PanelImpact.game.lost = true;
            return;
         }
      }

      for (int y = 0; y < rows - 1; y++) {
         for (int x = 0; x < columns; x++) {
            cells [x][y] = cells [x][y + 1];
         }
      }

      for (int x = 0; x < columns; x++) {
         cells [x][rows - 1] = random.nextInt() & 0x3;
      }
   }

   /**
    * Reads a stage. The first byte is a digit whose value, taken as c - 48 so that '5' gives 5,
    * becomes the move count. After that, A to D set colours 0 to 3 and a space leaves a cell
    * empty.
    */
   public void loadStage (InputStream stream, int level) {

      int c, x = 0, y = 0;

      try {
         c = stream.read();
         PanelImpact.game.moveCount = (c - 48);

         while ((c = stream.read()) != -1) {
            switch (c) {
            case 'A':
               cells [x][y] = 0;
               break;
            case 'B':
               cells [x][y] = 1;
               break;
            case 'C':
               cells [x][y] = 2;
               break;
            case 'D':
               cells [x][y] = 3;
               break;
            case ' ':
               cells [x][y] = 0x1f;
               break;
            // A newline skips the position step below, so it takes up no cell.
            case '\n':
               continue;
            // Any other byte still takes up a position but leaves that cell as it was.
            default:
               break;
            }
            if (x >= columns) {
               x = 0;
               ++y;
            }
            else {
               ++x;
            }
         }
      }
      catch (IOException ioe) {
         // A read error is only printed, and the cells read so far stay in place.
         ioe.printStackTrace();
      }
   }
}
