package ru.valvaza.hw.emv;

/**
 * An EMV kernel of the device (contact or contactless), as CAPSJni's Emv_* and Ctls_* callbacks
 * drive it. The PAX layer has none: VendorAPI leaves HAL's emv and ctls unset, and the native
 * core runs EMV itself over Icc and Picc.
 */
public abstract class Emv {

    /** Steps of a contact transaction. */
    public interface IcEmvFlow {
        int SelectApplication();
        int ReadApplicationData();
        int OfflineDataAuthentication();
        int ProcessingRestriction();
        int TerminalRiskManagement();
        int CardAndTerminalActionAnalysis();
        int ScriptProcessing(byte[] scriptResult);
    }

    /** Steps of a contactless transaction. */
    public interface CtlsEmvFlow {
        int startTransaction(int cntMode);
        int getKernelId(byte[] kernelId);
    }

    public abstract void Init(byte[] configuration);
    public abstract int AID_Add(byte[] application);
    public abstract void AID_DeleteAll();
    public abstract void setTerminalParam(byte[] param);
    public abstract int getTerminalParam(byte[] param);
    public abstract int CAPK_Add(byte[] capk);
    public abstract void CAPK_DeleteAll();
    public abstract int getTagData(int tag, byte[] data);
    public abstract int setTagData(int tag, byte[] data, int len);
    public abstract IcEmvFlow getIcEmvFlow();
    public abstract CtlsEmvFlow getCtlsEmvFlow();
    public abstract void terminate();
    public abstract void close();
}
