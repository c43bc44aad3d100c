/*
 * Implements the Hw_pinPad operations on the PAX internal PED: key loading, MAC and KCV
 * calculation, erasing all keys, keyboard randomisation and PIN block capture. Every method
 * fetches the PED again through PaxAPI.getDal().getPed(EPedType.INTERNAL). Failures are logged and
 * turned into negative codes, except in setPinBlock, which returns the PED error code. setPinBlock
 * installs a key listener that drives the inherited star display through setPinStar, then blocks
 * in getPinBlock and leaves the result in the inherited pinData.
 */
package ru.valvaza.capskernel.hw.devices.pax.impl;

import com.pax.dal.entity.EBeepMode;
import com.pax.dal.entity.ECheckMode;
import com.pax.dal.entity.EKeyCode;
import com.pax.dal.entity.EPedKeyType;
import com.pax.dal.entity.EPedMacMode;
import com.pax.dal.entity.EPedType;
import com.pax.dal.entity.EPinBlockMode;
import com.pax.dal.exceptions.PedDevException;

import java.nio.charset.StandardCharsets;

import ru.valvaza.capskernel.hw.pattern.Hw_pinPad;
import ru.valvaza.capskernel.io.display.CAPSDisplay;
import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.devices.PaxAPI;

public class PinPad extends Hw_pinPad {

    @Override
    public int WriteKey(byte usage,byte byKeyIdx,
                        byte keyType, byte[] pszKeyValue) {
        // A null key is rejected with -10015 before the PED is touched.
        if (pszKeyValue == null) return -10015;
        EPedKeyType srcKeyType = EPedKeyType.TMK, dstKeyType = EPedKeyType.TMK;
        try {
            // Usage 0 is written under TLK as TPK when keyType equals TPK's type code, otherwise
            // as TMK. Any other usage is written under TMK as TAK when keyType equals TAK's code,
            // otherwise as TPK.
            if (usage == 0){
                srcKeyType = EPedKeyType.TLK;
                dstKeyType = EPedKeyType.TPK;
                // Example: usage 0 with keyType equal to TPK's code loads TLK to TPK; usage 1 with
                // any code other than TAK's loads TMK to TPK.
                if (keyType == EPedKeyType.TPK.getPedkeyType()) dstKeyType = EPedKeyType.TPK;
                    else dstKeyType = EPedKeyType.TMK;
            }
            else {
                srcKeyType = EPedKeyType.TMK;
                dstKeyType = EPedKeyType.TPK;
                if (keyType == EPedKeyType.TAK.getPedkeyType()) dstKeyType = EPedKeyType.TAK;
            }

            // usage also goes in as the source key index, and no KCV check is made.
            PaxAPI.getDal().getPed(EPedType.INTERNAL).writeKey(
                    srcKeyType, usage,
                    dstKeyType,byKeyIdx, pszKeyValue,
                    ECheckMode.KCV_NONE, null);

            return 0;
        } catch(PedDevException e){
            CAPSLog.e(PinPad.class, "PedDevException:" + e.getMessage());
        } catch(Exception e){
            CAPSLog.e(PinPad.class, "Exception:" + e.getMessage());
        }
        // Any exception from the PED write ends here as -10018.
        return -10018;
    }


    @Override
    public int CalculateMAC(byte byKeyIdx, byte[] MsgBuf, byte[] MsgMAC) {
        try{
            // Only the first 8 bytes of the MAC are copied. An MsgMAC shorter than 8 bytes, or a
            // shorter MAC, throws inside the try and yields -1.
            byte[] mac = PaxAPI.getDal().getPed(EPedType.INTERNAL).getMac(byKeyIdx, MsgBuf, EPedMacMode.MODE_02);
            System.arraycopy(mac, 0, MsgMAC,0,8);
            return 0;
        }
        catch(PedDevException e){
            CAPSLog.e(PinPad.class, "PedDevException:" + e.getMessage());
        }catch(Exception e){
            CAPSLog.e(PinPad.class, "Exception:" + e.getMessage());
        }
        return -1;
    }

