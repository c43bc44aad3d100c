/*
 * Integer ids 1 to 4 for the payment, slips, report and settings groups.
 */
package ru.valvaza.capsutils.constants.ucaps;

public class MENU_GROUP {
    public static final int PAYMENT_GROUP = 1;
    public static final int SLIPS_GROUP = 2;
    public static final int REPORT_GROUP = 3;
    public static final int SETTINGS_GROUP = 4;
}
