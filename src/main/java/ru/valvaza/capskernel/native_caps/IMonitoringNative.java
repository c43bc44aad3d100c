package ru.valvaza.capskernel.native_caps;

/**
 * Receives a new server URL and transaction attributes keyed by id.
 */
public interface IMonitoringNative {

    /**
     * Sending updated server url
     * @param url - string url
     */
    void updateURL(String url);

    /**
     * Add transaction info attribute
     * @param id - int id
     * @param str_attr - str_attr
     */
    void addTransactionInfo(int id, String str_attr);

}
