package ru.valvaza.hw.listener;

/**
 * The service's side of Sys: permissions, leaving the CAPS screen, restart, installs and the
 * bank configuration.
 */
public interface ISysListener {
    void requestPermissions();
    void backToOS();
    void rebootApplication();
    boolean delayInstallApplication();
    int loadConfiguration(int vendor);
}
