package ru.valvaza.hw.native_interceptor;

/**
 * Sends a contactless command through the native core instead of the reader; Mifare uses it once
 * useInterceptor was called.
 */
public interface MifareInterceptor {
    /**
     * @param cmd command to the card
     * @param respLen expected length of the answer
     * @return the card's answer
     */
    byte[] callCommand(byte[] cmd, int respLen);
}
