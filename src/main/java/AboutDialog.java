import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public class AboutDialog {

   private static String copyrightText =
      "Copyright 2003 Example Games All Rights Reserved.\n"
      + " Contact email: info@games.example\n";

   private AboutDialog() { }

   public static void showAbout (Display display) {

      final Alert alert = new Alert ("Example Games");

      // The alert stays up until the user dismisses it.
      alert.setTimeout (Alert.FOREVER);
      // The logo is only shown on colour displays. If the image fails to load, the alert shows
      // text only.
      if (display.numColors() > 2) {
         try {
            alert.setImage (Image.createImage ("/ic_logo.png"));
         }
         catch (IOException ioe) { }
      }
      alert.setString (copyrightText);
      display.setCurrent (alert);
   }
}
