/*
 * External PIN pad channel; Com forwards every port 1 open, close, send and receive call here.
 */
package ru.valvaza.hw;

public abstract class ExPinPad {
    protected abstract int Open();
    protected abstract int Close();
    protected abstract int Send(byte[] data);
    protected abstract int Receive(int len, byte[] data, int timeoutMs);
    public abstract void Destruct();
}
