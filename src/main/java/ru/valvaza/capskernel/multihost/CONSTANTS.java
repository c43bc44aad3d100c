/*
 * File names and property keys shared by the multi-host classes. Enum constants are used through
 * name(), so renaming one changes the key written to files or the intent extra that is read.
 */
package ru.valvaza.capskernel.multihost;

public class CONSTANTS {


    public static final String LastOperationFileName = "lastoper.mh";
    public static final String ConfigurationFileName = "conf.mh";
    public static final String PropertyFileName = "prop.mh";
    public static final String WebConfigurationFileName = "mhwebconf";

    /**
     * USER and PASSWD are keys in the credentials file; webConfig and maxServices name intent
     * extras of the settings activity.
     */
    public enum EXCHANGE_VARIABLE{
        USER,
        PASSWD,
        webConfig,
        maxServices;
    }

    /**
     * Each key gets an index suffix in conf.mh, as in BANK_1 with STATE_1.
     */
    public static class CONFIGURATION_FILE_PROPERTY{
        public static final String OPERATION = "OPERATION";
        public static final String WORK_STATE = "STATE";
        public static final String BANK = "BANK";
    }

    public enum NETWORK_KEY_VARIABLE {
        URL,
        PROTOCOL_VER,
        MERCHANT,
        TAXNUM,
        USERNAME,
        PASSWORD,
        AUTHENTICATION;

    }
    public static class PROTOCOL_KEY_VARIABLE{
        public static final String BIN = "bin";
        public static final String BANK_NAME = "bank";
        public static final String BANK_FEE = "fee";
        public static final String DEFAULT_BANK_NAME = "default_bank";
        public static final String COUNTRY = "country";
        public static final String CURRENCY = "currency";
        public static final String CARD_ENTRY_MODE = "entryMode";
        public static final String AID = "aid";
        public static final String AMOUNT = "amount";
        public static final String LIST_BANKS = "candidateList";
    }
}
