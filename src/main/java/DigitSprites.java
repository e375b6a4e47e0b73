/*
 * Cuts a strip image of the ten digits into separate images once. It then draws any single digit
 * centred on the point held in x and y, over a black box that wipes out what was drawn there
 * before.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class DigitSprites {

   int x;
   int y;
   int digitWidth;
   int digitHeight;

   Image[] digitImages;

   private static Graphics scratchGraphics = null;

   DigitSprites() {

      digitImages = new Image [10];

      try {
         Image numbers = Image.createImage ("/numbers.png");
         digitWidth = numbers.getWidth() / 10;
         digitHeight = numbers.getHeight();
         for (int i = 0; i < 10; i++) {
            digitImages [i] = Image.createImage (
               digitWidth, digitHeight);
            scratchGraphics = digitImages [i].getGraphics();
            // Drawing the strip at -digitWidth*i puts digit i at the small image's origin; with an
            // 80-pixel strip, digit 3 is drawn from x = -24.
            scratchGraphics.drawImage (numbers,
                                       -digitWidth*i, 0,
                                       Graphics.TOP | Graphics.LEFT);
         }
         scratchGraphics = null;
         numbers = null;
      }
      catch (Exception ex) {
         System.out.println (ex);
      }
   }

   /**
    * Draws digit n, which must be 0 to 9, centred on (x, y). If loading failed, the images are
    * null.
    */
   void draw (Graphics g, int n) {
      g.setColor (0x000000);
      g.fillRect (x - digitWidth / 2, y - digitHeight / 2, digitWidth, digitHeight);
      g.drawImage (digitImages [n],
                   x, y,
                   Graphics.VCENTER | Graphics.HCENTER);
   }
}
