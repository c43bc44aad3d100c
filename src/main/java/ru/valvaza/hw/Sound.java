package ru.valvaza.hw;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.util.ArrayList;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.thread_manager.ThreadGroupEx;
import ru.valvaza.hal.R;

/**
 * Plays short sounds through one SoundPool. Each sound is loaded on first use and kept by name in
 * loaded. Playback runs on threadGroup threads, so callers never wait for loading or for the
 * delay.
 */
public class Sound {

    // Трд
    private final   ThreadGroupEx   threadGroup;
    private final   SoundPool       soundPool;
    private final   Context context;
    private final   ArrayList<LoadSound> loaded;

    /**
     * Звуки, загруженные в память
     */
    private static class    LoadSound {

        LoadSound(String fName) {
            this.fName = fName;
            id         = -1;
            loaded     = false;
        }

        /**
         * Имя файла
         */
        private final   String  fName;
        /**
         * ИД - выдаваемый
         */
        private volatile int     id;
        private volatile boolean loaded;

        /**
         * Успешная загрузка
         *
         * @param status = 0 - да
         */
        void setLoaded(int status) {
            loaded = (status == 0);
        }

        /**
         * @return true - да
         */
        boolean isLoaded() {
            return loaded;
        }
    }

    public Sound(Context context) {

        this.context    = context;
        threadGroup     = new ThreadGroupEx("CAPSSoundPool");
        loaded          = new ArrayList<>();

        AudioAttributes audioAttrib = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        // At most 10 streams play at once. Past that limit, SoundPool stops a lower-priority
        // stream.
        soundPool   = new SoundPool.Builder()
                .setAudioAttributes(audioAttrib)
                .setMaxStreams(10)
                .build();

        // status 0 means the sample loaded. A failed sample is removed from loaded, so a later
        // play of the same name loads it again.
        soundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> {

            // Ищем в загруженных звуках..,
            LoadSound ls = findLoadSound(sampleId);

            if (ls == null) {
                CAPSLog.e(
                        Sound.class,
                        "Fatal error. Not found current sampleId:" + sampleId
                );
                return;
            }
            String msg             = "File:[" + ls.fName + "], ";
            msg             +=  "sampleId:[" + sampleId + "], ";
            msg             += "isLoad:[" + (status == 0) + ']'
            ;
            CAPSLog.i(
                    Sound.class,
                    msg
            );

            ls.setLoaded(status);
            if (!ls.isLoaded())
                synchronized (loaded) {
                    loaded.remove(ls);
                }
        });
    }

    /**
     * Загрузить звук из ФАЙЛА
     *
     * @param fName путь к файлу
     */
    private synchronized LoadSound loadFile(String fName) throws InterruptedException {

        // Добавим в список, если его там ещё нет. id is stored before the load listener can
        // look the entry up
        LoadSound ls;
        synchronized (loaded) {
            ls = findLoadSound(fName);
            if (ls == null) {
                ls = new LoadSound(fName);
                loaded.add(ls);
                ls.id = soundPool.load(fName, 1);
            }
        }

        // Ждем загрузки
        return (waitLoad(ls) ? ls : null);
    }

    /**
     * Загрузить звук из РЕСУРСА
     *
     * @param fName Имя
     * @param id    Ресурс
     */
    private LoadSound loadFile(String fName, int id)  throws InterruptedException {

        // Добавим в список, если его там ещё нет. id is stored before the load listener can
        // look the entry up
        LoadSound ls;
        synchronized (loaded) {
            ls = findLoadSound(fName);
            if (ls == null) {
                ls = new LoadSound(fName);
                loaded.add(ls);
                ls.id = soundPool.load(context, id, 1);
            }
        }

        // Ждем загрузки
        return (waitLoad(ls) ? ls : null);
    }

    /**
     * Ждем загрузки
     *
     * @param ls Звук - загружается!
     * @return true : загрузился
     */
    private boolean waitLoad(LoadSound ls) throws InterruptedException {
        // Polls every 50 ms for up to 3000 ms. false means the load did not finish in time, and
        // the caller then plays nothing.
        long    tsMax;
        tsMax   = 3000;

        long    where;
        where   = System.currentTimeMillis();

        while (System.currentTimeMillis() - where < tsMax) {

            if (ls.isLoaded())
                return true;

            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Звуковой сигнал (параметры не используются)
     */
    public  void    Beep(byte kind, int delay) {
        // kind and delay are ignored. The beep resource is loaded once under the name Beep and
        // reused.
        threadGroup.startNewThread(
                play("Beep", R.raw.beep, 0),
                "Beep"
        );
    }

    /**
     * Звук нажатия клавиши
     */
    public  void    keyBoardBeep() {
        threadGroup.startNewThread(
                play("KbBeep", R.raw.kb_beep, 0),
                "KeyBoardBeep"
        );
    }

    /**
     * Проиграть звук ФАЙЛ
     *
     * @param sound   Файл звука
     * @param msecond задержка
     */
    public void     PlaySound(String sound, int msecond) {
        // The file path serves as both the load key and the thread name.
        threadGroup.startNewThread(
                play(sound, msecond),
                sound
        );
    }

    /**
     * Превратить имя в LoadSound
     *
     * @param fName Имя файла
     * @return Звук
     */
    private LoadSound findLoadSound(String fName) {
        synchronized (loaded) {
            for (LoadSound ls : loaded)
                if (fName.equals(ls.fName))
                    return ls;
        }

        return null;
    }

    /**
     * Превратить ид в LoadSound
     *
     * @param sampleId Ид
     * @return Звук или  ничего
     */
    private LoadSound findLoadSound(int sampleId) {
        synchronized (loaded) {
            for (LoadSound ls : loaded)
                if (ls.id == sampleId)
                    return ls;
        }

        return null;
    }

    /**
     * Запуск звука ИЗ ФАЙЛА!
     *
     * @param sound   Имя
     * @param msecond Задержка
     * @return Трд
     */
    private Runnable play(String sound, int msecond) {
        return () -> {
            try {
                long where = System.currentTimeMillis();

                // Проверим, что загружен
                LoadSound ls = findLoadSound(sound);
                if (ls == null || !ls.isLoaded()) {
                    ls = loadFile(sound);
                    if (ls == null)
                        return;
                }

                where = System.currentTimeMillis() - where;
                // The delay counts from the start of the task, load time included. With msecond
                // 200, a 150 ms load leaves 50 ms of sleep, and a 250 ms load plays at once.
                if (msecond > where)
                    Thread.sleep(msecond - where);

                // Plays at full volume on both channels, priority 1, no loop, normal rate.
                soundPool.play(ls.id, 1.0f, 1.0f, 1, 0, 1.0f);
            } catch (Exception ex) {

                CAPSLog.e(
                        Sound.class,
                        "Exception:" + ex.getMessage()
                );
            }
        };
    }

    /**
     * Запуск звука ИЗ РЕСУРСА!
     *
     * @param sound   Имя (ключ)
     * @param id      Ресурс
     * @param msecond Задержка
     * @return Трд
     */
    private Runnable play(String sound, int id, int msecond) {
        return () -> {
            try {
                long where = System.currentTimeMillis();

                // Проверим, что загружен
                LoadSound ls = findLoadSound(sound);
                if (ls == null || !ls.isLoaded()){
                    ls = loadFile(sound, id);
                    if (ls == null)
                        return;
                }

                where = System.currentTimeMillis() - where;
                if (msecond > where)
                    Thread.sleep(msecond - where);

                soundPool.play(ls.id, 1.0f, 1.0f, 1, 0, 1.0f);
            } catch (Exception ex) {
                CAPSLog.e(
                        Sound.class,
                        "Exception:" + ex.getMessage()
                );
            }
        };
    }

    /**
     * Очистить данные и трд
     */
    public  void    clear() {
        try {
            // After release the pool can no longer play. The interrupt then ends any pending delay
            // or load wait with a logged InterruptedException.
            soundPool.release();
            threadGroup.interrupt();
        } catch (Exception ex) {
            CAPSLog.e(
                    Sound.class,
                    "Exception:" + ex.getMessage()
            );
        }
    }
}
