/*
 * Holds the state the dispatcher keeps for one hosted payment service: its short and full class
 * names, work directory, bank, enabled flag, and the Messenger used to send it requests. The
 * ServiceConnection built in the constructor stores the messenger and sets the bound flag when the
 * system connects, then greets the service. A disconnect clears both. setBank also records the
 * bank name in a property file inside the work directory, so setWorkDir has to be called before
 * it.
 */
package ru.valvaza.multihostimp;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import ru.valvaza.capskernel.command.OutData;
import ru.valvaza.capskernel.command.eCommand;
import ru.valvaza.capskernel.multihost.CONSTANTS;
import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.filesystem.FS;

public class CAPSInfo
{

    /**
     * bindId and bindName identify the caller to the service. The same pair goes into the bind
     * intent extras and into the hello and goodbye bundles, and bindId is also set on each request
     * the dispatcher forwards.
     */
    public final long bindId = 19890201L;
    public final String bindName = "CAPS_MAIN";
    private final String className;
    private final ServiceConnection serviceConnection;
    private File workDir;
    private String fullClassName;
    private String bankName;
    private Messenger senderMessenger;
    private boolean bound;
    private boolean work;
    private LastCommandData lastOperation;

    public CAPSInfo(final String shortName, final Messenger responseMessenger)
    {
        this.className = shortName;
        fullClassName = "";
        bankName = "";
        bound = false;
        work = true;
        clearLastOperation();

        serviceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder)
            {
                CAPSLog.i(CAPSInfo.class, "Connected componentName:" + componentName.getClassName());

                // The messenger is stored before bound is set, so code that waits for isBound() to
                // turn true finds a messenger to send with.
                setSenderMessenger(new Messenger(binder));
                bound = true;

                Bundle bundle = new Bundle();
                bundle.putLong("ru.valvaza.capsapi.idObj", bindId);
                bundle.putString("ru.valvaza.capsapi.appName", bindName);

                CAPSLog.i(CAPSInfo.class, "Send hello to " + shortName);

                // 2100: hello message to the bound service
                Message toService = Message.obtain(null, 2100);
                // replyTo points the service's answers at the dispatcher's response messenger
                // rather than at this object.
                toService.replyTo = responseMessenger;
                toService.setData(bundle);

                try
                {
                    getMessenger().send(toService);
                } catch (RemoteException e)
                {
                    CAPSLog.e(CAPSInfo.class, "Exception send HELLO(" + shortName + "):" + e.getMessage());
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName)
            {
                CAPSLog.i(CAPSInfo.class, "Disconnected componentName:" + componentName.getClassName());

                bound = false;
                // After a disconnect getMessenger() returns null until the next connection, so
                // sends made through it fail until then.
                senderMessenger = null;
            }
        };
    }

    public CAPSInfo setWorkDir(File workdir)
    {
        workDir = workdir;
        return this;
    }

    public ServiceConnection getServiceConnection()
    {
        return serviceConnection;
    }

    public CAPSInfo setFullClassName(String name)
    {
        fullClassName = name;
        return this;
    }

    public String getFullClassName()
    {
        return fullClassName;
    }

    public CAPSInfo setBank(String bank)
    {
        bankName = bank;

        // workDir must already be set. The directory is created if needed, and the property file
        // is rewritten with a single "bank" key, even when the value is empty. A write failure is
        // only logged, and bankName keeps the new value anyway.
        FS.createDir(workDir.getPath());
        File propFile = new File(workDir, CONSTANTS.PropertyFileName);
        Properties properties = new Properties();
        properties.put("bank", bankName);
        try (OutputStream output = new FileOutputStream(propFile.getPath()))
        {
            properties.store(output, null);
            output.flush();
        } catch (Exception e)
        {
            CAPSLog.e(CAPSInfo.class, "Exception(" + propFile.getPath() + "):" + e.getMessage());
        }
        return this;
    }

    public String getBank()
    {
        return bankName;
    }

    public String getClassName()
    {
        return className;
    }

    public File getWorkDir()
    {
        return workDir;
    }

    public LastCommandData getLastOperation()
    {
        return lastOperation;
    }

    /**
     * Keeps only the command type of the request behind the result and its error code, not the
     * whole OutData.
     */
    public void setLastOperation(OutData data)
    {
        lastOperation = new LastCommandData(data);
    }

    public void clearLastOperation()
    {
        lastOperation = null;
    }

    public Messenger getMessenger()
    {
        return senderMessenger;
    }

    public void setSenderMessenger(Messenger senderMessenger)
    {
        this.senderMessenger = senderMessenger;
    }

    public boolean isBound()
    {
        return bound;
    }

    public CAPSInfo setWorkState(boolean state)
    {
        work = state;
        return this;
    }

    public boolean isWork()
    {
        return work;
    }

    static class LastCommandData
    {
        eCommand command;
        int errCode;

        LastCommandData(OutData data)
        {
            command = data.getParentReq().getCommandType();
            errCode = data.getErrCode();
        }

        int getErrCode()
        {
            return errCode;
        }

        public eCommand getCommand()
        {
            return command;
        }
    }
}
