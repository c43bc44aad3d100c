package ru.valvaza.hw;

/**
 * SAM_1_ISO7816_3 is 0x82, which is SAM_1 (2) with bit 0x80 set. SAM_2_ISO7816_3 is 0x83, which is
 * SAM_2 with the same bit.
 */
public abstract class Icc {
    protected static final byte ICC = 0;
    protected static final byte SAM_1 = 2;
    protected static final byte SAM_1_ISO7816_3 = -126;
    protected static final byte SAM_2 = 3;
    protected static final byte SAM_2_ISO7816_3 = -125;

    // коды 0..7 возвращаются без изменений, остальные дают -1
    protected byte getError(int hwError){
        // Negative codes and codes above 7 also fall through to -1.
        switch (hwError){
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 7;
        }
        return -1;
    }

    /**
     * Определить наличие карты
     * @param slotNo номер IccCardType
     */
    public abstract byte Detect(byte slotNo);

    /**
     * Сброс контактной карты в указанном slotNo
     * @param slotNo номер IccCardType
     * @param atr массив данных atr
     * @param reset режим сброса
     */
    public abstract int Init(byte slotNo, byte[] atr, int reset);

    /**
     * Выполнить команду.
     * @param slotNo номер IccCardType
     */
    public abstract byte IsoCommand(byte slotNo, byte[] command, byte[] dataIn, int[] lcLe, byte[] sw, byte[] dataOut);

    /**
     * Управление автоматическим ответом контактной карты
     * @param slotNo номер IccCardType
     */
    public abstract void AutoResp(byte slotNo, byte autoResp);

    /**
     * Выключить питание карты
     */
    public abstract void Close(byte slotNo);
    public abstract void Destruct();

}
