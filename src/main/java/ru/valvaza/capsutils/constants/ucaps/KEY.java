/*
 * String constants giving the keys for entries such as title, group, command code, screens, RRN,
 * receipt, amount and action. Several values differ from their constant names, e.g. TITLE is
 * "NAME" and SCREENS is "INPUT".
 */
package ru.valvaza.capsutils.constants.ucaps;

public class KEY {
    public static final String TITLE = "NAME";
    public static final String GROUP = "GROUP";
    public static final String CAPS_COMMAND_CODE = "CODE";
    public static final String MH_BANK_SELECT = "MBANK_SELECT";
    public static final String SCREENS = "INPUT";
    public static final String SCREEN_OPT = "OPT_INPUT";
    public static final String RRN = "RRN";
    public static final String ERROR = "ERROR";
    public static final String RECEIPT = "RECEIPT";
    public static final String AMOUNT = "AMOUNT";
    public static final String CURRENCY = "CURRENCY";
    public static final String ACTION = "ACTION";
}
