/*
 * Maps the integer result codes used across the library to user-facing Russian messages. The
 * public int constants are the codes callers compare against. The private strings hold the texts,
 * and they can only be read through getDescription, which switches on the code and returns the
 * matching text. Zero means success and every other code is negative: -1001 to -1016 form one
 * block, and -100 to -110 and -201 cover the rest. Codes with no case fall back to a generic
 * message that carries the number.
 */
package ru.valvaza.capsutils.constants;

public class ERRORS {
    /**
     * Block from -1001 to -1016; the numeric suffix of each name equals the absolute value of its
     * code.
     */
    public static final int errCodeCAPS_1001 = -1001;
    public static final int errCodeCAPS_1002 = -1002;
    public static final int errCodeCAPS_1003 = -1003;
    public static final int errCodeCAPS_1004 = -1004;
    public static final int errCodeCAPS_1005 = -1005;
    public static final int errCodeCAPS_1006 = -1006;
    public static final int errCodeCAPS_1007 = -1007;
    public static final int errCodeCAPS_1008 = -1008;
    public static final int errCodeCAPS_1009 = -1009;
    public static final int errCodeCAPS_1010 = -1010;
    public static final int errCodeCAPS_1011 = -1011;
    public static final int errCodeCAPS_1012 = -1012;
    public static final int errCodeCAPS_1013 = -1013;
    public static final int errCodeCAPS_1014 = -1014;
    public static final int errCodeCAPS_1015 = -1015;
    public static final int errCodeCAPS_1016 = -1016;
    /**
     * Declared with the CAPS block but valued -109, which fills the gap between -108 and -110 in
     * the series below.
     */
    public static final int errCode_BlockOperation = -109;

    /**
     * Series from -100 to -110. Every value in this class must stay distinct, because each is a
     * case label in getDescription and a repeated value stops the switch from compiling.
     */
    public static final int errCode_Default = -100;
    public static final int errCode_IsRunning = -101;
    public static final int errCode_ApiNotInit = -102;
    public static final int errCode_InputDataErr = -103;
    public static final int errCode_CAPSNotConfig = -104;
    public static final int errCode_OutputDataErr = -105;
    public static final int errCode_CAPSNotReady = -106;
    public static final int errCode_FatalErrorCAPS = -107;
    public static final int errCode_ServiceNotBound = -108;
    public static final int errCode_PermissionsReject = -110;
    /**
     * -201 is the only code outside both the -100 and the -1000 series.
     */
    public static final int errCode_BankNotSupport = -201;

    public static final int errCode_Ok = 0;

    /**
     * Message texts are private, so getDescription is the only way to read them.
     */
    private static final String strErrCodeCAPS_1001 = "Фатальная ошибка CAPS";
    private static final String strErrCodeCAPS_1002 = "Операция не поддерживается CAPS";
    private static final String strErrCodeCAPS_1003 = "Ошибка связи с сервером банка";
    private static final String strErrCodeCAPS_1004 = "Операция прервана пользователем";
    private static final String strErrCodeCAPS_1005 = "Ошибка проведения операции";
    private static final String strErrCodeCAPS_1006 = "Ошибка переданных данных для транзакции";
    private static final String strErrCodeCAPS_1007 = "Нет операций в смене";
    private static final String strErrCodeCAPS_1008 = "Нет данных для печати";
    /**
     * Joined into one constant at compile time; the embedded newlines split it into three lines
     * when displayed.
     */
    private static final String strErrCodeCAPS_1010 = "Ошибка идентификатора вендора.\n" +
            "Обратитесь в компанию ООО \"Образец\"\n" +
            "www.vendor.example";
    private static final String strErrCodeCAPS_1011 = "Операция не найдена";
    private static final String strErrCodeCAPS_1012 = "Ошибка принтера(Нет бумаги)";
    private static final String strErrCodeCAPS_1013 = "Ошибка принтера(Недостаточно мощности)";
    private static final String strErrCodeCAPS_1014 = "Недостаточно заряда для транзакции";
    private static final String strErrCodeCAPS_1015 = "База данных переполнена. Требуется закрытие смены";
    private static final String strErrCodeCAPS_1016 = "Терминал заблокирован банком или сервисной организацией";
    private static final String strErrCode_BankNotSupport = "Банк не поддерживается";
    private static final String strErrCode_BlockOperation = "Выполнение операций заблокировано";
    private static final String strErrCode_PermissionsReject = "Недостаточно разрешений у платёжного приложения. Для продолжения работы предоставьте требуемые разрешения";


