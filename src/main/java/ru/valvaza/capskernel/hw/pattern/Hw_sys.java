/*
 * Base class that gives a common API over device-vendor functions. Subclasses supply the low-level
 * install, uninstall, hard-reboot and device-query primitives. This class adds application install
 * and self-update policy, reboot sequencing, runtime permission requests and reads of key-value
 * settings files in the work directory. UpdateApk sorts an archive by its package name: the
 * running package is copied into the update directory by selfUpdate and kept in capsPack, which
 * AppReboot later hands to an external update service, while other packages go straight to
 * InstallApplication. Directories and the native bridge are injected through chained setters after
 * construction, and UpdateApk needs the native bridge already set; installs and
 * updateServiceStarted synchronize on this instance.
 */
package ru.valvaza.capskernel.hw.pattern;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Properties;

import ru.valvaza.capskernel.R;
import ru.valvaza.capskernel.hw.devices.pax.impl.Sys;
import ru.valvaza.capskernel.hw.interfaces.ICAPSNativeEx;
import ru.valvaza.capskernel.intefaces.ICAPS;
import ru.valvaza.capskernel.io.display.CAPSDisplay;
import ru.valvaza.capskernel.io.display.CAPSPermission;
import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.Sleep;
import ru.valvaza.capsutils.filesystem.FS;
import ru.valvaza.devices.API;

/**
 * Реализация базовых функций, зависимых от производителя БПО
 *
 */

public abstract class Hw_sys {


    //region 	vars

    private final String[] specialApk = {"ru.valvaza.capsservice", "ru.valvaza.capsstalone", "by.imlab.pks.client.ui", ""};
    private final Context context;
    protected final ICAPS capsEx;
    private final CAPSDisplay dsp;
    protected final byte[] hw_config;
    /**
     * Created once in the constructor from the raw key-beep resource and reused by kbBeep for
     * every beep, so beeps never overlap.
     */
    private final MediaPlayer mediaPlayer;

    /**
     * Copy of a self-update archive made by selfUpdate, or null when none is pending. reboot
     * deletes it before a standalone launch, and AppReboot passes it to the update service.
     */
    private File capsPack;
    /**
     * Set only as a side effect of isStandAlonePack; when true, reboot launches the standalone
     * activity before restarting the application.
     */
    private boolean startStandAlone;

    /**
     * Staging directory for selfUpdate copies; infoDir holds the .lncdate file read by
     * verifyCAPSVersion, and installDir receives the copies made by InstallApplication.
     */
    protected File updDir;
    protected File infoDir;
    protected File installDir;

    /**
     * Cache for getAdminPassword; while it stays empty the password file is read again on every
     * call.
     */
    private String adminPassword;
    /**
     * Used by blockCAPSOperations, which UpdateApk calls, so setCAPSNativeEx must run before any
     * UpdateApk call.
     */
    private ICAPSNativeEx nativeEx;
    //endregion


    public Hw_sys(Context context, CAPSDisplay dsp, ICAPS capsEx) {

        this.context = context;
        this.capsEx = capsEx;

        this.dsp = dsp;
        this.hw_config = new byte[32];
        this.mediaPlayer = MediaPlayer.create(getContext(), R.raw.kb_beep);

        this.updDir = new File("");
        this.infoDir = new File("");
        this.installDir = new File("");

        this.adminPassword = "";
    }

    /**
     * After stop the player is in the stopped state, and MediaPlayer requires prepare before start
     * is valid again; skipping prepare would make start fail while a beep is still sounding. Any
     * failure is only logged, so a beep never interrupts the caller.
     */
    public void kbBeep() {

        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.prepare();
            }

