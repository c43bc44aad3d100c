/*
 * Starts named threads as members of this group, as daemons by default, and looks up by name
 * whether one of them is still alive.
 */
package ru.valvaza.capsutils.thread_manager;

import ru.valvaza.capsutils.CAPSLog;

/**
 * Группа именованных потоков: по имени можно узнать, работает ли поток.
 */
public class ThreadGroupEx extends ThreadGroup {
    public ThreadGroupEx(String name){
        super(name);
    }

    public Thread startNewThread(Runnable worker, String name){
        return startNewThread(worker, name, true);
    }

    public Thread startNewThread(Runnable worker, String name, boolean daemon){
        Thread thread = new Thread(this, worker, name);
        thread.setDaemon(daemon);
        thread.start();
        CAPSLog.i(ThreadGroupEx.class, getName() + ", start:" + name);
        return thread;
    }

    /**
     * true, пока в группе жив поток с этим именем.
     */
    public boolean isRun(String name){
        // activeCount is only an estimate, so one spare slot is added. enumerate with false lists
        // direct members only, not threads of subgroups, and returns how many slots it filled.
        Thread[] threads = new Thread[activeCount() + 1];
        int count = enumerate(threads, false);
        for (int i = 0; i < count; i++){
            if (name.equals(threads[i].getName()) && threads[i].isAlive()){
                return true;
            }
        }
        return false;
    }
}
