/*
 * Holds the package and full class name of an external update service, a list name, and two action
 * kinds.
 */
package ru.valvaza.capsutils.constants;

public class UPDATE_SERVICE_CONSTANTS {
    public enum ACTIONS{
        INSTALL,
        PERMISSIONS
    }

    public static final String APP_LIST = "candidate.list";
    public static final String UPDATE_SERVICE_PACKAGE = "ru.valvaza.ptsstore";
    //полное имя сервиса
    public static final String UPDATE_SERVICE_NAME = "ru.valvaza.ptsstore.UpdateService";
}
