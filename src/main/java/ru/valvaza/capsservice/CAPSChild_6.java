/*
 * Runs one of seven near-identical CAPSServiceBase subclasses, this one supplying its own
 * notification id, process name, class name, self-targeting intent and working directory. Results
 * whose parent request reports isMHReq are sent through the two-argument overload with that
 * request's id; all others go through the base path.
 */
package ru.valvaza.capsservice;

import android.content.Intent;

import ru.valvaza.capskernel.command.OutData;
import ru.valvaza.capskernel.pattern.CAPSServiceBase;

public class CAPSChild_6 extends CAPSServiceBase {
    final int notifyId = 13062;
    final String processName = "child6";
    /** Рабочий каталог сервиса относительно files. В данном случае рабочий каталог сервиса:<br/>
     *  /files/child6/  */
    public static String wDir = "child6";

    @Override
    protected String getFullServiceName() { return CAPSChild_6.class.getName(); }

    @Override
    protected Intent getCurrentServiceIntent() { return new Intent(this, getClass()); }

    @Override
    public String workDir() { return "/data/data/" + getPackageName() + "/files/" + wDir + "/"; }

    @Override
    public void sendCommandResult(OutData outData) {
        // The isMHReq check must come first, because the base sendCommandResult does not receive
        // getMhReqId.
        if(outData.getParentReq().isMHReq())
            sendCommandResult(outData.getPacket(), outData.getParentReq().getMhReqId());
        else
            super.sendCommandResult(outData);
    }

    @Override
    protected int getNotifyId() {return notifyId;}
    @Override
    protected String processName() {return processName;}
}
