package ru.valvaza.capskernel.native_caps;

public interface ICAPSNative {

    String getWorkDir();

    /**
     * Show screen
     * @param f_code - code screen
     */
    void showScreen(int f_code);

    /**
     * Show notification
     * @param msg - string notification
     */
    void showNotification(String msg);


    /**
     * Passes a command outcome as result, error and command code.
     */
    void nativeResultCommand(int res, int err, int code);

    /**
     * Notify about the kernel ready state
     * @param result - ready result
     */
    void setReady(int result);

}