    /**
     * The switch below pairs texts with codes, not their names, so a text's name need not match
     * the name of the code it serves.
     */
    private static final String strErrCode_Default = "Текущий объект не инициализирован";
    private static final String strErrCode_IsRunning = "Операция уже запущена";
    private static final String strErrCode_TradeNotInit = "Ошибка инициализации платёжного приложения";
    private static final String strErrCode_InputDataErr = "Ошибка передачи входных данных";
    private static final String strErrCode_CAPSNotConfig = "Отсутствует конфигурация CAPS";
    private static final String strErrCode_OutputDataErr = "Ошибка получения ответа CAPS";
    private static final String strErrCode_CAPSNotReady = "CAPS сервис не готов выполнить операцию";
    private static final String strErrCode_FatalErrorCAPS = "Фатальная ошибка сервиса";
    private static final String strErrCode_ServiceNotBound = "Фатальная ошибка!\nСервис не отвечает";

    private static final String strErrCode_Ok = "Успешно";


    /**
     * Returns the text for a code through a single switch and never returns null, because
     * unmatched codes reach the fallback. For example, -1003 returns the bank-server
     * connection-error text and 0 returns the success text.
     */
    public static String getDescription(int errCode) {
        // Case labels must be compile-time constants, which the static final int literals above
        // are; turning any of them into a computed value would break compilation.
        switch (errCode) {
            case errCode_PermissionsReject: return strErrCode_PermissionsReject;
            case errCode_BankNotSupport: return strErrCode_BankNotSupport;
            case errCodeCAPS_1001: return strErrCodeCAPS_1001;
            case errCodeCAPS_1002: return strErrCodeCAPS_1002;
            case errCodeCAPS_1003: return strErrCodeCAPS_1003;
            case errCodeCAPS_1004: return strErrCodeCAPS_1004;
            case errCodeCAPS_1005: return strErrCodeCAPS_1005;
            case errCodeCAPS_1006: return strErrCodeCAPS_1006;
            case errCodeCAPS_1007: return strErrCodeCAPS_1007;
            case errCodeCAPS_1008: return strErrCodeCAPS_1008;
            case errCodeCAPS_1009: return strErrCodeCAPS_1008;
            case errCodeCAPS_1010: return strErrCodeCAPS_1010;
            case errCodeCAPS_1011: return strErrCodeCAPS_1011;
            case errCodeCAPS_1012: return strErrCodeCAPS_1012;
            case errCodeCAPS_1013: return strErrCodeCAPS_1013;
            case errCodeCAPS_1014: return strErrCodeCAPS_1014;
            case errCodeCAPS_1015: return strErrCodeCAPS_1015;
            case errCodeCAPS_1016: return strErrCodeCAPS_1016;
            case errCode_BlockOperation: return strErrCode_BlockOperation;

            case errCode_Default: return strErrCode_Default;
            case errCode_IsRunning: return strErrCode_IsRunning;
            case errCode_ApiNotInit: return strErrCode_TradeNotInit;
            case errCode_InputDataErr: return strErrCode_InputDataErr;
            case errCode_CAPSNotConfig: return strErrCode_CAPSNotConfig;
            case errCode_CAPSNotReady: return strErrCode_CAPSNotReady;
            case errCode_FatalErrorCAPS: return strErrCode_FatalErrorCAPS;
            case errCode_OutputDataErr: return strErrCode_OutputDataErr;
            case errCode_ServiceNotBound: return strErrCode_ServiceNotBound;

            case errCode_Ok: return strErrCode_Ok;
        }
        // Fallback for codes with no case: -999 gives the unknown-error prefix followed directly
        // by -999, with no space between them.
        return "Неизвестная ошибка:" + errCode;
    }
}
