/*
 * Callback pair with one success and one error notification, neither carrying data.
 */
package ru.valvaza.device;

public interface ISdkState {
    void onSuccess();
    void onError();
}
