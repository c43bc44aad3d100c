package ru.valvaza.hw;

/**
 * Contactless reader. Error codes follow Icc: 0..7 pass unchanged, anything else gives -1.
 */
public abstract class Picc {

    // коды 0..7 возвращаются без изменений, остальные дают -1
    protected byte getError(int hwError) {
        return (hwError >= 0 && hwError <= 7) ? (byte) hwError : -1;
    }

    /**
     * Включение питания считывателя
     * @return 0 или код ошибки
     */
    public abstract int Open();

    /**
     * Выключение питания считывателя
     */
    public abstract void Close();

    /**
     * Поиск карты в поле
     * @param snr [0] - длина, далее идентификатор карты
     * @return 0 - карта есть, 3 - нет карты, иначе код ошибки
     */
    public abstract int Detect(byte[] snr);

    /**
     * Выполнить команду APDU (cla 0x40 - команда без обрамления APDU)
     */
    public abstract byte IsoCommand(byte cla, byte[] command, byte[] dataIn, int[] lcLe, byte[] sw, byte[] dataOut);
}
