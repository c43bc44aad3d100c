/*
 * Lets a user edit the banks kept in conf.mh as BANK_n and STATE_n entries. onCreate reads the web
 * config path and the maximum number of services from the intent, then loads the stored banks into
 * a list adapter. Menu actions change only the on-screen list until Apply or Restore writes it
 * back through saveChangeData. Add fetches bank names from the server on a background thread and
 * shows them in a dialog. checkedBanks, the dialog listener method, adds each given name to the
 * list. Exit tells the payment service that configuration is done.
 */
package ru.valvaza.capskernel.multihost.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Properties;

import ru.valvaza.capskernel.R;
import ru.valvaza.capskernel.multihost.CONSTANTS;
import ru.valvaza.capskernel.multihost.MultiHostSystemManager;
import ru.valvaza.capskernel.multihost.exchange.BINClient;
import ru.valvaza.capskernel.multihost.fragments.AddBankDialog;
import ru.valvaza.capskernel.multihost.manage.BankItem;
import ru.valvaza.capskernel.multihost.manage.BanksInfo;
import ru.valvaza.capsutils.CAPSLog;

public class MultiHostSettingActivity extends AppCompatActivity implements AddBankDialog.DialogListener {


    private BanksInfo bankContainer;
    private ArrayList<BankItem> listCurrBanks;
    private AddBankDialog addBankDialog;
    /**
     * Set from the maxServices extra, default 1; bank indices 1 to maxBank - 1 are read and
     * cleared.
     */
    private int maxBank;
    /**
     * Created on the first Add and reused after that.
     */
    private BINClient binClient;
    private String webConfigPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        setContentView(R.layout.mh_manage_activity);
        ListView lvMain;

        binClient = null;
        Intent intent = getIntent();
        // Path of the web configuration file that Add later gives to BINClient.
        webConfigPath = intent.getStringExtra(CONSTANTS.EXCHANGE_VARIABLE.webConfig.name());
        // With the default of 1, getWorkBanks reads no bank at all.
        maxBank = intent.getIntExtra(CONSTANTS.EXCHANGE_VARIABLE.maxServices.name(),1);

        listCurrBanks = getWorkBanks();
        bankContainer = new BanksInfo(this,listCurrBanks);
        lvMain = findViewById(R.id.listView);
        // Multiple choice lets several rows be checked for Delete.
        lvMain.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lvMain.setAdapter(bankContainer);
        // Reloaded so this snapshot is a separate list from the one given to the adapter. Restore
        // puts it back.
        listCurrBanks = getWorkBanks();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mh_manage, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        CAPSLog.e(MultiHostSettingActivity.class, "onOptionsItemSelected");
        if (item.getItemId() == R.id.menu_exit) {
            return clickMenuExit();
        } else if (item.getItemId() == R.id.restore) {
            return clickMenuRestore();
        } else if (item.getItemId() == R.id.apply) {
            return clickMenuApply();
        } else if (item.getItemId() == R.id.del) {
            return clickMenuDelete();
        } else if (item.getItemId() == R.id.add) {
            return clickMenuAdd();
        }
        else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void checkedBanks(ArrayList<String> list) {

        for( String bankName : list){
            CAPSLog.e(MultiHostSettingActivity.class, "Bank:" + bankName);
            bankContainer.addBank(bankName);
        }

    }
    /**
     * A state counts as working when it is missing or equals WORK in any case. Example: maxBank 3
     * with BANK_1=A, STATE_1=STOP and BANK_2=B with no STATE_2 gives A stopped at index 1 and B
     * working at index 2; a BANK_3 entry is not read.
     */
    private ArrayList<BankItem> getWorkBanks(){
        ArrayList<BankItem> result = new ArrayList<>();
        String workDir = "/data/data/" + this.getPackageName() + "/files/";
        Properties properties = MultiHostSystemManager.getConfigurationProperty(workDir);
        for(int i = 1; i < maxBank; i++){
            if(properties.containsKey(CONSTANTS.CONFIGURATION_FILE_PROPERTY.BANK + "_" + i))
                result.add(new BankItem(properties.getProperty(CONSTANTS.CONFIGURATION_FILE_PROPERTY.BANK + "_" + i),
                        properties.getProperty(CONSTANTS.CONFIGURATION_FILE_PROPERTY.WORK_STATE + "_" + i,"WORK").equalsIgnoreCase("WORK"),
                        i));
        }
        return result;
    }
    /**
     * Returns false only when an exception escapes; a write error inside updateConfigurationFile
     * is logged there, and the method still returns true.
     */
    private boolean saveChangeData(){
        try {
            String workDir = "/data/data/" + this.getPackageName() + "/files/";
            Properties properties = MultiHostSystemManager.getConfigurationProperty(workDir);
            // All indexed entries in range are removed first, so a bank dropped from the list also
            // leaves the file.
            for(int i = 1; i < maxBank; i++) {
                properties.remove(CONSTANTS.CONFIGURATION_FILE_PROPERTY.BANK + "_" + i);
                properties.remove(CONSTANTS.CONFIGURATION_FILE_PROPERTY.WORK_STATE + "_" + i);
            }
            // Checked rows are removed before writing, so saving also deletes them.
            bankContainer.deleteOnChecked();
            for (BankItem bank : bankContainer.getBankList()){
                properties.put(CONSTANTS.CONFIGURATION_FILE_PROPERTY.BANK + "_" + bank.getIndex(), bank.getName());
                properties.put(CONSTANTS.CONFIGURATION_FILE_PROPERTY.WORK_STATE + "_" + bank.getIndex(), bank.getWorkState() ? "WORK":"STOP");
            }

            MultiHostSystemManager.updateConfigurationFile(workDir,properties,"UpdateWorkBanks");
            return true;
        } catch (Exception e) {
            CAPSLog.e(MultiHostSettingActivity.class, "Exception:" + e.getMessage());
            return false;
        }

    }

