/*
 * Starts, binds and routes requests to payment services hosted in this package, one per configured
 * bank. startServices reads a properties file on a background thread and builds one CAPSInfo per
 * row of classNameArr. It then starts and binds each enabled entry that has a bank, stops and
 * drops the rest, and signals completion through isConfigured. sendRequest picks the entry whose
 * bank matches a request and sends the request over that entry's messenger. Row 0 is the hosting
 * service itself; it is never started, bound or stopped and uses the intercept messenger, which
 * must be set before startServices because the entries capture it when built.
 */
package ru.valvaza.multihostimp;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import ru.valvaza.capskernel.command.InData;
import ru.valvaza.capskernel.multihost.CONSTANTS;
import ru.valvaza.capsservice.CAPSChild_1;
import ru.valvaza.capsservice.CAPSChild_2;
import ru.valvaza.capsservice.CAPSChild_3;
import ru.valvaza.capsservice.CAPSChild_4;
import ru.valvaza.capsservice.CAPSChild_5;
import ru.valvaza.capsservice.CAPSChild_6;
import ru.valvaza.capsservice.CAPSChild_7;
import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.Sleep;
import ru.valvaza.capsutils.constants.ERRORS;
import ru.valvaza.capsutils.filesystem.FS;

class MultiHostDispatcher
{
    /**
     * Row i holds the short class name and the work subdirectory of one service, and its config
     * keys carry number i+1, so row 0 reads BANK_1 and row 3 reads BANK_4. Row order therefore
     * decides which bank goes to which service.
     */
    private final String[][] classNameArr = {
            {"CAPSService", ""},
            {"CAPSChild_1", CAPSChild_1.wDir},
            {"CAPSChild_2", CAPSChild_2.wDir},
            {"CAPSChild_3", CAPSChild_3.wDir},
            {"CAPSChild_4", CAPSChild_4.wDir},
            {"CAPSChild_5", CAPSChild_5.wDir},
            {"CAPSChild_6", CAPSChild_6.wDir},
            {"CAPSChild_7", CAPSChild_7.wDir},
    };

    private final ArrayList<CAPSInfo> workList;
    private final Context context;

    private File workDir;
    private Messenger responseMessenger;
    /**
     * volatile because the startServices thread writes it while callers read it from other
     * threads.
     */
    private volatile boolean configured = false;

    MultiHostDispatcher(final Context context)
    {
        this.context = context;
        workList = new ArrayList<>();
        workDir = null;
    }

    void close()
    {
        for (CAPSInfo info : workList)
            unbindingService(info);
    }

    MultiHostDispatcher setWorkDir(File workdir)
    {
        workDir = workdir;
        return this;
    }

    MultiHostDispatcher setInterceptMessenger(Messenger messenger)
    {
        responseMessenger = messenger;
        return this;
    }

    /**
     * Returns the bank names in list order, or an empty list as soon as any entry has an empty
     * bank name. A completed initialisation removes such entries, so an empty result then means no
     * bank is configured.
     */
    ArrayList<String> getListWorkBanks()
    {
        ArrayList<String> listBanks = new ArrayList<>();

        for (CAPSInfo info : workList)
        {
            if (info.getBank().isEmpty())
            {
                CAPSLog.e(MultiHostDispatcher.class, "Detected empty bank name");
                listBanks.clear();
                break;
            }
            listBanks.add(info.getBank());
        }
        return listBanks;
    }

    boolean isConfigured()
    {
        return configured;
    }

    void clearCommandData()
    {
        for (CAPSInfo info : workList)
            info.clearLastOperation();
    }


    /**
     * Returns the first entry whose bank name is exactly equal, or null. When two entries share a
     * name, only the earlier one is ever returned.
     */
    CAPSInfo getMember(String bankName)
    {
        for (CAPSInfo info : workList)
        {
            if (info.getBank().equals(bankName))
                return info;
        }
        return null;
    }

