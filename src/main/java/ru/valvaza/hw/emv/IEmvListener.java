package ru.valvaza.hw.emv;

/**
 * Callbacks of an EMV kernel to the native core (CAPSJni hands each on to its native method).
 */
public interface IEmvListener {
    int WaitApplicationSelect(int selFlag, byte[] appList, int count);
    void IoCtrl(int type, byte[] data);
    int BeforeGPO();
    int InputAmount(byte[] amount, byte[] otherAmount);
    void VerifyPIN_OK();
    int GetSignature();
    byte[] GetHolderPwd(int offline, int tryCount, int lastTry);
    int OnlineProcess(byte[] arpc, byte[] arc, byte[] authData, byte[] script, byte[] scriptLen);
    void GetAllAmt(byte[] allAmount, int amountFlag, byte[] allLen, byte[] allAmt);
    void AdviceProc();
    int ReferProc();
}
