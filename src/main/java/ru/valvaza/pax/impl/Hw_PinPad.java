/*
 * Implements the PinPad base class on the internal PAX PED. It covers key loading, MAC and key
 * check value calculation, erasing keys, keyboard randomisation and PIN block entry. Results are 0
 * for success and negative codes or device error codes for failure, with exceptions logged.
 * setPinBlock shares digitCount with the key listener it installs, so the listener can refuse
 * ENTER until enough digits are typed, and the resulting PIN block is stored in the inherited
 * pinData.
 */
package ru.valvaza.pax.impl;

import com.pax.dal.entity.EBeepMode;
import com.pax.dal.entity.ECheckMode;
import com.pax.dal.entity.EKeyCode;
import com.pax.dal.entity.EPedKeyType;
import com.pax.dal.entity.EPedMacMode;
import com.pax.dal.entity.EPedType;
import com.pax.dal.entity.EPinBlockMode;
import com.pax.dal.exceptions.PedDevException;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.hw.PinPad;
import ru.valvaza.pax.PaxAPI;

public class Hw_PinPad extends PinPad {

    @Override
    public int WriteKey(byte usage, byte keyIndex, byte keyType, byte[] keyValue) {
        // A null key is rejected with -10015 before the device is touched. Any device or other
        // exception returns -10018.
        if (keyValue == null) {
            return -10015;
        }

        try {
            EPedKeyType srcKeyType;
            EPedKeyType dstKeyType;
            // Usage 0 writes a TPK or TMK under the TLK. Any other usage writes a TAK or TPK
            // under the TMK; usage is also the index of that key. The written key's type is picked
            // by comparing keyType with the key type codes.
            if (usage == 0) {
                srcKeyType = EPedKeyType.TLK;
                dstKeyType = (keyType == EPedKeyType.TPK.getPedkeyType() ? EPedKeyType.TPK : EPedKeyType.TMK);
            } else {
                srcKeyType = EPedKeyType.TMK;
                dstKeyType = (keyType == EPedKeyType.TAK.getPedkeyType() ? EPedKeyType.TAK : EPedKeyType.TPK);
            }
            // No key check value is supplied or verified (KCV_NONE with a null check buffer), so a
            // wrong key value is written without complaint.
            PaxAPI.getDal().getPed(EPedType.INTERNAL).writeKey(srcKeyType, usage, dstKeyType, keyIndex, keyValue, ECheckMode.KCV_NONE, null);
            return 0;
        } catch (PedDevException e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_PinPad.class, "PedDevException:" + msg);
        } catch (Exception e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_PinPad.class, "Exception:" + msg);
        }
        return -10018;
    }

    @Override
    public int CalculateMAC(byte keyIndex, byte[] macInput, byte[] macOutput) {
        try {
            // The MAC uses MODE_02 and exactly 8 bytes are copied out. If macOutput or the device
            // result is shorter than 8 bytes, arraycopy throws and -1 is returned.
            byte[] macTemp = PaxAPI.getDal().getPed(EPedType.INTERNAL).getMac(keyIndex, macInput, EPedMacMode.MODE_02);
            System.arraycopy(macTemp, 0, macOutput, 0, 8);
            return 0;
        } catch (PedDevException e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_PinPad.class, "PedDevException:" + msg);
        } catch (Exception e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_PinPad.class, "Exception:" + msg);
        }
        return -1;
    }

    @Override
    public int GetKCV(byte keyType, byte keyIndex, byte[] kcvOut) {
        EPedKeyType pedKeyType;
        byte pedKeyIndex = 0;
        if (kcvOut == null) {
            return -1;
        }
        try {
            // Key type codes are 1 for TMK, 2 for TPK and 3 for TAK. Any other code is logged and
            // rejected with -1.
            switch (keyType) {
                case 3:
                    pedKeyType = EPedKeyType.TAK;
                    break;
                case 2:
                    pedKeyType = EPedKeyType.TPK;
                    break;
                case 1:
                    pedKeyType = EPedKeyType.TMK;
                    break;
                default:
                    CAPSLog.e(Hw_PinPad.class, "GetKCV error, Unknown key type:" + keyType);
                    return -1;
            }
            // The check value is computed over 8 zero bytes, and only its first 4 bytes are
            // copied, so kcvOut must hold at least 4.
            byte[] kcv = PaxAPI.getDal().getPed(EPedType.INTERNAL).getKCV(pedKeyType, keyIndex, pedKeyIndex, new byte[]{0,0,0,0,0,0,0,0});
            System.arraycopy(kcv, 0, kcvOut, 0, 4);
            return 0;
        } catch (PedDevException e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_PinPad.class, "PedDevException:" + msg);
        } catch (Exception e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_PinPad.class, "Exception:" + msg);
        }
        return -1;
    }

    // erase all key
    @Override
    public int EraseAllKey() {
        try {
            // A false result from erase maps to -1, the same code used for exceptions.
            boolean erased = PaxAPI.getDal().getPed(EPedType.INTERNAL).erase();
            return (erased ? 0 : -1);
        } catch (PedDevException e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_PinPad.class, "VirtPinPad PedDevException, EraseAllKey err" + msg);
        } catch (Exception e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_PinPad.class, "VirtPinPad Exception, EraseAllKey err" + msg);
        }

        return -1;
    }

    @Override
    public int SetRandomPinKeyboard(int isRandom) {
        try {
            // Any positive isRandom turns randomisation on, and 0 or a negative value turns it
            // off. Only PedDevException is caught here, so other runtime exceptions reach the
            // caller.
            PaxAPI.getDal().getPed(EPedType.INTERNAL).setKeyboardRandom(isRandom > 0);
            return 0;
        } catch (PedDevException e) {
            String msg = e.getMessage();
            CAPSLog.e(Hw_PinPad.class, "Exception:" + msg);
        }
        return -1;
    }

    /**
     * Counts digit keys since PIN entry started or since the last CLEAR or CANCEL. It is reset in
     * setPinBlock and updated by the key listener.
     */
    private int digitCount;

    @Override
    protected int setPinBlock(String pan, byte keyIndex) {
        try {
            digitCount = 0;
            PaxAPI.getDal().getPed(EPedType.INTERNAL).setIntervalTime(1, 1);
            //The key input event listener
            PaxAPI.getDal().getPed(EPedType.INTERNAL).setInputPinListener(keyCode -> {
                if (keyCode == EKeyCode.KEY_CLEAR) {
                    CAPSLog.i(Hw_PinPad.class, "KEY_CLEAR");
                    click_CLEAR();
                    digitCount = 0;
                    return;
                }
                if (keyCode == EKeyCode.KEY_ENTER) {
                    CAPSLog.i(Hw_PinPad.class, "KEY_ENTER");
                    // ENTER is forwarded only after at least 4 digits, which matches the shortest
                    // length allowed in the getPinBlock call below.
                    if (digitCount >= 4) { click_ENTER(); }
                    return;
                }
                if (keyCode == EKeyCode.KEY_CANCEL) {
                    CAPSLog.i(Hw_PinPad.class, "KEY_CANCEL");
                    click_CANCEL();
                    digitCount = 0;
                    return;
                }
                // Any key not matched above is treated as a digit key.
                click_DIGIT();
                digitCount++;
            });
            // PIN lengths from 4 to 12 digits are accepted, and the block is built in ISO 9564
            // format 0 from the formatted PAN within the inherited timeoutMs. The result lands in
            // pinData.
            pinData = PaxAPI.getDal().getPed(EPedType.INTERNAL).getPinBlock(keyIndex,
                    "4,5,6,7,8,9,10,11,12", getFormattedPan(pan).getBytes(), EPinBlockMode.ISO9564_0, timeoutMs);
            return 0;
        } catch (PedDevException e) {
            // On a device error the terminal beeps for 200 ms before returning the device's error
            // code. Exceptions other than PedDevException, for example from a short PAN, are not
            // caught here.
            PaxAPI.getDal().getSys().beep(EBeepMode.FREQUENCE_LEVEL_6, 200);
            int errCode = e.getErrCode();
            String errMessage = e.getMessage();
            CAPSLog.e(Hw_PinPad.class, "PedDevException, code:" + errCode + ", message:" + errMessage);
            return e.getErrCode();
        }
    }

    private String getFormattedPan(String pan) {
        if (pan == null) {
            return "";
        }
        // The PAN field is "0000" followed by the 12 PAN digits that come before the last digit.
        // For example, "1234567890123456" gives "0000456789012345". A PAN shorter than 13
        // characters makes substring throw, and null gives an empty string.
        return "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
    }

    @Override
    public int CalculateDES(int direction, byte[] inData, byte[] outData, int keySection) {
        return 0;
    }
}