    /**
     * Returns 0 once the request has been handed to the service's messenger, which says nothing
     * about the payment itself. It returns errCode_BankNotSupport for an empty or unknown bank,
     * and errCode_FatalErrorCAPS for any exception, including the null messenger left by a bind
     * that timed out. Binding can wait up to 5 seconds, so this must not run on the main thread,
     * where ServiceConnection callbacks are delivered.
     */
    int sendRequest(final InData inData)
    {
        try
        {
            CAPSInfo toInfo = null;

            final String toBankName = inData.getBankName();
            final String commandType = inData.getCommandType().name();
            final long reqId = inData.getReqId();

            CAPSLog.i(MultiHostDispatcher.class, "Bank:" + toBankName + ", command:" + commandType + ", reqId:" + reqId);

            if (inData.getBankName().isEmpty())
            {
                CAPSLog.e(MultiHostDispatcher.class, "Error, empty bank");
                return ERRORS.errCode_BankNotSupport;
            }

            for (CAPSInfo info : workList)
            {
                if (info.getBank().equals(inData.getBankName()))
                {
                    toInfo = info;
                    break;
                }
            }

            if (toInfo == null)
            {
                CAPSLog.e(MultiHostDispatcher.class, "Bank not found:" + inData.getBankName());
                return ERRORS.errCode_BankNotSupport;
            }

            // Binds again an entry that is no longer bound, for example after its service
            // disconnected. Row 0 and entries already bound return at once.
            bindingService(toInfo);

            // The request carries the same bindId that was sent in the hello, and it is packed
            // into the bundle below.
            inData.setMhReqId(toInfo.bindId);

            // 2102: forward request to the child service
            Message toChild = new Message();
            toChild.what = 2102;
            toChild.setData(inData.getPacket(new Bundle()));
            toInfo.getMessenger().send(toChild);

            return 0;
        } catch (Exception e)
        {
            CAPSLog.e(MultiHostDispatcher.class, "Exception:" + e.getMessage());
        }
        return ERRORS.errCode_FatalErrorCAPS;
    }

    /**
     * Returns at once while configuration runs on a new thread, and configured turns true only if
     * that thread ends without an exception. readConfigFile swallows a missing or unreadable file,
     * so in that case the old list is kept and configured still becomes true. With fewer than two
     * banks left, the property file in the dispatcher's own work directory is deleted.
     */
    MultiHostDispatcher startServices()
    {
        configured = false;

        new Thread(() ->
        {
            try
            {
                readConfigFile();
                initWorkListServices();

                if (getListWorkBanks().size() < 2)
                    clearMultihostFiles();

                configured = true;
                printListWork();
            } catch (Exception e)
            {
                CAPSLog.e(MultiHostDispatcher.class, "Exception:" + e.getMessage());
            }
        }).start();

        return this;
    }

    private void clearMultihostFiles()
    {
        // A failed delete, which includes a file that does not exist, is only logged.
        if (!new File(workDir, CONSTANTS.PropertyFileName).delete())
            CAPSLog.i(MultiHostDispatcher.class, "Error delete property file");
    }

    private void readConfigFile()
    {
        // If the file cannot be opened or read, the method returns and leaves the existing list
        // untouched.
        try (InputStream input = new FileInputStream(new File(workDir, CONSTANTS.ConfigurationFileName)))
        {
            Properties prop = new Properties();
            prop.load(input);

            // The old entries' bindings are released before the entries are dropped.
            close();
            workList.clear();
            // Config keys are numbered from 1 (BANK_1, STATE_1, ...)
            for (int i = 0, keyNumber = 1; i < classNameArr.length; i++, keyNumber++)
            {
                // setWorkDir comes before setBank because setBank writes into that directory.
                // Every row is added whatever the file says, and setBank creates each directory. A
                // WORK_STATE value other than exactly "WORK", or no value at all, disables the
                // entry.
                workList.add(new CAPSInfo(classNameArr[i][0], responseMessenger)
                        .setWorkDir(new File(workDir, classNameArr[i][1]))
                        .setFullClassName(context.getPackageName() + "." + classNameArr[i][0])
                        .setBank(prop.getProperty(CONSTANTS.CONFIGURATION_FILE_PROPERTY.BANK + "_" + keyNumber, ""))
                        .setWorkState("WORK".equals(prop.getProperty(CONSTANTS.CONFIGURATION_FILE_PROPERTY.WORK_STATE + "_" + keyNumber, "")))
                );
            }
        } catch (IOException e)
        {
            CAPSLog.e(MultiHostDispatcher.class, "Exception:" + e.getMessage());
        }
    }

