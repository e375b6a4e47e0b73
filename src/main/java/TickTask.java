import java.util.TimerTask;

class TickTask extends TimerTask {

   int ticks;
   boolean flag;

   public TickTask() {
      flag = false;
      ticks = 0;
   }

   /**
    * Called once per timer period. flag is cleared one tick after it is set.
    */
   public void run() {
      ++ticks;
      if (flag) {
         flag = false;
      }
   }
}
