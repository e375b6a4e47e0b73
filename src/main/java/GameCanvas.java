import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;

/** GameCanvas — the main rendering surface for the tile-matching game.
 *
 *  Manages all phases: intro, title, gameplay, and results.
 *  The class inherits from javax.microedition.lcdui.Canvas and
 *  works together with a Board instance that
 *  owns the actual grid of tiles.
 *
 */
public class GameCanvas extends Canvas implements Runnable {
	// Graphics of the off-screen image currently being built
    public static Graphics scratchGraphics = null;

	Display display;

	private CommandListener commandListener;
	List choiceList;
	private Board board;
	private DigitSprites countdownDigits;
	private TickTask ticker;
	
	private Timer timer = new Timer();
    private int      shade          = 0;
	int        level = 1;
	
	
	
	// ── Cached images ────────────────────────────────────────────────────────
	/** Title / logo overlay image. */
	Image titleImage;
	
	/** General-purpose scratch / board background image. */
	Image boardImage;
	
	/**
	 * 2-D array of pre-sliced tile sprites.
	 * Indexed as [frame][tileIndex]:
	 *   - Row 0: default tile sprites.
	 *   - Row 1: alternate animation frame.
	 */
	Image[][] blockImages = new Image[5][5];
	
	/** Pixel height of the current font cell. */
	int fontHeight;
	
	/** Current gameplay mode (1 = stage clear, 2 = challenge, 3 = puzzle). */
	int mode;

	/** Screen state (1 = intro, 2 = title, 3 = gameplay, 4 = result). */
	int state;
	
	/** Animation / transition sub-step within the current state. */
	int step;
	
	/** High score. */
	int hiScore;
	
	/** Frame counter incremented during gameplay and the result animation. */
	int tick;
	
	/** Frames counted while matched tiles are shown. */
	int dropTimer;
	
	/** Remaining moves in puzzle mode. */
	int moveCount;
	
	/** Selected difficulty level (1–10). */
	int difficulty = 1;
	
	/** Active vertical offset for slide-in / slide-out animations; also the tile height. */
	int dropOffset;
	
	/** Screen width in pixels. */
	int width;
	
	/** Screen height in pixels. */
	int height;
	
	/** Last known pointer (touch) X coordinate. */
	int pointerX;
	
	/** Last known pointer (touch) Y coordinate. */
	int pointerY;
	
	/** Pixel width of a single grid cell. */
	int cellSize;
	
	/** Pixel height of a single grid cell. */
	int cellHeight;
	
	/** Left edge X of the board on screen. */
	int boardX;
	
	/** Top edge Y of the board on screen. */
	int boardY;
	
	/** Column index currently highlighted by the cursor. */
	int cursorCol;
	
	/** Row index currently highlighted by the cursor. */
	int cursorRow;
	
	/** Clip width of the intro reveal; also the tile width. */
	int revealWidth;
	
	/** Set when the board is finished before the time runs out. */
	boolean won;

	/** Set when time runs out. */
	boolean lost;

	/** True while the canvas is hidden: before it is first shown and after requestRepaint. */
	boolean hidden;

	/** True once the pointer has been pressed. */
	private boolean pointerHeld  = false;

	/** Reserved for first-frame setup within gameplay. */
	boolean firstFrame;
	
	/** The background game-loop thread (null when not running). */
	private volatile Thread gameThread = null;
	
	public GameCanvas(Display display) {
		this.display = display; 
		ticker = new TickTask();
	
		
		board = new Board();
		// The tick task first runs after 50 ms and then every 1000 ms. Each screen resets
		// ticker.ticks when a step begins and compares it against small counts for its delays.
		timer.schedule(ticker, 50, 1000);
		
		won      = false;
		lost     = false;
		firstFrame = true;
		state    = 1;
		step     = 1;
		tick     = 0;
		dropTimer= 0;
		this.fontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
		width  = getWidth();
		height = getHeight();
		cellSize   = 13;
        cellHeight = cellSize;
        
		    
		// rows must be set before boardX and boardY are computed, because the centring below
		// depends on it.
		if (height < 100) {	// small-screen devices
		    board.rows= 6;
		    
		}
		// For example, with 8 columns on a 176-pixel wide screen, boardX = (176 - 104) / 2 = 36.
		boardX = (width  - cellSize * board.columns) / 2;
        // Two font lines are held back from the vertical centring to make room for the HUD below
        // the board.
        boardY = (height - cellHeight * board.rows - fontHeight * 2) / 2;
		cursorCol = 3;
		cursorRow = 3;
		hidden = true;
		try {
			titleImage = Image.createImage("/ic_logo.png");
			boardImage = Image.createImage("/interscape.png");
		} catch (Exception e) {
		    System.out.println(e);
	    }
	}

