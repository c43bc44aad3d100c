/*
 * Lists the operations as constants, each tied to the numeric code string used on the wire.
 * OutData.getCommandType looks a code up by comparing it with each constant's code, and ERROR with
 * an empty code is the fallback. Every code is distinct, so a code maps to at most one constant.
 */
package ru.valvaza.capskernel.command;

public enum eCommand {
    ERROR (""),
    GET_DB ("-3"),
    CAPSMENU_SHOW("-2"),
    IS_CONFIGURED("-1"),
    BREAK ("0"),
    SALE ("1"),
    CASH ("2"),
    CREDIT ("3"),
    BALANCE ("4"),
    REVERSAL("5"),
    AUTOREVERSAL("55"),     //Специальная операция автоматической отмены
    REFUND ("6"),
    SHIFT_OPEN ("7"),
    SHIFT_CLOSE ("8"),
    END_TRANSACTION ("9"),
    TRANSSLIPCOPY ("10"),
    REPORTSLIPCOPY ("11"),
    ADMINMENU_SHOW("12"),
    XREPORTSLIP("13"),
    VIEWDB ("14"),
    SEARCH_BY_RECEIPT_NO ("15"),
    PRINT_BY_RECEIPT_NO ("16"),
    GET_TOTALS ("17"),
    SEARCH_BY_RRN ("18"),
    LINK_TEST ("19"),
    READ_CARD ("20"),
    AUTHORIZATION("21"),
    COMPLETION("22"),
    SHOW_MESSAGE("23"),
    READ_MIFARE("24"),
    STANDALONE_CAPS("1000"),
    ;

    private final String operType;

    eCommand(String oType) {
        operType = oType;
    }


    /**
     * Returns the wire code, for example "6" for REFUND. OutData writes name() into OperType, not
     * this code.
     */
    public String getCodeEOperType(){
        return operType;
    }
}
