package ru.valvaza.capskernel.native_caps;

/**
 * Receives a new server URL and transaction attributes keyed by command code.
 */
public interface IMonitoringNative {

    /**
     * Sending updated server url
     * @param url - string url
     */
    void updateURL(String url);

    /**
     * Add transaction info attribute
     * @param commandCode - code of the operation
     * @param pathRes - data file path, relative to the work dir
     */
    void addTransactionInfo(int commandCode, String pathRes);

}
