package ru.valvaza.hw;

import android.content.Intent;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.Sleep;
import ru.valvaza.hw.listener.IPinPadListener;

/**
 * Base for PIN pad hardware. Subclasses supply setPinBlock and the key and crypto calls. This
 * class adds listener events, key beeps and the custom keypad window, and it logs failures instead
 * of throwing them.
 */
public abstract class PinPad
{

    // Ничего не делаем
    public    void    close() { }

    // Константы вместо локальных...
    protected final int CANCEL          = 0x05;
    protected final int TIMEOUT         = 0x0E;

    // ЕДИНЫЙ конструктор
    protected PinPad() {
        sound               = null;
        sys                 = null;
        // Because iWindowPin is static, building any PinPad clears a window already registered
        // through regIWindowPin, so the window must be registered again afterwards.
        iWindowPin          = null;
        // Default entry timeout is 30000 ms, which is 30 s.
        timeoutMs           = 30000;
    }

    // Слушатель событий ввода ПИН
    protected IPinPadListener   pinPadListener;

    // Цикл ввода начался (закончился)
    protected void event(boolean show) {
        // Listener exceptions are logged and swallowed, so a failing listener cannot abort PIN
        // entry. With no listener set, nothing is sent.
        try {
            if ( pinPadListener == null )
                return;

            if (show)
                pinPadListener.show();
            else
                pinPadListener.hide();
        } catch (Exception ex ) {
            CAPSLog.e(
                    PinPad.class,
                    "Exception:" + ex.getMessage()
            );
        }
    }

    // Нажата кнопка ОТМЕНА
    protected void   click_CANCEL() {
        // Each click_ handler forwards to the listener only when one is set, and listener
        // exceptions reach only the log.
        try {
            if (pinPadListener != null)
                pinPadListener.CANCEL();
        } catch (Exception ex) {
            CAPSLog.e(
                    PinPad.class,
                    "Exception:" + ex.getMessage()
            );
        }
    }

    // Нажата кнопка ВВОД
    protected void   click_ENTER() {
        try {
            if (pinPadListener != null)
                pinPadListener.ENTER();
        } catch (Exception ex) {
            CAPSLog.e(
                    PinPad.class,
                    "Exception:" + ex.getMessage()
            );
        }
    }

    // Нажата кнопка ОЧИСТИТЬ
    protected void   click_CLEAR() {
        try {
            if (pinPadListener != null)
                pinPadListener.CLEAR();
        } catch (Exception ex) {
            CAPSLog.e(
                    PinPad.class,
                    "Exception:" + ex.getMessage()
            );
        }
    }

    // Нажата кнопка СТЕРЕТЬ
    protected void   click_DELETE() {
        try {
            if (pinPadListener != null)
                pinPadListener.DELETE();
        } catch (Exception ex) {
            CAPSLog.e(
                    PinPad.class,
                    "Exception:" + ex.getMessage()
            );
        }
    }

    // Нажата цифровая кнопка
    protected void   click_DIGIT() {
        try {
            if (pinPadListener != null)
                pinPadListener.DIGIT();
        } catch (Exception ex) {
            CAPSLog.e(
                    PinPad.class,
                    "Exception:" + ex.getMessage()
            );
        }
    }

    // Таймаут ввода, мс
    protected       int         timeoutMs;
    // Прозвучать на каждое нажатие
    private         Sound       sound;
    // Буфер для PIN
    protected       byte[]      pinData;

    /**
     * Supplies the context for CustomPinPad_GetPin. It stays null until setSys is called.
     */
    private         Sys         sys;

    // Функция GetPin: получить ПИН и передать данные в pinData
    protected abstract int setPinBlock(String pan, byte keyIndex);

    // Окно кастомной ПИН-клавиатуры
    public interface IWindowPin {
        void close();
        void blockConfirmBtn(boolean block);
    }
    /**
     * One window is shared by all PinPad instances, and each regIWindowPin call replaces it.
     */
    private static IWindowPin iWindowPin;

    public static void regIWindowPin(IWindowPin iWindow) {
        iWindowPin = iWindow;
    }

    public void setSys(Sys sys) { this.sys = sys; }

    /**
     * Задать источник звука нажатий
     * @param sound Звук
     */
    public void    setSound(Sound sound) {
        this.sound = sound;
    }

    /**
     * Звук нажатия клавиатуры
     */
    protected void kbBeep() {
        // Without setSound nothing sounds. Sound errors are only logged.
        try {
            if ( sound != null )
                sound.keyBoardBeep();
        } catch (Exception ex) {
            CAPSLog.e(
                    PinPad.class,
                    "Exception:" + ex.getMessage()
            );
        }
    }

    /**
     * Регистрировать слушатель событий ввода ПИН
     * @param pinPadListener слушатель
     */
    public void setPinPadListener(IPinPadListener pinPadListener) {
        this.pinPadListener = pinPadListener;
    }

