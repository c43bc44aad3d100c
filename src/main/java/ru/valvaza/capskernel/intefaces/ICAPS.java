/*
 * Contract the kernel uses to talk to its host: it covers reboot requests, the permission list,
 * command results, the busy state, and information messages.
 */
package ru.valvaza.capskernel.intefaces;

import android.os.Message;

import java.util.ArrayList;

import ru.valvaza.capskernel.command.OutData;

public interface ICAPS {
    void reboot(String reason);
    ArrayList<String>getPermissionList();
    void sendCommandResult(OutData result);
    boolean isBusy();
    void onSuccessInit();
    void informationMessage(String msg);
    void sendInformationMessage(long id, Message data);
}
