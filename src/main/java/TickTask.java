import java.util.TimerTask;

class TickTask extends TimerTask {

   int ticks;
   boolean handled;

   public TickTask() {
      handled = false;
      ticks = 0;
   }

   /**
    * Called once per timer period. handled is cleared one tick after it is set.
    */
   public void run() {
      ++ticks;
      if (handled) {
         handled = false;
      }
   }
}
