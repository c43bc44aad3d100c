package ru.valvaza.capsutils;

public class Sleep {
    /**
     * Пауза текущего потока на всё время ms, даже если поток прерван: прерывание не пробрасывается,
     * флаг прерывания восстанавливается после паузы. Так цикл ожидания прерванного потока не крутится
     * впустую.
     */
    static public void set(long ms){
        long end = System.nanoTime() + ms * 1_000_000L;
        boolean interrupted = false;
        long left;
        while ((left = end - System.nanoTime()) > 0) {
            try {
                Thread.sleep(left / 1_000_000L, (int) (left % 1_000_000L));
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
    }

    /**
     * Пауза с записью в журнал каждую секунду, сколько осталось ждать.
     */
    static public void loggingWait(long ms){
        long end = System.currentTimeMillis() + ms;
        long left;
        while ((left = end - System.currentTimeMillis()) > 0 && !Thread.currentThread().isInterrupted()){
            CAPSLog.i(Sleep.class, "Wait:" + left + " ms");
            set(Math.min(left, 1000));
        }
    }
}