    /**
     * Получить ПИН-блок (запросить ПИН-код)
     * @param pan    PAN
     * @param keyIndex    Индекс ключа PIN; вне диапазона 1..100 заменяется на 50
     * @param iPin    Буфер, в котором требуется вернуть результат запроса ПИН-кода.
     * @return 0 - успешное завершение операции, -1 - ошибка,
     * иначе код, возвращенный setPinBlock
     **/
    public int      GetPin(String pan, byte keyIndex, byte[] iPin) {
        // keyIndex is a signed byte and only 1..100 pass unchanged, so 0, -5 and 101 all become
        // 50. pinData goes to iPin only when setPinBlock returns 0, and its whole length is
        // copied, so iPin must hold at least pinData.length bytes.
        int ret = 0;
        try {
            // A null iPin is rejected before show is sent, so the listener gets neither show nor
            // hide.
            if (iPin == null) {
                CAPSLog.e(
                        PinPad.class,
                        "outBuff null"
                );
                return -1;
            }

            // Проверки
            if (keyIndex > 100 || keyIndex <= 0)
                keyIndex = 50;

            // Начали ввод
            event(true);

            // Ввод
            ret = setPinBlock(pan, keyIndex);

            // Закончили ввод
            event(false);

            // Если есть ПИН
            if (ret == 0)
                System.arraycopy(
                        pinData,
                        0,
                        iPin,
                        0,
                        pinData.length
                );
        } catch (Exception ex) {
            CAPSLog.e(
                    PinPad.class,
                    "Exception:" + ex.getMessage()
            );
            // A short iPin, a null pinData or a throwing setPinBlock all end here with -1. When
            // setPinBlock throws, the hide event is not sent.
            ret = -1;
        }
        return ret;
    }
    // ---------------------------------------------------------------------------------------------

    /**
     * Расчет DES
     * @return 0 - успешное завершение операции
     * Все остальное - код ошибки (ошибка выполнения)
     */
    public abstract int CalculateDES(int iDesMode, byte[] bSrckey, byte[] bSrcData, int bDataLen);

    // ---------------------------------------------------------------------------------------------

    /**
     * Получить контрольное значение ключа
     * @return 0 - успешное завершение операции
     * Все остальное - код ошибки (ошибка выполнения)
     */
    public abstract int GetKCV(byte bKeyAlog, byte bKeyIndex, byte[] bpaKCV);

    /**
     * Рассчитать данные MAC
     * @return 0 - успешное завершение операции
     * Все остальное - код ошибки (ошибка выполнения)
     */
    public abstract int CalculateMAC(byte bKeyIdx, byte[] bDataIn, byte[] psDataOut);

    /**
     * Удалить все ключи
     * @return 0 - Завершено нормально
     * Все остальное - код ошибки (ошибка выполнения)
     */
    public abstract int EraseAllKey();

    /**
     * Запись ключа
     * @return 0 - успешное завершение операции
     * Все остальное - код ошибки (ошибка выполнения)
     */
    public abstract int WriteKey(byte bKeyType, byte bKeyIndex, byte keyType, byte[] key);

    /**
     * Случайная раскладка ПИН-клавиатуры
     */
    public abstract int SetRandomPinKeyboard(int Lenth);

    /**
     * Включить режим "Кастомный"
     */
    public synchronized void CustomPinPad_GetPin() {
        try {
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-Activity
            // context. If setSys was never called, sys is null, the call throws here and the
            // failure is only logged.
            sys.getContext().startActivity(
                    new Intent("action.showCustomPinPad").
                            setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            );

            Sleep.set(100L);
        } catch (Exception ex) {
            CAPSLog.e(
                    PinPad.class,
                    "Exception:" + ex.getMessage()
            );
        }
    }

    /**
     * Выключить режим "Кастомный"
     */
    public synchronized void CustomPinPad_Close() {
        try {
            // With no window registered, the call is logged and ignored.
            if ( iWindowPin == null ) {
                CAPSLog.e(
                        PinPad.class,
                        "iWindow null"
                );
                return;
            }
            iWindowPin.close();

        } catch (Exception ex) {
            CAPSLog.e(
                    PinPad.class,
                    "Exception:" + ex.getMessage()
            );
        }
    }

    /**
     * Заблокировать кнопку "ВВОД" в режиме "Кастомный"
     * @param block Да, блокируем
     */
    public synchronized void CustomPinPad_BtnEnter(boolean block) {
        try {
            CAPSLog.e(
                    PinPad.class,
                    "block:" + block
            );
            // With no window registered, the request is logged and ignored.
            if (iWindowPin == null) {
                CAPSLog.e(
                        PinPad.class,
                        "iWindow null"
                );
                return;
            }
            iWindowPin.blockConfirmBtn(block);
        } catch (Exception ex) {
            CAPSLog.e(
                    PinPad.class,
                    "Exception:" + ex.getMessage()
            );
        }
    }
    // =============================================================================================
    // =============================================================================================
}
