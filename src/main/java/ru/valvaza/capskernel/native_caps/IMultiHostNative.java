package ru.valvaza.capskernel.native_caps;

/**
 * Requests a configuration refresh and passes a new BIN URL.
 */
public interface IMultiHostNative {

    /**
     * Update configuration
     */
    void updateConfiguration();

    /**
     * Sending updated bin url
     * @param url - string url
     */
    void updateBINUrl(String url);

}
