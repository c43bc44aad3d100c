package ru.valvaza.capsutils;

public class Sleep {
    /**
     * Пауза текущего потока. Прерывание не пробрасывается: флаг прерывания восстанавливается.
     */
    static public void set(long ms){
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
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
