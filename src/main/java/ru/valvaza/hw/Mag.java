package ru.valvaza.hw;

/**
 * Holds the last track data read. Subclasses fill it in and clear it.
 */
public abstract class Mag {
    protected String track_1;
    protected String track_2;
    protected String track_3;

    protected Mag(){
        // Tracks start as empty strings, never null.
        clearTrackData();
    }

    protected void clearTrackData(){
        track_1 = "";
        track_2 = "";
        track_3 = "";
    }

    /**
     * взять считанные данные с дорожек
     * @param track номер дорожки 1,2,3
     * @return дорожка, для другого номера - пустая строка
     */
    public String getTrack(int track){
        switch (track){
            case 1: return track_1;
            case 2: return  track_2;
            case 3: return track_3;
        }
        return "";
    }

    public abstract void Open();
    public abstract void Close();
    /**
     * Сброс считанной информации с ридера ферромагнитных карт
     */
    public abstract void Reset();

    /**
     * Получить информацию о считанной с ридера ферромагнитных карт
     * информации
     */
    public abstract int Read();

    /**
     * Определить частичное считывание из буфера
     */
    public abstract int Swiped();
    public abstract void Destruct();

}