    @Override
    public int GetKCV(byte KeyType, byte KeyIndex, byte[] bufMsg) {

        try {
            byte srcKCV[] = new byte[] {0,0,0,0,0,0,0,0};
            if(bufMsg == null)
                return -1;

            EPedKeyType keyType;
            // KeyType codes 1, 2 and 3 select TMK, TPK and TAK; any other value is logged and
            // returns -1.
            if(KeyType ==1)
                keyType = EPedKeyType.TMK;
            else if(KeyType==2)
                keyType = EPedKeyType.TPK;
            else if(KeyType==3)
                keyType = EPedKeyType.TAK;
            else {
                CAPSLog.e(PinPad.class, "GetKCV error, Unknown key type:" + KeyType);
                return -1;
            }
            byte[] kcv = PaxAPI.getDal().getPed(EPedType.INTERNAL).getKCV(keyType, KeyIndex, (byte) 0, srcKCV);
            // Four bytes of the KCV go to bufMsg; a buffer shorter than that throws inside the try
            // and returns -1.
            System.arraycopy(kcv, 0, bufMsg,0,4);
            return 0;
        }
        catch(PedDevException e){
            CAPSLog.e(PinPad.class, "PedDevException:" + e.getMessage());
        }catch(Exception e){
            CAPSLog.e(PinPad.class, "Exception:" + e.getMessage());
        }
        return -1;
    }

    public PinPad(CAPSDisplay cd) {
        super(cd);

    }
    @Override
    public int EraseAllKey() {
            try {
                // Returns 0 only when erase reports true; a false result and an exception both
                // give -1.
                if(PaxAPI.getDal().getPed(EPedType.INTERNAL).erase()) return 0;
                return -1;
            }
            catch(PedDevException e){
                CAPSLog.e(PinPad.class, "VirtPinPad PedDevException, EraseAllKey err" + e.getMessage());
            }catch(Exception e){
                CAPSLog.e(PinPad.class, "VirtPinPad Exception, EraseAllKey err" + e.getMessage());
            }
            return -1;
    }

    @Override
    public int SetRandomPinKeyboard(int isRnd) {

        try {
            // Any positive isRnd turns the random layout on, and zero or negative turns it off.
            // Only PedDevException is caught, so other exceptions reach the caller.
            PaxAPI.getDal().getPed(EPedType.INTERNAL).setKeyboardRandom(isRnd > 0);
        }
        catch(PedDevException e) {
            CAPSLog.e(PinPad.class, "Exception:" + e.getMessage());
            return -1;
        }
        return 0;
    }

    @Override
    protected int setPinBlock(String pan, byte key) {

        try {
            PaxAPI.getDal().getPed(EPedType.INTERNAL).setIntervalTime(1, 1);

            // The listener only updates the star count: clear calls setPinStar(0), any key other
            // than clear, enter or cancel calls setPinStar(1), and enter or cancel are just
            // logged.
            PaxAPI.getDal().getPed(EPedType.INTERNAL).setInputPinListener((code) -> {
                if(code == EKeyCode.KEY_CLEAR) {
                    CAPSLog.i(PinPad.class, "KEY_CLEAR");
                    setPinStar(0);
                }
                else if(code == EKeyCode.KEY_ENTER) {
                    CAPSLog.i(PinPad.class, "KEY_ENTER");
                }
                else if(code == EKeyCode.KEY_CANCEL) {
                    CAPSLog.i(PinPad.class, "KEY_CANCEL");
                }
                else
                    setPinStar(1);
            });

            // Accepts PINs of 4 to 12 digits in ISO 9564 format 0. The pan argument is passed as
            // UTF-8 bytes, with the inherited timeoutMs.
            pinData = PaxAPI.getDal().getPed(EPedType.INTERNAL).getPinBlock(key, "4,5,6,7,8,9,10,11,12", pan.getBytes(StandardCharsets.UTF_8), EPinBlockMode.ISO9564_0, timeoutMs);
        }

        catch(PedDevException e){
            // A PED failure beeps and returns its error code, leaving pinData unchanged. Only
            // PedDevException is caught, so a null pan throws NullPointerException to the caller.
            PaxAPI.getDal().getSys().beep(EBeepMode.FREQUENCE_LEVEL_6, 200);

            CAPSLog.e(PinPad.class, "PedDevException, code:" + e.getErrCode() + ", message:" + e.getMessage());
            return e.getErrCode();
        }

        return 0;
    }
}