    /**
     * On Yes the service is started with capsProperty.mhConfigured set to true and the activity
     * finishes; nothing is saved here.
     */
    private boolean clickMenuExit() {
        AlertDialog.Builder  dialog_builder = new AlertDialog.Builder(MultiHostSettingActivity.this);
        dialog_builder.setMessage("Закончить настройку и выйти?");

        dialog_builder.setPositiveButton(getResources().getText(R.string.DialogButton_Yes), (dialog, id) -> {
            startService(
                    new Intent()
                            .setAction("ru.valvaza.action.payment_service")
                            .setComponent(new ComponentName("ru.valvaza.capsservice", "ru.valvaza.capsservice.CAPSService"))
                            .putExtra("capsProperty.mhConfigured", true)
            );
            finish();
            return;
        });

        dialog_builder.setNegativeButton(getResources().getText(R.string.DialogButton_No), (dialog, id) -> {
            dialog.dismiss();
        });

        dialog_builder.show();

        return true;
    }

    private boolean clickMenuRestore(){
        CAPSLog.i(MultiHostSettingActivity.class, "click restore");
        AlertDialog.Builder  dialog_builder = new AlertDialog.Builder(MultiHostSettingActivity.this);
        dialog_builder.setMessage("Восстановить начальную конфигурацию?");

        dialog_builder.setPositiveButton(getResources().getText(R.string.DialogButton_Yes), (dialog, id) -> {
            // Puts back the list loaded in onCreate and writes it at once. The snapshot is read
            // again, so the rows now shown share no items with it.
            bankContainer.updateList(listCurrBanks);
            saveChangeData();
            listCurrBanks = getWorkBanks();
        });

        dialog_builder.setNegativeButton("Выход", (dialog, id) -> {
            dialog.dismiss();
        });

        dialog_builder.show();
        return true;
    }
    private boolean clickMenuApply(){
        CAPSLog.i(MultiHostSettingActivity.class, "click apply");
        // Compares with the banks saved in conf.mh now. Uses ArrayList.equals, so element order
        // and BankItem equality decide whether there is anything to save.
        if( getWorkBanks().equals(bankContainer.getBankList())){
            CAPSLog.i(MultiHostSettingActivity.class, "Lists equals");
            return true;
        }

        // The dialog has only a save button; dismissing it leaves the file as it was.
        AlertDialog.Builder  dialog_builder = new AlertDialog.Builder(MultiHostSettingActivity.this);
        dialog_builder.setMessage("Сохранить изменения?");

        dialog_builder.setPositiveButton("Сохранить", (dialog, id) -> {
            String textToast = saveChangeData() ? "Изменения успешно сохранены":"Ошибка!!!" ;
            Toast toast = Toast.makeText(getApplicationContext(), textToast, Toast.LENGTH_LONG);
            toast.show();
        });
        dialog_builder.show();
        return true;
    }
    /**
     * Removes checked rows from the screen only; the file changes on Apply. A false result from
     * deleteOnChecked shows a toast.
     */
    private boolean clickMenuDelete(){
        CAPSLog.i(MultiHostSettingActivity.class, "click delete");
        if (!bankContainer.deleteOnChecked()) {
            Toast toast = Toast.makeText(this, "Нет выбраных элементов", Toast.LENGTH_LONG);
            toast.show();
        }
        return true;
    }

    /**
     * The dialog is shown first and filled later: the server call runs on a new thread, and each
     * dialog update is posted with runOnUiThread.
     */
    private synchronized boolean clickMenuAdd(){
        CAPSLog.i(MultiHostSettingActivity.class, "click add");

        addBankDialog = new AddBankDialog();
        addBankDialog.show(getSupportFragmentManager(), "AddBank");
        new Thread(() -> {
            if(binClient == null)
                binClient = new BINClient(webConfigPath);
            ArrayList<String> listBank = binClient.getBankList();
            // A null or empty list ends the thread after showing an error in the dialog.
            if(listBank == null || listBank.isEmpty()){
                runOnUiThread(() -> {
                    addBankDialog.showInfo(getString(R.string.ErrorGetListBank));
                });
                return;
            }
            // Names already in the adapter are dropped; for example, a server list of A, B, C with
            // A shown leaves B and C.
            listBank.removeAll(bankContainer.getListNameBanks(bankContainer.getBankList()));
            if(listBank.isEmpty()){
                runOnUiThread(() -> {
                    addBankDialog.showInfo(getString(R.string.ErrorListBankEmpty));
                });
                return;
            }
            runOnUiThread(()->{
                addBankDialog.showList(listBank);
            });
        }).start();

        return true;
    }
}
