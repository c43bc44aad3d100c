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
     * Passes a command outcome as command code, error code and flags.
     */
    void nativeResultCommand(int commandCode, int errCode, int flags);

    /**
     * Notify about the kernel ready state
     * @param result - ready result
     */
    void setReady(int result);

}