    private void initWorkListServices()
    {
        try
        {
            // Entries that birthCAPS refuses are stopped and removed through the iterator so the
            // loop can continue. An exception ends the pass and leaves the remaining entries in
            // the list as read.
            Iterator<CAPSInfo> it = workList.iterator();
            while (it.hasNext())
            {
                CAPSInfo item = it.next();
                if (birthCAPS(item))
                    continue;
                killCAPS(item);
                it.remove();
            }
        } catch (Exception e)
        {
            CAPSLog.e(MultiHostDispatcher.class, "Exception:" + e.getMessage());
        }
    }

    /**
     * Returns false for an entry with no bank or one that is not enabled, and the caller removes
     * it. For any other entry it returns true, even when its service failed to start or bind, so
     * such an entry stays listed and its sends fail later.
     */
    private boolean birthCAPS(CAPSInfo info)
    {
        if (info.getBank().isEmpty() || !info.isWork())
            return false;

        if (classNameArr[0][0].equals(info.getClassName()))
        {
            // The hosting service is reached through the intercept messenger, so its 2105 message
            // and the requests forwarded to it go to that messenger.
            info.setSenderMessenger(responseMessenger);
            updateBankInfo(info);
            return true;
        }
        if (!isRun(info.getFullClassName()))
        {
            FS.createDir(info.getWorkDir().getPath());

            context.startService(new Intent()
                    .setComponent(new ComponentName(context.getPackageName(), info.getFullClassName()))
            );

            // Only one fixed pause is made. If the service is still not listed after it, the
            // failure is logged and binding is tried anyway.
            Sleep.set(300);
            if (!isRun(info.getFullClassName()))
            {
                CAPSLog.e(MultiHostDispatcher.class, "Error start service:" + info.getClassName());
            }
        }
        bindingService(info);
        updateBankInfo(info);
        return true;
    }

    private void updateBankInfo(CAPSInfo info)
    {
        try
        {
            // 2105: notify the service about new bank info
            Message toChild = new Message();
            toChild.what = 2105;
            // No data is attached. With a null messenger the send throws, and the exception is
            // only logged.
            info.getMessenger().send(toChild);
        } catch (Exception e)
        {
            CAPSLog.e(MultiHostDispatcher.class, "Exception:" + e.getMessage());
        }
    }

    private void killCAPS(CAPSInfo info)
    {
        if (classNameArr[0][0].equals(info.getClassName()))
            return;

        boolean isRun = isRun(info.getFullClassName());

        // An entry whose directory does not exist and whose service is not running leaves nothing
        // to clean up.
        if (!info.getWorkDir().exists() && !isRun)
            return;

        if (isRun)
        {
            try
            {
                CAPSLog.i(MultiHostDispatcher.class, "Call stop[" + info.getFullClassName() + "]");
                context.stopService(new Intent()
                        .setComponent(new ComponentName(context.getPackageName(), info.getFullClassName())));
            } catch (Exception e)
            {
                CAPSLog.e(MultiHostDispatcher.class, "Stop[" + info.getFullClassName() + "] exception:" + e.getMessage());
            }
        }

        // Only entries without a bank lose their directory. A disabled entry that still has a bank
        // keeps its directory and the files in it.
        if (info.getBank().isEmpty())
            FS.deleteDir(info.getWorkDir().getPath());
    }