            mediaPlayer.start();
        } catch (Exception ex) {
            CAPSLog.e(Hw_sys.class, "Exception:" + ex.getMessage());
        }
    }


    /**
     * Установка папки для апдейта БПО
     *
     * @param dir Имя папки
     * @return Объект Hw_sys
     */
    public Hw_sys setUpdateDir(File dir) {

        // Each setter returns this so configuration can be chained, e.g.
        // setUpdateDir(a).setInfoDir(b).setInstallDir(c).
        updDir = dir;
        return this;
    }

    /**
     * Установка папки для хранения дополнительных файлов БПО
     *
     * @param dir Имя папки
     * @return Объект Hw_sys
     */
    public Hw_sys setInfoDir(File dir) {

        infoDir = dir;
        return this;
    }

    /**
     * Установка папки для установки БПО
     *
     * @param dir Имя папки
     * @return Объект Hw_sys
     */
    public Hw_sys setInstallDir(File dir) {

        installDir = dir;
        return this;
    }

    public Hw_sys setCAPSNativeEx(ICAPSNativeEx capsNativeEx) {

        // Supplies the bridge whose blockOperations and isBusy calls gate other work while special
        // packages are installed.
        this.nativeEx = capsNativeEx;
        return this;
    }

    /**
     * Установка системных прав приложению
     *
     * @param reboot Выполнение перезагрузки после установки
     */
    public synchronized void SetPermissions(int reboot) {

        // The early returns keep repeated calls from stacking permission screens: nothing happens
        // when the four checked permissions are already granted or the permission activity is
        // already running.
        if (hasPermission()) return;
        if (CAPSPermission.isRun()) return;

        Intent i = new Intent(getContext(), CAPSPermission.class);
        // NEW_TASK is required because the start comes from a Context that is not necessarily an
        // Activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("capsProperty.reboot", reboot);
        i.putExtra("capsProperty.pkgName", getContext().getPackageName());

        getContext().startActivity(i);

        // The pause runs inside the synchronized method, so concurrent callers are serialized
        // behind it.
        Sleep.set(500);
    }

    public void Exit() {

        // Only hides the display; no process or activity is finished here.
        dsp.hideDisplay();
    }

    public void reboot(boolean hardReboot) {

        CAPSLog.i(Hw_sys.class, "Hard:" + hardReboot);

        if (hardReboot) {
            // If HardReboot returns and the device keeps running, the loop waits 20 s in 200 ms
            // steps, logs the failure and falls through to the soft restart path below.
            HardReboot();
            //Если reboot не сработает
            long timeStart = SystemClock.uptimeMillis();
            while (SystemClock.uptimeMillis() - timeStart < 20000L) {
                Sleep.set(200);
            }
            CAPSLog.e(Hw_sys.class, "Error hardReboot:" + (capsPack == null ? "" : capsPack.getPath()));
        }

        // The pending self-update copy is deleted and cleared first, so AppReboot finds no archive
        // to hand to the update service; the standalone launch itself then pauses for 60 s.
        if (startStandAlone) {

            if (capsPack != null && !capsPack.delete()) {
                CAPSLog.e(Hw_sys.class, "Error delete:" + capsPack.getPath());
            }
            capsPack = null;
            runStandAloneActivity();
        }

        // Reached on every path where the process is still alive, including after a failed hard
        // reboot.
        AppReboot();
    }

    public String getHomeDir() {

        return capsEx.workDir();
    }

    public int RemoveApp(String packName) {

        // A non-zero result is turned into 0 when the package is no longer installed. Example:
        // UninstallApp returns -1, getPackageInfo throws NameNotFoundException, isFailedUninstall
        // gives false, and rc becomes 0.
        int rc = UninstallApp(packName);
        if (rc != 0) {
            if (!isFailedUninstall(packName)) rc = 0;
        }

        return rc;
    }

    /**
     * Copies the archive into installDir, reads its package info from the copy, installs it
     * through InstallApk, and then checks the installed version to correct a non-zero result.
     */
    public int InstallApplication(File file) {

        int rc = -1;

        // Serializes installs, including the one started by the background thread of
        // installUpdateService.
        synchronized (this) {


            if (file.exists()) {
                FS.createDir(installDir.getPath());
                File installFile = new File(installDir, file.getName());

                // On copy failure the source file is deleted as well and -1 is returned.
                if (!FS.copyFile(file, installFile)) {
                    CAPSLog.e(Hw_sys.class, "Error copy to:" + installFile.getPath());
                    if (file.exists()) {
                        if (!file.delete())
                            CAPSLog.e(Hw_sys.class, "Error delete file:" + file.getPath());
                    }
                    return rc;
                }

                // Read and execute are opened to all users, write only to the owner; a failure
                // here is logged but the install still proceeds.
                if (!installFile.setReadable(true, false))
                    CAPSLog.e(Hw_sys.class, "Error set readable:" + installFile.getPath());

                if (!installFile.setWritable(true, true))
                    CAPSLog.e(Hw_sys.class, "Error set writable:" + installFile.getPath());

                if (!installFile.setExecutable(true, false))
                    CAPSLog.e(Hw_sys.class, "Error set executable:" + installFile.getPath());

                PackageInfo archPackageInfo;
                // Taken from the staged copy before installing, so isFailedInstallation can
                // compare the archive's version code with whatever ends up installed.
                archPackageInfo = getContext().getPackageManager().getPackageArchiveInfo(installFile.getPath(), 0);

                rc = InstallApk(installFile);
                // Example: InstallApk returns 1, the archive has versionCode 42 and the installed
                // package reports 42, so the result is overridden to 0.
                if ((rc != 0) && (!isFailedInstallation(archPackageInfo))) {
                    CAPSLog.e(Hw_sys.class, "Set installation result ok");
                    rc = 0;
                }
            } else
                CAPSLog.e(Hw_sys.class, "File not found:" + file.getPath());
        }

        return rc;
    }


    /**
     * Returns 0 on success and -1 for a null or empty name, the update-service package, a failed
     * copy or install, or any exception.
     */
    public int UpdateApk(String fileName) {

        CAPSLog.i(Hw_sys.class, "In apk file:" + fileName);

        int rc = -1;

        if ((fileName != null) && (!fileName.isEmpty())) {
            try {
                File file;

                // A name already containing the work directory path is used as given; otherwise it
                // is resolved inside it, e.g. work dir "/w" and "a.apk" give "/w/a.apk".
                if (fileName.contains(capsEx.workDir())) file = new File(fileName);
                else file = new File(capsEx.workDir(), fileName);

                // The update-service package is never installed through this path.
                if (isUpdateService(file)) {
                    CAPSLog.e(Sys.class, "Error: this store");
                    return -1;
                }

                boolean specialApkInstalling = isSpecialApk(file);
                CAPSLog.i(Hw_sys.class, "Need block operation:" + specialApkInstalling);

                // Self-update only stages a copy; operations are blocked only after a successful
                // copy of a special package, and this method does not unblock them on this path.
                if (isCurrPack(file)) {
                    rc = selfUpdate(file);

                    //Если файл успешно скопирован в папку обновлений и
                    //обновляемое приложение относится к списку спец-приложений
                    if ((rc != -1) && (specialApkInstalling)) blockCAPSOperations(true);
                    CAPSLog.i(Hw_sys.class, "selfUpdate rc:" + rc);
                } else {
                    // For other packages the block lasts only around the install; the unblock call
                    // is made whether or not a block was requested.
                    if (specialApkInstalling) blockCAPSOperations(true);
                    rc = InstallApplication(file);
                    CAPSLog.i(Hw_sys.class, "install rc:" + rc);
                    blockCAPSOperations(false);
                }

            } catch (Exception ex) {
                CAPSLog.e(Hw_sys.class, "Exception:" + ex.getMessage());
            }
        } else CAPSLog.e(Hw_sys.class, "Error input data");
        return rc;
    }

    public int SaveCAPSAdminPassword(String password) {

        return 0;
    }

    protected void AppReboot() {

        // The ptmsprm.ini file is deleted only when neither st.npf nor config.sys exists in the
        // work directory; otherwise it is left in place.
        File rebootFile = new File(capsEx.workDir(), "ptmsprm.ini");
        if (rebootFile.exists()) {
            //Не удалять флаг перезагрузки
            if ((!new File(capsEx.workDir(), "st.npf").exists()) &&
                    (!new File(capsEx.workDir(), "config.sys").exists())) {
                if (!rebootFile.delete())
                    CAPSLog.e(Hw_sys.class, "ptmsprm.ini not deleted");
            }
        }

        // When the update service accepted the staged copy, a 60 s pause runs before the restart
        // request.
        if (updateServiceStarted(capsPack)) {
            Sleep.loggingWait(60000);
        }

        // The restart itself is delegated to the ICAPS object, tagged with the caller name.
        capsEx.reboot("AppReboot");
    }

    //region 		Вспомогательные методы

    /**
     * Возвращает контекст приложения
     *
     * @return Объект контекста
     */
    protected Context getContext() {
        return context;
    }

    /**
     * Запуск активности Stand Alone
     */
    private void runStandAloneActivity() {

        try {
            //Запуск активности Stand Alone
            CAPSLog.i(Hw_sys.class, "Start StandAlone activity");
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(new ComponentName("ru.valvaza.capsstalone", "ru.valvaza.capsstalone.StandAlone"));
            getContext().startActivity(intent);
            Sleep.loggingWait(60000);

        } catch (Exception ex) {
            CAPSLog.i(Hw_sys.class, "Exception:" + ex.getMessage());
        }
    }

    //endregion

    //region 		Определение sPermission

    /**
     * Проверяет выданы ли приложению системные полномочия
     *
     * @return Выданы/не выданы системный полномочия приложению
     */
    public boolean hasPermission() {

        // 23 - Примерямый уровень api, на котором появились динамические разрешения
        if (Build.VERSION.SDK_INT < 23) return true;

        ArrayList<String> target = new ArrayList<>();
        target.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        target.add(Manifest.permission.ACCESS_FINE_LOCATION);
        target.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        target.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        for (String permission : target) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Проверка, относится ли пакет из файла к текущему приложению
     */
    public boolean isCurrPack(File file) {

        // The package test uses contains, not equality: current "a.b" and archive "a.b.c" match.
        // An unreadable archive yields null info, whose dereference is caught and gives false.
        if (getContext() == null) return false;
        if (file == null) return false;

        boolean rc = false;

        try {
            PackageInfo archPackageInfo;
            archPackageInfo = getContext().getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
            CAPSLog.i(Hw_sys.class, "verifyPack:" + archPackageInfo.packageName);
            rc = (archPackageInfo.packageName.contains(getContext().getPackageName()));
        } catch (Exception ex) {
            CAPSLog.e(Hw_sys.class, "Exception:" + ex.getMessage());
        }
        return rc;
    }

    /**
     * Besides answering, stores the result in startStandAlone for reboot; on an exception the
     * field keeps its previous value and false is returned.
     */
    public boolean isStandAlonePack(File file) {

        boolean rc;

        try {
            PackageInfo archPackageInfo;
            archPackageInfo = getContext().getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
            rc = archPackageInfo.packageName.equalsIgnoreCase("ru.valvaza.capsstalone");
            startStandAlone = rc;
            CAPSLog.e(Hw_sys.class, "rc:" + rc);
            return rc;

        } catch (Exception ex) {
            rc = false;
            CAPSLog.e(Hw_sys.class, "Exception:" + ex.getMessage());
        }
        return rc;
    }

    //endregion


    //region 		Пересмотреть

    /**
     * Возвращает имя мерчанта
     * Файл .c -> MERCHANT_NAME
     *
     * @return Строку с именем мерчанта
     */
    public String getMerchantName() {

        // Reads .c in the work directory as a properties file through a UTF-8 reader; a missing
        // file or absent key gives "".
        try (InputStream is = new FileInputStream(new File(capsEx.workDir(), ".c"));
             Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
            Properties props = new Properties();
            props.load(reader);
            return props.getProperty("MERCHANT_NAME", "");
        } catch (IOException ex) {
            CAPSLog.e(Hw_sys.class, "Exception:" + ex.getMessage());
        }

        return "";
    }

    /**
     * Возвращает TAX_NUMBER мерчанта
     * Файл .c -> TAX_NUMBER
     *
     * @return Строку с TAX_NUMBER мерчанта
     */
    public String getTAXNumber() {

        // Same .c file and decoding as getMerchantName, read again on every call; only the key
        // differs.
        try (InputStream is = new FileInputStream(new File(capsEx.workDir(), ".c"));
             Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
            Properties props = new Properties();
            props.load(reader);
            return props.getProperty("TAX_NUMBER", "");
        } catch (IOException ex) {
            CAPSLog.e(Hw_sys.class, "Exception:" + ex.getMessage());
        }

        return "";
    }


    /**
     * Возвращает список TID. Для каждого терминала своя папка child
     * Файл .c в папке child-.a -> TERMINAL_ID
     *
     * @return Строка со списко TID, разделенных запятой
     */
    public String getTID() {

        // Only the main work directory collects TIDs; a work directory whose path contains
        // "/child" returns "" at once.
        if (capsEx.workDir().contains("/child")) {
            CAPSLog.e(Hw_sys.class, "Not main caps" + capsEx.workDir());
            return "";
        }

        StringBuilder tid = new StringBuilder();

        try {

            FileFilter fileFilter;
            File cFile = new File(capsEx.workDir(), ".c");
            // Accepts the main .c file by case-insensitive path comparison and every subdirectory
            // whose path contains "/child", whose own .c file is read below.
            fileFilter = pathname -> (pathname.isFile()
                    && pathname.getPath().equalsIgnoreCase(cFile.getPath()))
                    || (pathname.isDirectory() && pathname.getPath().contains("/child"));

            Properties props = new Properties();

            File[] files = new File(capsEx.workDir()).listFiles(fileFilter);

            // Nothing matched or the directory could not be listed, so an empty string is
            // returned.
            if ((files == null) || (files.length == 0)) return tid.toString();

            for (File file : files) {

                if (file.isDirectory()) file = new File(file, ".c");
                // Loads from a raw InputStream, so Properties decodes these files as ISO-8859-1,
                // unlike the UTF-8 readers used by the other getters.
                try (InputStream is = new FileInputStream(file)) {
                    // Clearing before each load keeps a file without TERMINAL_ID from repeating
                    // the previous file's value.
                    props.clear();
                    props.load(is);
                    // Empty IDs are skipped and commas go only between entries: main "111" and one
                    // child "222" give "111,222", in listFiles order, which is not sorted.
                    if (!props.getProperty("TERMINAL_ID", "").isEmpty()) {
                        if (tid.length() != 0) tid.append(',');
                        tid.append(props.getProperty("TERMINAL_ID"));
                    }
                } catch (IOException ex) {
                    CAPSLog.e(Hw_sys.class, "IOException:" + ex.getMessage());
                }
            }
        } catch (Exception ex) {
            CAPSLog.e(Hw_sys.class, "Exception:" + ex.getMessage());
            return "";
        }
        return tid.toString();
    }

    /**
     * Возвращает пароль для входа в авторизованный режим
     * Файл .fpw -> PASSWD
     *
     * @return Строку с паролем
     */
    public String getAdminPassword() {

        // The file is read only while the cache is empty, so once a non-empty password is loaded
        // later changes to .fpw are not seen.
        if (adminPassword.isEmpty()) {
            try (InputStream is = new FileInputStream(new File(capsEx.workDir(), ".fpw"));
                 Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                Properties props = new Properties();
                props.load(reader);
                adminPassword = props.getProperty("PASSWD", "");
            } catch (IOException ex) {
                CAPSLog.e(Hw_sys.class, "Exception:" + ex.getMessage());
            }
        }
        return adminPassword;
    }

    public String getBank(String stDir) {

        String fileDir;

        // An empty argument selects the home directory; the bank value comes from prop.mh, and any
        // read error gives "".
        if (stDir.isEmpty()) fileDir = getHomeDir();
        else fileDir = stDir;

        try (InputStream is = new FileInputStream(new File(fileDir, "prop.mh"))) {
            Properties props = new Properties();
            props.load(is);
            return props.getProperty("bank", "");
        } catch (IOException ex) {
            CAPSLog.e(Hw_sys.class, "Error:" + ex.getMessage());
            return "";
        }
    }

    //endregion

    //region 		Определение версияп прошивки PTS CAPS

    /**
     * Проверка версии кандидата на обновление PTS CAPS
     *
     * @param file Путь к кандидату на обновление БПО
     * @return Результат проверки версии кандидата на обновление с версией текущего БПО на устройстве
     * True - новая версия больше текущей
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    private boolean verifyCAPSVersion(File file) {

        // The candidate passes only if its version code is higher than the installed package with
        // the fixed name and the build-number check passes. When that package is not installed,
        // .lncdate is deleted and the update is allowed; any other error refuses it.
        File lncDateFile = new File(infoDir, ".lncdate");
        boolean rc = true;

        try {
            PackageManager pm = context.getPackageManager();

            PackageInfo installedPack;
            PackageInfo candidatePack;

            installedPack = pm.getPackageInfo("ru.valvaza.capsservice", 0);
            candidatePack = pm.getPackageArchiveInfo(file.getPath(), 0);

            if ((installedPack == null) || (candidatePack == null)) {
                CAPSLog.e(Hw_sys.class, "Error get info");
                return false;
            }

            boolean verifyVersionCode = verifyVersionCode(installedPack, candidatePack);
            CAPSLog.i(Hw_sys.class, "verifyVersionCode:" + verifyVersionCode);

            boolean verifyBuildDate = verifyBuildDate(candidatePack, lncDateFile);
            CAPSLog.i(Hw_sys.class, "verifyBuildDate:" + verifyBuildDate);

            rc = verifyVersionCode && verifyBuildDate;

        } catch (PackageManager.NameNotFoundException ex) {
            CAPSLog.e(Hw_sys.class, "NameNotFoundException:" + ex.getMessage());
            if (lncDateFile.exists()) {
                if (!lncDateFile.delete())
                    CAPSLog.e(Hw_sys.class, "Error delete file:" + lncDateFile.getPath());
            }
            rc = true;
        } catch (Exception ex) {
            rc = false;
            CAPSLog.e(Hw_sys.class, "Error:" + ex.getMessage());
        }

        return rc;
    }

    /**
     * Compares the LNCDATE value with the four characters after the last dot of the candidate's
     * versionName. Example: versionName "3.1.1234" and LNCDATE "2000" give "1234", and "2000"
     * compared with "1234" is non-negative, so true. An empty LNCDATE or versionName passes.
     */
    private boolean verifyBuildDate(PackageInfo pi, File file) {

        String lncDate = getCAPSLicensesInfo(file);
        CAPSLog.i(Hw_sys.class, "lncDate:[" + lncDate + "]");

        if (lncDate.isEmpty()) return true;

        try {
            CAPSLog.i(Hw_sys.class, "candidate versionName:[" + pi.versionName + "]");
            if (pi.versionName.isEmpty()) return true;
        } catch (Exception ex) {
            CAPSLog.e(Hw_sys.class, "Error load versionName data:" + ex.getMessage());
            return true;
        }

        String succDate = pi.versionName.substring(pi.versionName.lastIndexOf('.') + 1,
                pi.versionName.lastIndexOf('.') + 1 + 4);

        CAPSLog.i(Hw_sys.class, "compareDate:" + succDate);

        return lncDate.compareToIgnoreCase(succDate) >= 0;
    }

    /**
     * Any read or parse failure yields "", which verifyBuildDate treats as a pass.
     */
    private String getCAPSLicensesInfo(File file) {

        String rc = "";
        try (InputStream is = new FileInputStream(file)) {
            Properties properties = new Properties();
            properties.load(is);
            rc = properties.getProperty("LNCDATE", "");
        } catch (Exception ex) {
            CAPSLog.e(Hw_sys.class, "Error:" + ex.getMessage());
        }
        return rc;
    }

    /**
     * Проверка версии кандидата на обновление PTS CAPS. Используя VersionCode
     *
     * @param curr Данные по текущего версии CAPS на устройстве
     * @param candidate Данные по версии CAPS-кандидата
     * @return Результат проверки версии кандидата на обновление с версией текущего БПО на устройстве
     * True - новая версия больше текущей
     */
    private boolean verifyVersionCode(PackageInfo curr, PackageInfo candidate) {

        // Strictly greater: an equal version code is refused.
        CAPSLog.i(Hw_sys.class, "curr:" + curr.versionCode + ", candidate:" + candidate.versionCode);
        return (candidate.versionCode > curr.versionCode);
    }

    //endregion


    //region 		Реализация обновления PTS Store

    /**
     * Установка PTS Store.
     *
     * Поток для проверки версии пакета PTS Store, которое хранится в assets
     * и последующего вызова для установки в случае необходимости установить
     * более свежую версию PTS Store
     */
    public void installUpdateService() {

        // Runs off the calling thread and is skipped for work directories containing "child". The
        // four asset names are tried in order and the first one copied is used; it is installed
        // only when newer or not yet installed, and the copy is deleted afterwards in either case.
        Thread tInstall = new Thread(() -> {

            if (capsEx.workDir().contains("child")) return;

            try {
                boolean result;

                File tmsPackFile = new File(capsEx.workDir(), "ptsstore_BY.apk");
                result = FS.copyAssetsFile(context, "ptsstore_BY.apk", tmsPackFile);

                if (!result) {
                    tmsPackFile = new File(capsEx.workDir(), "ptsstore_AB.apk");
                    result = FS.copyAssetsFile(context, "ptsstore_AB.apk", tmsPackFile);
                }

                if (!result) {
                    tmsPackFile = new File(capsEx.workDir(), "ptsstore_KZ.apk");
                    result = FS.copyAssetsFile(context, "ptsstore_KZ.apk", tmsPackFile);
                }

                if (!result) {
                    tmsPackFile = new File(capsEx.workDir(), "ptsstore_sign.apk");
                    result = FS.copyAssetsFile(context, "ptsstore_sign.apk", tmsPackFile);
                }

                if (!result) {
                    CAPSLog.e(Hw_sys.class, "Error: file not found");
                    return;
                }

                result = updateService_VerifyVersion(tmsPackFile);
                if (result) {

                    int rc = InstallApplication(tmsPackFile);
                    if (rc == 0) CAPSLog.i(Hw_sys.class, "Install ok");
                    else CAPSLog.i(Hw_sys.class, "Error install");
                }

                //Удаляем файл
                if (tmsPackFile.exists()) if (!tmsPackFile.delete())
                    CAPSLog.e(Hw_sys.class, "Error delete:" + tmsPackFile.getPath());
            } catch (Exception ex) {
                CAPSLog.e(Hw_sys.class, "Exception" + ex.getMessage());
            }
        });
        tInstall.start();
    }

    /**
     * True when the candidate's version code is higher or the store package is not installed; any
     * other failure gives false, so nothing is installed.
     */
    private boolean updateService_VerifyVersion(File file) {

        boolean rc;

        try {
            PackageManager pm = context.getPackageManager();

            PackageInfo installedPack;
            PackageInfo candidatePack;

            installedPack = pm.getPackageInfo("ru.valvaza.ptsstore", 0);
            candidatePack = pm.getPackageArchiveInfo(file.getPath(), 0);

            CAPSLog.i(Hw_sys.class, "Curr:" + installedPack.versionCode + ", New:" + candidatePack.versionCode);
            rc = candidatePack.versionCode > installedPack.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {

            CAPSLog.e(Hw_sys.class, "NameNotFoundException:" + ex.getMessage());
            rc = true;
        } catch (Exception ex) {

            CAPSLog.e(Hw_sys.class, "Exception:" + ex.getMessage());
            rc = false;
        }

        return rc;
    }

    /**
     * Завершение обновления
     *
     * @param file файл обновления PTS CAPS
     * @return Результат выполнения метода
     * True - успешно вызван сервис обновления
     * False - сервис обновления не вызван
     */
    private boolean updateServiceStarted(File file) {

        // Sends the staged file path to the update service and reports whether that service then
        // shows as running. If it does not, the file is deleted; a null or missing file gives
        // false without any intent.
        synchronized (this) {

            try {
                if ((file == null) || !file.exists()) return false;

                ArrayList<String> pack = new ArrayList<>();
                pack.add(file.getPath());

                CAPSLog.i(Hw_sys.class, "Call start service");

                // The explicit package is needed because Android rejects implicit intents for
                // starting services from API 21 on.
                context.startService(new Intent("ru.valvaza.update.START")
                                     .setPackage("ru.valvaza.ptsstore")
                                     .putStringArrayListExtra("candidate.list", pack));

                if (updateService_isRun()) return true;
                if (!file.delete()) {
                    CAPSLog.e(Hw_sys.class, "Error delete upd-file:" + file.getPath());
                }

            } catch (Exception ex) {
                CAPSLog.e(Hw_sys.class, "Exception:" + ex.getMessage());
            }

            return false;
        }
    }

    /**
     * Scans running services for the update-service class name, compared case-insensitively.
     */
    boolean updateService_isRun() {

        boolean rc = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("ru.valvaza.ptsstore.UpdateService".equalsIgnoreCase(service.service.getClassName())) {
                rc = true;
                break;
            }
        }

        if (rc) CAPSLog.i(Hw_sys.class, "Service run");
        else CAPSLog.e(Hw_sys.class, "Service NOT run");

        return rc;
    }

    //endregion


    private void blockCAPSOperations(boolean lock) {

        // Unlocking is immediate. Locking then polls isBusy every 100 ms for up to 30 s, logging
        // about once a second, and returns after the timeout even if the bridge is still busy.
        CAPSLog.i(Hw_sys.class, "block:" + lock);

        if (!lock) {
            nativeEx.blockOperations(false);
            return;
        }

        nativeEx.blockOperations(true);

        byte polls = 0;
        long timeBegin = SystemClock.uptimeMillis();
        boolean busy = nativeEx.isBusy();
        while ((busy) && (SystemClock.uptimeMillis() - timeBegin < 30000L)) {
            if ((polls % 10) == 0) CAPSLog.i(Hw_sys.class, "Wait");
            Sleep.set(100);
            polls++;
            busy = nativeEx.isBusy();
        }
    }

    /**
     * Identifies the update-service archive by exact, case-insensitive package name; an unreadable
     * archive gives false.
     */
    boolean isUpdateService(File file) {

        try {
            PackageInfo candidatePack = getContext().getPackageManager()
                                                    .getPackageArchiveInfo(file.getPath(), 0);

            return candidatePack.packageName.equalsIgnoreCase("ru.valvaza.ptsstore");
        } catch (Exception ex) {
            CAPSLog.e(Hw_sys.class, "Exception:" + ex.getMessage());
        }

        return false;
    }

    /**
     * Case-insensitive match of the archive's package name against specialApk; an unreadable
     * archive gives false.
     */
    private boolean isSpecialApk(File file) {

        boolean rc = false;
        try {
            PackageInfo candidatePack = getContext().getPackageManager()
                                                    .getPackageArchiveInfo(file.getPath(), 0);

            String currPack = candidatePack.packageName;
            for (String specPack : specialApk) {
                if (specPack.equalsIgnoreCase(currPack)) {
                    rc = true;
                    break;
                }
            }
        } catch (Exception ex) {
            CAPSLog.e(Hw_sys.class, "Exception:" + ex.getMessage());
        }
        return rc;
    }

    /**
     * Checks the version, makes sure updDir exists, and copies the archive there as
     * "app_<millis>.apk", e.g. app_1700000000000.apk. capsPack is replaced before the copy, so any
     * earlier pending reference is lost; on copy failure it is reset to null and -1 is returned.
     */
    private int selfUpdate(File file) {

        int rc = -1;
        try {
            if (!verifyCAPSVersion(file)) return rc;
            if (!FS.createDir(updDir.getPath())) {
                CAPSLog.e(Hw_sys.class, "Error create dir:" + updDir.getPath());
                return rc;
            }
            capsPack = new File(updDir, "app_" + System.currentTimeMillis() + ".apk");

            if (!FS.copyFile(file, capsPack)) {
                CAPSLog.e(Hw_sys.class, "Error copy:" + capsPack.getPath() + ", parent:" + file.getPath());
                capsPack = null;
            } else {
                if (!capsPack.setReadable(true, false))
                    CAPSLog.e(Hw_sys.class, "Error set readable:" + capsPack.getPath());
                if (!capsPack.setExecutable(true, false))
                    CAPSLog.e(Hw_sys.class, "Error set executable:" + capsPack.getPath());
                if (!capsPack.setWritable(true, true))
                    CAPSLog.e(Hw_sys.class, "Error set writable:" + capsPack.getPath());

                // The source archive is removed once the staged copy exists; a failed delete only
                // logs and does not change the result.
                if (!file.delete())
                    CAPSLog.e(Hw_sys.class, "Error delete" + file.getPath());

                if (capsPack != null) rc = 0;
            }
        } catch (Exception ex) {
            CAPSLog.e(Hw_sys.class, "Exception:" + ex.getMessage());
        }

        return rc;
    }

    /**
     * Treats the install as failed when the archive info is missing, the package is not installed,
     * or the installed version code differs from the archive's.
     */
    private boolean isFailedInstallation(PackageInfo pi) {

        boolean rc = false;
        try {
            if (pi == null) {
                CAPSLog.i(Hw_sys.class, "Arch PackInfo null");
                return true;
            }
            CAPSLog.i(Hw_sys.class, "ArchPack:" + pi.packageName + ", ArchVerCode:" + pi.versionCode);

            PackageInfo currPackInfo;
            currPackInfo = getContext().getPackageManager().getPackageInfo(pi.packageName, 0);

            CAPSLog.i(Hw_sys.class, "CurrVerCode:" + currPackInfo.versionCode);
            rc = currPackInfo.versionCode != pi.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            CAPSLog.e(API.class, "NameNotFoundException:" + ex.getMessage());
            rc = true;
        } catch (Exception ex) {
            CAPSLog.e(API.class, "Exception:" + ex.getMessage());
            rc = true;
        }

        return rc;
    }

    /**
     * False when the package can no longer be found, meaning it was removed; true when it is still
     * installed or the lookup fails for another reason.
     */
    private boolean isFailedUninstall(String packName) {

        boolean rc = false;
        try {
            CAPSLog.i(Hw_sys.class, "Pack:" + packName);
            getContext().getPackageManager().getPackageInfo(packName, 0);
            rc = getContext().getPackageManager().getPackageInfo(packName, 0) != null;
        } catch (PackageManager.NameNotFoundException ex) {
            CAPSLog.e(API.class, "NameNotFoundException:" + ex.getMessage());
        } catch (Exception ex) {
            CAPSLog.e(API.class, "Exception:" + ex.getMessage());
            rc = true;
        }

        return rc;
    }




    /**
     * These primitives return 0 on success, as RemoveApp and InstallApplication read their
     * results; HardReboot is expected not to return.
     */
    protected abstract int UninstallApp(String packName);
    protected abstract int InstallApk(File file);
    protected abstract void HardReboot();


    /**
     * Vendor device operations; this class only declares them and never calls them.
     */
    public abstract void Beep(byte tone, int time);
    public abstract int UpdateFirmware(File file);
    public abstract void getTermInfo(byte[] Buffer, int size);
    public abstract String getOSVer();
    public abstract String GSMIMEI(int slot);
    public abstract void ShutDown();
    public abstract boolean StatusBar_IsBlock();
    public abstract void StatusBar_Block(boolean block);
    public abstract boolean NavigationBar_IsVisible();
    public abstract void NavigationBar_Block(boolean block);
    public abstract void NavigationBar_Visible(boolean visible);
    public abstract int getDateTime(byte[] Buffer, int size);
    public abstract void setDateTime(byte[] Buffer);
    public abstract String GSMSim(int slot);
    public abstract int IsDebugTerminal();
    public abstract String getSN();
    public abstract String getModel();
    public abstract String getModelName();
    public abstract String getCutModelName();
    public abstract String getPN();
    public abstract String getDeviceVendor();
    public abstract String getPED();
    public abstract String getPUKOwner();
    public abstract int GetLogFile(File logFile, String logPrefix, String reportPath);
}