	/** Background game-loop.
     *
     * Repaints the canvas and sleeps for the rest of the frame interval:
     * 100 ms per frame during gameplay, 30 ms otherwise.
     */
	public void run() {
		
		Thread t = Thread.currentThread();
		int interval = 100;

		// The interval is fixed when the thread starts; a later change of state does not change it
		// for this loop.
		if (state == 3) {  // gameplay
			interval = 100;
		} else {
			interval = 30;
		}
		try {
			// The loop ends once gameThread no longer refers to this thread. That happens when the
			// title or result screen sets it to null, or when show() or restart() replaces it.
			while (t == gameThread) {
			
				long start = System.currentTimeMillis();
				repaint(0, 0, getWidth(), getHeight());
				serviceRepaints();
				long elapsed = System.currentTimeMillis() - start;

				if (elapsed < interval) {
				
					synchronized (this) {
						// Waiting on this monitor sleeps for the rest of the frame. If painting
						// used the whole interval there is no wait at all.
						wait(interval - elapsed);
					}
				}
			}
		} catch (InterruptedException e) {}
		
	}

	/** Main rendering dispatcher. Called by the Canvas paint mechanism
	 *  (or called manually via {@link #repaint()}).
	 *
	 */
	protected void paint(Graphics g) {
		
		// fontHeight comes from this font, and the HUD text is centred by its character width.
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

		// Route to the correct screen renderer
		switch (state) {
		case 1:
			drawIntro(g);
			break;
		case 2:
			drawTitle(g); 
			break;
		case 3:
			drawGame(g);
			break;
		case 4:
			drawResult(g);
		}
	}