    private void bindingService(CAPSInfo service)
    {
        if (service.isBound() || classNameArr[0][0].equals(service.getClassName()))
            return;

        // Flag 0 leaves out BIND_AUTO_CREATE, so the bind only connects to a service that is
        // already running, which is why birthCAPS starts the service first. pending records
        // whether bindService left a binding that may need releasing.
        boolean pending = context.bindService(new Intent().setComponent(new ComponentName(context.getPackageName(), service.getFullClassName()))
                        .putExtra("ru.valvaza.capsapi.idObj", service.bindId)
                        .putExtra("ru.valvaza.capsapi.appName", service.bindName)
                , service.getServiceConnection()
                , 0
        );

        // uptimeMillis does not follow wall-clock changes, so the 5000 ms window cannot be
        // stretched or cut short by a clock adjustment.
        long timeSend = SystemClock.uptimeMillis();

        // Wait up to 5 seconds for the connection to be established
        while (SystemClock.uptimeMillis() - timeSend < 5000)
        {
            if (service.isBound())
                break;

            Sleep.set(100);
        }

        // Returns after the timeout even when unbound. Callers then get a null messenger, and the
        // binding still waiting for the service is released; the next request binds again.
        CAPSLog.i(MultiHostDispatcher.class, "isBound:" + service.isBound() + ", service:" + service.getClassName());
        if (!service.isBound() && pending)
            context.unbindService(service.getServiceConnection());
    }

    /**
     * Carries the same id and name pair as the hello and the bind intent, and sets no replyTo.
     */
    private void sendGoodBye(CAPSInfo info)
    {
        Bundle bundle = new Bundle();
        bundle.putLong("ru.valvaza.capsapi.idObj", info.bindId);
        bundle.putString("ru.valvaza.capsapi.appName", info.bindName);

        // 2101: goodbye message to the bound service
        Message toService = new Message();
        toService.what = 2101;
        toService.setData(bundle);

        try
        {
            info.getMessenger().send(toService);
        } catch (Exception e)
        {
            CAPSLog.e(MultiHostDispatcher.class, "Exception:" + e.getMessage());
        }
    }

    private void unbindingService(CAPSInfo service)
    {
        CAPSLog.i(MultiHostDispatcher.class, "isBound:" + service.isBound() + ", service:" + service.getClassName());
        if (!service.isBound())
            return;

        try
        {
            // The goodbye goes out before unbinding, while the messenger can still be used.
            sendGoodBye(service);
            context.unbindService(service.getServiceConnection());
        } catch (Exception e)
        {
            CAPSLog.e(MultiHostDispatcher.class, "Exception:" + e.getMessage());
        }
    }

    /**
     * Compares full class names against the running services reported by ActivityManager. Any
     * exception counts as not running.
     */
    private boolean isRun(final String name)
    {
        try
        {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            {
                if (name.equals(service.service.getClassName()))
                {
                    CAPSLog.i(MultiHostDispatcher.class, "service:[" + name + "] RUN");
                    return true;
                }
            }
            CAPSLog.i(MultiHostDispatcher.class, "service:[" + name + "] NOT RUN");
        } catch (Exception e)
        {
            CAPSLog.e(MultiHostDispatcher.class, "Exception:" + e.getMessage());
        }
        return false;
    }

    private void printListWork()
    {
        for (CAPSInfo item : workList)
        {
            CAPSLog.i(MultiHostDispatcher.class, "=============");
            CAPSLog.i(MultiHostDispatcher.class, "FullClassName:" + item.getFullClassName());
            CAPSLog.i(MultiHostDispatcher.class, "ClassName:" + item.getClassName());
            CAPSLog.i(MultiHostDispatcher.class, "BankName:" + item.getBank());
            CAPSLog.i(MultiHostDispatcher.class, "WorkDir:" + item.getWorkDir());
        }
        CAPSLog.i(MultiHostDispatcher.class, "=============");
    }
}
