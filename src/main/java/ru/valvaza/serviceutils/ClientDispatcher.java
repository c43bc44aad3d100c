package ru.valvaza.serviceutils;

import android.os.Bundle;
import android.os.Messenger;

import java.util.concurrent.ConcurrentHashMap;

import ru.valvaza.capsutils.CAPSLog;

/**
 * Клиенты сервиса: Messenger каждого клиента по его id (ru.valvaza.capsapi.idObj из MSG_HELLO).
 */
public class ClientDispatcher {
    private final ConcurrentHashMap<Long, Messenger> clients = new ConcurrentHashMap<>();

    /**
     * Регистрирует клиента; повторный HELLO с тем же id заменяет его Messenger.
     * @return id клиента, -1 без id или без Messenger
     */
    public long add(Bundle data, Messenger messenger){
        long id = data.getLong("ru.valvaza.capsapi.idObj", -1);
        if (id == -1 || messenger == null){
            CAPSLog.e(ClientDispatcher.class, "Client not added, id:" + id);
            return -1;
        }
        clients.put(id, messenger);
        CAPSLog.i(ClientDispatcher.class, "Client added, id:" + id + ", count:" + clients.size());
        return id;
    }

    public void delete(long id){
        clients.remove(id);
    }

    public Messenger getMessenger(long id){
        return clients.get(id);
    }

    public void Clear(){
        clients.clear();
    }
}