	/** Handles all key-press input.
	 *
	 * Key codes from {@link Canvas#getGameAction(int)} are translated
	 * to canonical Canvas action constants (UP, LEFT, FIRE, etc.) before
	 * being dispatched to state-specific handlers.
	 */
	public void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);		
		
		switch (state) {
		
		case 2:// TITLE
		
			switch (action) {
			case LEFT: // decrease difficulty
				// Difficulty only adjustable on the level selection screen, step 6
				    
						if (step == 6 )
							if (difficulty > 1)
								   difficulty--;
					
						break;
			case RIGHT: // increase difficulty
						if (step == 6 )
							if (difficulty < 10)
								difficulty++;
					
						break;
					
			}
		
			break;
			
		case 3: // GAMEPLAY
		
			switch (action) {
			case UP: // move cursor up
					    if (cursorRow > 0)
							cursorRow--;
						break;
			case DOWN: // move cursor down
						if (cursorRow < board.rows - 1)
							cursorRow++;
						break;
						

			case RIGHT: // move cursor right
						// The cursor covers cells cursorCol and cursorCol + 1, so its left column
						// goes no further than columns - 2.
						if (cursorCol < board.columns - 2)
							cursorCol++;
						break;
			case LEFT: // move cursor left
						if (cursorCol > 0)
							cursorCol--;
						break;
			case FIRE: // swap the two cells under the cursor
						swapAtCursor();
						break;
			}
			break;
			
		case 4: // RESULTS
			if (step == 3) // Any key on the result text moves on
		    	 	step++;
		 
	  }
	}

	/** Handles key-release events — currently a no-op pass-through. */
	public void keyReleased(int keyCode) {
		int action = getGameAction(keyCode);
		
		switch (action) {
		default:

		}
	}

	/** Handles touch / pointer-press events.
	 *
	 * If the pointer lands on the same cell already under the cursor
	 * it is treated as a swap gesture. Touching a different cell simply
	 * moves the selection cursor there.
	 */
	protected void pointerPressed(int x, int y) {
		pointerHeld  = true;
		pointerX = x;
		pointerY  = y;
		// Outside gameplay a touch only records pointerX, pointerY and pointerHeld.
		switch (state) {
		case 3: // GAMEPLAY
			 // Only respond within the board's screen bounds
					if (pointerX < boardX || pointerX >= board.columns * cellSize + boardX || 
							pointerY < boardY || pointerY >= board.rows * cellHeight + boardY)  
					       break;						
					
					// Check if the touch is on the already-selected cell (second tap = swap)
					if (this.cursorCol == (pointerX - boardX) / cellSize && 
							this.cursorRow == (pointerY - boardY) / cellHeight) {
						// A tap on the cursor's left cell swaps. A tap on its right cell only
						// moves the cursor there.
						swapAtCursor();
				   
					} else {
						// First tap — just move the cursor to the touched cell
						this.cursorCol = (pointerX - boardX) / cellSize;
						this.cursorRow = (pointerY - boardY) / cellHeight;
						
						// Prevent cursor from going to the last column (right edge)
						if (this.cursorCol == board.columns - 1)
					
						 this.cursorCol--;
						
					}
				break; 
			    
	    }         
	}

	
	/**
     * Renders the intro animation sequence in five sub-steps:
     *  1. Fill the screen with white
     *  2. Reveal the second logo image from the left
     *  3. Stamp the title logo above it
     *  4. Wait for a short delay
     *  5. Spread a black wipe out from the centre
     *
     * After step 5 completes, advances to the title state.
     */
	private void drawIntro(Graphics graphics) {
		
		// Steps 2 to 5 draw over whatever earlier frames left on screen; the intro clears the
		// screen only in step 1.
		switch (step) {

		case 1: // fill background white
		    graphics.setColor(0xffffff);
			graphics.fillRect(0, 0,width, height);
				
	     		    
		   step++;			
		   break;		
	    case 2: // reveal the image horizontally
			    // The origin is moved so the logo sits centred below the space kept for
			    // titleImage, which step 3 fills.
			    graphics.translate(( width - boardImage.getWidth()) / 2,
				(height - boardImage.getHeight() - titleImage.getHeight()) / 2 
				+ titleImage.getHeight());
		    	graphics.setClip(0, 0, revealWidth, boardImage.getHeight()); // set clip to expand from the left side of the image
			    graphics.drawImage(boardImage, 0, 0, Graphics.TOP |Graphics.LEFT);  // draw the image 
		    	/* widen the clip until the whole image is visible */
				if (revealWidth < boardImage.getWidth() ){
		     		// revealWidth starts at 0 and grows by 7 per frame, so it can pass the image width
		     		// by up to 6 pixels before the step ends.
		     		revealWidth += 7;
			    break;	
		        }
		    step++;
		    // ticks is reset here and again in step 3, so the delay in step 4 is counted from the
		    // moment the logo is complete.
		    ticker.ticks = 0;
		break;    
		
	    case 3: // paint the title image above the other image 
			
			graphics.drawImage(titleImage, 
					(width - titleImage.getWidth()) / 2
			,(height - boardImage.getHeight() - titleImage.getHeight()) / 2
				, Graphics.TOP |Graphics.LEFT);
			step++;
			ticker.ticks = 0;
			break;
	    // waiting for some small delay				
		case 4: 
			if (ticker.ticks >= 2) {
				ticker.ticks = 0;
				step++;
				dropOffset= 0;
			}
            break;
			
		case 5: // black wipe spreading out from the centre
		     	
				graphics.setColor(0x000000);
			    graphics.fillRect(0, height / 2 - dropOffset, width, dropOffset);
			    graphics.fillRect(0, height / 2  , width, dropOffset);
			    // dropOffset grows by 8 per frame until it reaches half the height. On a 208-pixel
			    // screen that is 13 increments before the title starts.
			    if (dropOffset < height / 2) {
					dropOffset += 8;
			        break;	
		        }
			     
			state = 2;
		    step = 1;
		    ticker.ticks = 0;
	    }
	}

	/** Renders the title screens in these sub-steps:
     *  1. Load and draw the title image
     *  2. Scroll the instruction text up below the title
     *  3. Wait, then notify the command listener
     *  5. Build the tiled background image
     *  6. Draw the level selection screen
     *  8. Start gameplay
     *
     */
	private void drawTitle(Graphics graphics) {
	    String[] menuLines = new String[14]; // instruction text lines

		switch (step) {
		case 1: //   draw title image
	                graphics.setColor(0x000000);
				    graphics.fillRect(0, 0,width, height);
					    	
					try {
					titleImage  = Image.createImage("/title_g.png");
					} catch (Exception e) {
					 System.out.println (e);
					 }
					graphics.drawImage(titleImage,( width - titleImage.getWidth()) / 2
				   , (height - titleImage.getHeight()) /4
				    , Graphics.TOP | Graphics.LEFT);
					// The text starts just below the screen and moves up one pixel per frame.
					dropOffset = height;
					ticker.ticks = 0; 
					step++;
					break;
		case 2: /* scroll the instruction text up
		           until all of it is visible */
					
				    menuLines[0] = "Welcome to";
					menuLines[1] = "Panel Impact";
					menuLines[2] = "Move the Cursor";
					menuLines[3] = "Select to switch";
					menuLines[4] = "the blocks";
					menuLines[5] = "Three or more";
					menuLines[6] = " blocks in a row";
					menuLines[7] = "will be disappear";
					menuLines[8] = "Above Blocks will" ;
					menuLines[9] = "drop down" ;
					menuLines[10] = "In challenge mode" ;
					menuLines[11] = "blocks going up" ;
					
					menuLines[12] = "" ;
					menuLines[13] = "Enjoy your game!" ;
					// Filling the area below the title image
					graphics.setColor(0x000000);
					graphics.fillRect(0, (height - titleImage.getHeight()) / 4 + titleImage.getHeight(), width, (height 
							- ((height - titleImage.getHeight()) / 4 + titleImage.getHeight())));
				    // Drawing the visible instruction lines
					graphics.setColor(0xffffff);
					for (int i=0;i< menuLines.length;i++) {
						// Only lines inside the band from one font line above the title's bottom
						// to the screen bottom are drawn. The black strip drawn next covers the
						// top line of that band, so the text seems to slide under the title.
						if (fontHeight * i + dropOffset >= ( height - titleImage.getHeight()) / 4 + titleImage.getHeight() - fontHeight 
								&& fontHeight * i + dropOffset < height)
					    	graphics.drawString( menuLines[i], width /2 , fontHeight * i + dropOffset
						        , Graphics.TOP |Graphics.HCENTER);
					}
					graphics.setColor(0x000000);
					graphics.fillRect(0, (height - titleImage.getHeight()) / 4 + titleImage.getHeight() - fontHeight
							, width,  fontHeight);
					// stamp the title image at the top
					graphics.drawImage(titleImage,( width - titleImage.getWidth()) / 2
							   , (height - titleImage.getHeight()) /4
							    , Graphics.TOP | Graphics.LEFT);
					// Scrolling stops once the last line ends at least one font line above the
					// bottom. With 14 lines of 15 pixels, that is when dropOffset + 210 <= height
					// - 15.
					if (   dropOffset + fontHeight * menuLines.length  > height - fontHeight)
						 dropOffset--;
				
					else {
						step++;
					    ticker.ticks = 0;
					}
		     break;
			case 3: // waiting for some delay, then notify the listener
				if (ticker.ticks >= 2 && commandListener != null) {					
				// The step is not advanced here. The loop stops right after the listener is told,
				// and nothing more is drawn until a new game thread starts.
				commandListener.commandAction(List.SELECT_COMMAND, this);
				// stop the loop
						gameThread=null;
						
						
						}
			  break;
			case 5: // load the background tile and build the background image
				try {
					titleImage = Image.createImage("/bg_t.png");					
					boardImage = Image.createImage(160, 140);
					scratchGraphics = boardImage.getGraphics();
					// Only whole tiles are drawn. If the tile width does not divide 160, a strip
					// at the right keeps the new image's initial white; the same applies to 140 at
					// the bottom.
					for (int i=0;i< 160/titleImage.getWidth();i++)
						for (int j=0;j< 140/titleImage.getHeight();j++)
							 scratchGraphics.drawImage(titleImage, i * titleImage.getWidth(), j * titleImage.getHeight(),  Graphics.TOP
		                           |Graphics.LEFT);
					// titleImage is dropped here, so any later step that draws it must load it
					// first.
					titleImage = null;
					scratchGraphics = null;
					} catch (Exception e) {
					 System.out.println (e);
					 }
					    graphics.setColor(0x000000);
					    graphics.fillRect(0, 0, width, height);
				    	step++;
				        ticker.ticks = 0;
				        break;
				case 6: // drawing the level selection screen
					// Step 8 then starts gameplay on the next frame.
					if (mode == 3 ) { // skip to gameplay when mode 3 is chosen
						step = 8;
						break;	
					}
				    menuLines[0] = "Stage Clear";
					menuLines[1] = "Challenge";
					
					graphics.drawImage(boardImage,( width - boardImage.getWidth()) / 2
				   , (height - boardImage.getHeight()) /2
				    , Graphics.TOP | Graphics.LEFT);
				    // h centres a block of five font lines. The menuLines[mode - 1] lookup below
				    // needs mode to be 1 or 2 at this point.
				    int h = (height - fontHeight *  5) / 2;
				    graphics.setColor(0xff0000);
				    // drawing the selected mode name in red at the top centre
				    graphics.drawString( menuLines[mode - 1], width /2 ,  h - fontHeight / 2 

					        ,Graphics.TOP |Graphics.HCENTER);
					        // drawing the "Select level" caption in azure at the centre
				    graphics.setColor(0x007fff);
				    graphics.drawString( "Select level"  , width /2 ,  h + fontHeight  

					        ,Graphics.TOP |Graphics.HCENTER);
				    // drawing the first difficulty item (easy) in blue on the left of the difficulty slider
				    graphics.setColor(0x0000ff);
				    graphics.drawString( "Easy"   , boardX  ,  h + fontHeight * 2 

					        ,Graphics.TOP |Graphics.LEFT);
					    // drawing the last difficulty item (hard) in blue on the right of the difficulty slider 
				    graphics.drawString( "Hard"   , boardX + cellSize * board.columns ,  h + fontHeight * 2 

					        ,Graphics.TOP |Graphics.RIGHT);
				    // drawing the selected difficulty level number at the center
					graphics.setColor(0x000000);
				    graphics.drawString("" +  difficulty , width /2 ,  h + fontHeight * 2 ,Graphics.TOP |
							Graphics.HCENTER);
				    // drawing the difficulty slider
					for (int i=0; i< 3;i++) {
						  // The slider is three rectangles, each one pixel further in and lighter.
						  // Its width is difficulty tenths of the board width, so it spans the
						  // full board at difficulty 10.
						  graphics.setColor((127 + i * 64), (127 + i * 64), (127 + i * 64));
					      graphics.drawRect(boardX + i, h + fontHeight * 3 + i, difficulty * cellSize * board.columns /10 -i *
                                  2 - 1, 6  - i * 2 - 1);
					}
					if (mode ==1) {
					graphics.setColor(0x000000);
				    // This gives the same start time as the gameplay timer: 180 s at difficulty 1,
				    // 15 s less per level, 45 s at difficulty 10.
				    int t =( 60*3 - (difficulty-1)*15);
				    graphics.drawString(t + " Seconds to go!" ,  width / 2, h +  fontHeight
							* 4 ,Graphics.TOP |
							Graphics.HCENTER);
			        break;
			
				}
					    break;
					case 8: 
					  // start gameplay
			             state = 3;
					     step =  1;
					     ticker.ticks = 0;	
			}
	}

	/** Renders gameplay in three sub-steps:
     *  1. Load and slice the tile sprites, build the background, draw the board frame
     *  2. Show the countdown in the middle of the board
     *  3. Draw the tiles, update the board, draw the cursor and the HUD
     *
     */
	private void drawGame(Graphics graphics) {
		int digit    = 0; // countdown digit in step 2; stays 0 in step 3
		switch (step) {
		case 1: // drawing background image and grid
		    try {
			titleImage = Image.createImage("/blocks_1.png");  
			// revealWidth and dropOffset are reused as tile width and height. The sheet is five tiles
			// across and two rows down, so only rows 0 and 1 of blockImages are filled.
			revealWidth =   titleImage.getWidth() / 5  ;  // tile pixel width
			dropOffset = titleImage.getHeight() /2  ; // tile pixel height
			// slice the sprite sheet into 5 x 2 individual block tiles
			for (int j= 0; j < 2; j++)
			for (int i=0;  i < 5; i++) {
				 // create a small image for each tile
				 blockImages[j][i] = Image.createImage(revealWidth,dropOffset);
			     scratchGraphics = blockImages[j][i].getGraphics();
				 // Drawing the whole sheet at a negative offset into a tile-sized image copies
				 // just tile (i, j).
				 scratchGraphics.drawImage(titleImage, -revealWidth  * i, -dropOffset  * j, Graphics.TOP |Graphics.LEFT);								 
			}
				titleImage = Image.createImage("/bg_t.png"); // background pattern tile
				// create an off-screen image large enough for the full repeated background
				boardImage = Image.createImage(width, height);
					    	// Unlike the title background, the <= bounds below also cover partial
					    	// tiles at the right and bottom edges.
					    	scratchGraphics = boardImage.getGraphics();
					// tile the background image across the entire screen area
					    	for (int i=0;i<= width/titleImage.getWidth();i++)
							for (int j=0;j<=height/titleImage.getHeight();j++)
							scratchGraphics.drawImage(titleImage, i * titleImage.getWidth(), j *titleImage.getHeight(),  Graphics.TOP
									|Graphics.LEFT);
					        scratchGraphics = null;
			} catch (Exception e) {
			 System.out.println(e);
		    }
				    graphics.drawImage(boardImage,0,0, Graphics.TOP |Graphics.LEFT);
				    // draw a three-level grey border frame around the board
					for (int i=0; i< 3;i++) {
						  // shade brightens toward the board edge
						 graphics.setColor((127 + i * 10), (127 + i * 10), (127 + i * 10));
						 // one rectangle per concentric border layer
					     graphics.drawRect(boardX - 3 + i,boardY - 3 + i,cellSize * board.columns + 6 - i * 2 ,cellHeight *
                             board.rows + 6  - i * 2 );
					}
					// fill the board area black
					graphics.setColor(0x000000);
					// The extra pixel covers the right and bottom lines of a cursor rectangle on
					// the last column and row.
					graphics.fillRect(boardX,boardY,cellSize * board.columns + 1,cellHeight * board.rows + 1);
					countdownDigits = new DigitSprites();
					step++;
					ticker.ticks = 0;
					break;
		
		case 2:
				// countdown in the middle of the board before play starts
				if (ticker.ticks < 4) {
					// Ticks 1, 2 and 3 show 3, 2 and 1. Tick 0 shows nothing, and tick 4 moves on
					// to play.
					if (ticker.ticks > 0) { 
	                      if (4 - ticker.ticks > 3)
	                            digit = 3;
	                      else  digit = 4 - ticker.ticks;
				          countdownDigits.x = boardX + cellSize * board.columns / 2;
					      countdownDigits.y = boardY + cellHeight * board.rows / 2;
					      countdownDigits.draw(graphics , digit);
					}
			break;
				}
				countdownDigits = null;
				step++;
				ticker.ticks = 0;
				break;
			
			case 3: // draw the board
	        // reset the board area back to black
	        graphics.setColor(0x000000);
	        graphics.fillRect(
	            boardX, boardY,
	            cellSize  * board.columns + 1,
	            cellHeight * board.rows   + 1);
	 
	        // draw each tile
	        if (digit >= 0 && digit <= 3)
	          
	            for (int row = 0; row < board.rows; row++) {
	                for (int col = 0; col < board.columns; col++) {
	                    // The low four bits give the tile id for both plain and flagged cells,
	                    // e.g. 18 & 15 = 2. A cleared cell (31) gives 15 and is skipped, which
	                    // leaves its square black.
	                    int tile = board.cells[col][row] & 0xf;
	                    if (tile >= 0 && tile <= 3)
	                    graphics.drawImage(blockImages[0][tile], col * cellSize + boardX + 1, row * cellHeight+ 
								boardY + 1 , Graphics.TOP |Graphics.LEFT );
	                }
	            }
	        
	    
	    // update drop animations / clear-flag logic
	    updateBoard(graphics);
	 
	    // draw cursor 
	    graphics.setColor(0xffffff);
        // The frame is drawn before drawCell repaints the two cells with the blinking sprite set.
        graphics.drawRect(cursorCol * cellSize + boardX, cursorRow * cellHeight+ boardY
        		, cellSize, cellHeight);
        graphics.drawRect((cursorCol + 1) * cellSize + boardX, cursorRow * cellHeight+ boardY
        		, cellSize, cellHeight);
        // redraw the two cells under the cursor with the blinking sprite set
		drawCell(graphics ,cursorCol, cursorRow);
		drawCell(graphics ,(cursorCol + 1), cursorRow);
		
	        if (mode == 2) { // mode 2: challenge mode - board scrolls up at increasing speed with difficulty level
	    	int speed = 11 - difficulty;
	        // Scrolling starts after 30 ticks and then happens on ticks divisible by speed: every
	        // 10th tick at difficulty 1, every tick at difficulty 10. handled stops the many
	        // frames painted during one tick from scrolling more than once while it stays set.
	        if (!ticker.handled && ticker.ticks  >= 60 / 2 && ( ticker.ticks  % speed ) == 0) {
	    	board.scrollUp(); 
			 ticker.handled = true;  // "processed" this tick
			 // The cursor moves up with the board so it stays on the same tiles; at row 0 it stays
			 // where it is.
			 if (cursorRow > 0)
				 cursorRow--;
	        } }
		 
		tick++ ;
			
		// The switch to the result screen takes effect after this frame, so the HUD is still drawn
		// once more. tick is reset so the result ripple starts at cell (0, 0).
		if (won  || lost ) {
			step = 1;
			state = 4;
			tick = 0;	
		}	  
	
	    // clip to the HUD area below the board
	    int t = boardY + cellHeight * board.rows + 6;
	    graphics.setClip(0, t , width, height - t);
		graphics.drawImage(boardImage,0,0,
	            Graphics.TOP | Graphics.LEFT);  // draw hud background image 
	    // 60 * (difficulty - 1) / 4 divides exactly, giving 15 s per level: difficulty 1 starts at
	    // 180, difficulty 10 at 45. This must match the formula in updateBoard and the "Seconds to
	    // go" text on the level screen.
	    int sec = (60 * 3 - (60 * (difficulty - 1) / 4)) - ticker.ticks ;
	   
	    String text1 = "", text2 = "";
	    // HUD texts depend on the chosen game mode
	    switch ( mode) {  
	      
	      case 1: // time bar below the texts
	        
	    	  graphics.setColor(0, 0, 255);
	        text1 =  "Score:" + board.score ;
	        text2 = "Time:" + sec ;
	        // Each bar segment is one tenth of the start time. At difficulty 1 that is 18 s, so
	        // 180 s shows 10 segments and 17 s shows none. The divisor is at least 4 for
	        // difficulty 1 to 10, so it is never zero.
	        int  bar = sec / ((3 * 60 - (60 * (difficulty - 1) / 4)) / 10) ;
	        if (bar > 10) bar = 10;
	        // bar rendered as nested rectangles
	        for (int i =0;i< 3;i++) {
	        	 graphics.setColor((127 + i * 64), (127 + i * 64), (127 + i * 64));
	    	graphics.drawRect( boardX + i ,t + fontHeight + i ,  (bar * (cellSize * board.columns) / 10) -
                i * 2 - 1   , 6  - i * 2 - 1);                         
        }
	            
	          break;
	        case 2:
	        	 text2 =  "Time:" + sec ;
	        	 text1 = "Score:" + board.score ;
	            break;
	        case 3:
	           
	            text2 =  "Time:" + sec ;
	            text1 = "Step " + moveCount;
	          break;                                   
	    }
	    // draw the time text first, the score or step text to its right
	    graphics.setColor(0, 0, 255);
	    int charWidth = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth('A');
        // Centring multiplies the width of 'A' by the character count, so it is only approximate.
        int currentX =  (width - (text1.length() + text2.length()) * charWidth) / 2 ;
	    graphics.drawString(text2 ,currentX, t,   Graphics.TOP | Graphics.LEFT);
        currentX += text2.length() * charWidth + 2; 
        graphics.drawString(text1 ,currentX, t,  Graphics.TOP | Graphics.LEFT);
	            
	}
	}
	
	/** Renders the result / victory or defeat screen in four sub-steps:
     *  1. ripple
     *  2. Wait briefly
     *  3. Show record and score, fade in the "Press A Key" text
     *  4. After a key press, update the record and notify the command listener
     */
	private void drawResult(Graphics graphics) {
		int col, row;

		// top of the result text
		int t;

		switch (step) {
		case 1: // ripple animation — fill the board cell by cell
	             // The low three bits of tick give the column 0-7 and the next three the row 0-7,
	             // one cell per frame; tick 19 gives column 3, row 2.
	             col = tick & 0x7;                // current column in ripple scan
	             row = (tick & 0x38) >> 3;          // current row (each row = next block index)
	             // On a win the four tile sprites cycle by row; on a loss every cell uses the
	             // fifth sprite.
	             if (won)
	             
				graphics.drawImage(blockImages[0][row & 0x3], col * cellSize + boardX + 1,
                row * cellHeight+ boardY + 1, Graphics.TOP |Graphics.LEFT);
				else
				graphics.drawImage(blockImages[0][4], col * cellSize + boardX + 1,
		                row * cellHeight+ boardY + 1, Graphics.TOP |Graphics.LEFT);
				// Since col comes from three bits, the last cell is reached only when columns is
				// at most 8.
				if (col == board.columns - 1 && row == board.rows - 1) {
				try { // check the win flag to choose the correct result image
					if (won) 	 
					titleImage = Image.createImage("/win.png");
				    else 
				    titleImage = Image.createImage("/lose.png");
				    	
					} catch (Exception e) {
					   System.out.println(e);
				     }
				     // draw the result image centred on the board
					    graphics.drawImage(titleImage,
					    (this.board.columns * cellSize - titleImage.getWidth()) / 2 + boardX, (board.rows * cellHeight - titleImage.getHeight()) / 2 + boardY
				  ,Graphics.TOP|Graphics.LEFT);
					    ticker.ticks = 0;
					         step++;
				}
				tick++;
		     break;
                
			case 2:
							// waiting for longer delay
				if (ticker.ticks >= 2) { 					
				 step++;
				 shade = 0;      // the prompt fades in again on every result screen
				 ticker.ticks = 0;
			}
			   break;
		     
			case 3: 
		
	                  t = boardY + (board.rows * cellHeight - fontHeight * 4) / 2;
	              // clear the board and draw the result text
	                graphics.setColor(0, 0, 0);
	                graphics.fillRect(boardX, boardY, cellSize * board.columns + 1, cellHeight * board.rows + 1);
	                if (mode ==1  ||  mode ==2   ) { 
	                String txt =  "The Record : " + hiScore;
	                String txt2 =  "Your Score : " + board.score ;
	            graphics.setColor(255, 255, 0);
	            graphics.drawString(txt,boardX + txt.length(), t  , Graphics.TOP | Graphics.LEFT);
	            graphics.drawString(txt2,boardX + txt2.length()  , t + fontHeight  , Graphics.TOP | Graphics.LEFT);
	            	
	                }
	                graphics.setColor(shade, shade, shade);
	            graphics.drawString("Press A Key" ,  width / 2, t + fontHeight * 3 ,Graphics.TOP |
						Graphics.HCENTER);
	            // The prompt fades from black toward white by 8 per frame and stops at 248 after
	            // 31 frames.
	            if (shade < 248)
				     shade +=8;
			  break;
			case 4: 
			
				// after a short wait, update the record if this score beats it
				if (ticker.ticks >= 1 ) { 	
				    // The record only ever grows, and it is updated before the listener is told.
				    if (hiScore < board.score)
				    	 hiScore = board.score; 	 					
					if (commandListener != null) {
					commandListener.commandAction(List.SELECT_COMMAND, this);
					gameThread=null;
					}
					
						}
						break;
			
		}
		

	}
	
	/** Registers the listener that is notified with SELECT_COMMAND
     * when the title or result sequence ends.
     *
     */
	public void setCommandListener (CommandListener listener) {
     super.setCommandListener(listener); 
     commandListener = listener;
	}
	

	/** Creates and returns a fresh {@link List} choice menu containing
     * "Try Again" (or "Next Level" after a won puzzle), "Back to Menu", and "Quit" items.
     *
     */
	public Screen buildChoiceMenu() {
		// Items are appended in a fixed order, giving indices 0, 1 and 2.
		choiceList = new List("Your choice", Choice.IMPLICIT);	
				
		if (mode == 3 &&  won )
			     choiceList.append("Next Level", null);
		else 
			 choiceList.append("Try Again", null);
			choiceList.append("Back to Menu", null);
			    choiceList.append("Quit", null);
			
		return choiceList;
	}
	

	private boolean loadLevel(int levelNum) {
		 InputStream is = null;
		 try {
		 is = this.getClass().getResourceAsStream("/data/screen" + levelNum + ".h");
		 if (is !=null ) {
		   board.loadStage(is, levelNum);
		   is.close();
		   return true;
		 } else {
		   System.out.println("Could not find the game board for level " + levelNum);
		   return false;
		 }
		 } catch (IOException e) {
		 return false;
		 }
	    }
	
	/** Currently does nothing.
	 *
	 */
	void  onPause () {
	}
	
	/** Returns true while the canvas has not been shown yet.
      */
	boolean  isHidden () {
		return hidden;
	}
	
	/** Marks the canvas as hidden and requests a repaint.
     *
     */
	void  requestRepaint () {
		if(hidden == false)
		  hidden = true;
		
		this.repaint(); 
	}
	
	/** Shows the canvas (first call) or resets the board and shows it
     * (later calls); in both cases the game loop is started.
     *
     */
	void  show () {
		
		// The first call only shows the canvas; the board is reset only on later calls.
		// requestRepaint sets hidden back to true, which sends the next call down the first
		// path again.
		if(hidden == true ){
	
		    hidden = false;
		    display.setCurrent(this);    
		}else {
			won      = false;
			lost     = false;
			level = 1;
			if (mode == 3 )  {
				if (!loadLevel(level)) {
				   level = 1;
				   loadLevel(level);
				}
			  }else {
					board.reset();
			}
				display.setCurrent(this);
			this.repaint();	
		}
	
		// Replacing gameThread makes any older loop exit at its next check, because run() keeps
		// looping only while it is the current gameThread.
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**  Resets the canvas for a new game session and restarts the game loop.
      *
     */
	void restart() {
		tick   = 0;
		firstFrame = true;
		cursorCol  = 3;
		cursorRow  = 3;
		won        = false;
		lost       = false;
		board.stuck = false;
		titleImage     = null;  // free logo image
		// Both images are null after this, so the next screen drawn has to load them first, as
		// drawGame step 1 does.
		boardImage  = null;  // free board background image
		if (mode == 3 )  {
			loadLevel(1);
		if (loadLevel(level)  ) {
		}else {
			level = 1;
			loadLevel(level);
		}
	  
		}else {
		board.reset();
		}
		
		display.setCurrent(this);
		this.repaint();	
		gameThread = new Thread(this);
		gameThread.start();
	}

	/** Swaps the two cells under the cursor. In puzzle mode every swap costs one move, so
	 * with none left there is no swap.
	 */
	private void swapAtCursor() {
		if (mode == 3 && moveCount == 0)
			return;
		board.swapCells(cursorCol, cursorRow);
		if (mode == 3)
			moveCount--;
	}

	/** Draws a single game cell at grid position (col, row).
     * Called during the board render pass and after each match/drop event.
     */
	private void drawCell(Graphics graphics, int col, int row) {
		// Alternate between two image sets every 2 frames for animated highlight effect
		int  spriteSet = (tick >> 1) & 1;
		int  tileValue = board.cells[col][row] & 0xf;
		
		// Only tile ids 0 to 3 are drawn; for other values the cell is left as it is.
		if (tileValue >= 0 && tileValue <= 3)				
			graphics.drawImage(blockImages[spriteSet][tileValue ], col * cellSize + boardX + 1,
                row * cellHeight+ boardY + 1, Graphics.TOP |Graphics.LEFT);
	}
	
	/** Updates all board state for one tick:
     * 1. Collapses columns
     * 2. Marks new pattern matches
     * 3. Draws pending match flashes
     * 4. Clears match flags once the flash time is over
     * 5. Checks for no-moves stuck state
     * 6. Checks win / lose conditions
     */ 
	private void updateBoard( Graphics graphics) {
		board.collapseColumns();

		// New matches are looked for only when no earlier match is still being shown, so a fresh
		// match never stretches a running flash.
		if ( !board.changed)
			 board.markMatches();

		if (board.changed)
			 drawMatches(graphics);

		// Flags are cleared only after drawMatches has run its full count and set settled.
		// Clearing also drops changed, which lets markMatches run on the next update.
		if (board.settled)
			 clearFlags(graphics);

		board.checkNoMoves();

		// compute remaining seconds from the same formula used in drawGame
		int sec = (60 * 3 - (60 * (difficulty - 1) / 4)) - ticker.ticks ;

		if (board.stuck  && sec >= 0) // board finished before the time ran out = win
		{
			won  = true;
			lost = false;
		} else if (sec < 0) { // timer expired before a win condition was met = lose
			won  = false;
			lost = true;
		}
		}
	
	/** Renders all tiles flagged as matched.
     *
     * After {@link #dropTimer} exceeds 12 frames the settled flag is set
     * so the flags get cleared on the next update.
     */ 
	private void drawMatches(Graphics graphics) {
		
		for (int y=0;y< board.rows;y++) {
			for (int x=0;x< board.columns;x++) {
				// render tiles in matched-state (values 16–30 are "flagged" variants)
				if (board.cells[x][y] >= 16 && board.cells[x][y] < 31)
						 drawCell(graphics,x,y);
			}
		}
	     // 60 * 20 / 100 is 12, so dropTimer counts 0 through 12 over 13 frames of flashing. On
	     // the 14th call settled is set and the counter is reset for the next match.
	     if (dropTimer <= 60 * 20 /100) { //after some ticks 
			 dropTimer++; 
	     }else { // mark the board as ready to advance
		      board.settled = true;
			  dropTimer = 0;                // reset for next event
		      }	      
	  }

	/** Scans the entire board and sets all "flagged" cells to 31.
     *
     * Then resets settled = false and changed = false.
     *
     */
	private void clearFlags(Graphics graphics) {

		for (int y=0;y< board.rows;y++) {
			for (int x=0;x< board.columns;x++) {
				// Every cell of 16 or more becomes 31, including cells that are already 31.
				if (board.cells[x][y] >= 16) {
					board.cells[x][y] = 31;
					
				}
				
			}
		}
		board.settled = false;
		board.changed  = false;
		}
	
}
