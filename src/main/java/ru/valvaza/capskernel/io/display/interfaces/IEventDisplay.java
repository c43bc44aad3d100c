package ru.valvaza.capskernel.io.display.interfaces;

public interface IEventDisplay {
    void show(); //активити стала доступна программно
    void hide(); //активити стала недоступна
}
