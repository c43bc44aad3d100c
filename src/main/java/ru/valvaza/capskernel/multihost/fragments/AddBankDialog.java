/*
 * Shows a modal, multi-select list of bank names and reports the user's choice back to the hosting
 * activity. The views are looked up while the dialog is built, so showList and showInfo work only
 * after onCreateDialog has run. The host first sees a loading area, then either fills the list
 * with showList or hides the spinner and shows a message with showInfo. Add passes the checked
 * names to the activity's DialogListener, and either button closes the dialog.
 */
package ru.valvaza.capskernel.multihost.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import ru.valvaza.capskernel.R;
import ru.valvaza.capsutils.CAPSLog;

public class AddBankDialog extends DialogFragment implements View.OnClickListener{

    /**
     * Captured in onCreateDialog and later reused as the context for the list adapter in showList.
     */
    private Activity activity;
    private ProgressBar progressBar;
    private TextView textView;
    private ListView listView;
    private DialogListener dialogListener;
    private ListAdapter adapter;
    private LinearLayout progressBarLL;
    private LinearLayout buttonsLL;

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        activity = getActivity();

        // Without an activity no layout can be built, so the default dialog is returned and every
        // view field stays null.
        if (activity == null) {
            CAPSLog.e(AddBankDialog.class, "Activity null");
            return super.onCreateDialog(savedInstanceState);
        }

        View view = getLayoutInflater().inflate(R.layout.mh_add_bank_dialog, activity.findViewById(R.id.CL_loadBankDialog));
        progressBarLL = view.findViewById(R.id.lL_ProgBar);
        progressBar = view.findViewById(R.id.progBar_LoadList);
        textView = view.findViewById(R.id.progBar_TextLoadList);
        listView = view.findViewById(R.id.listView_Banks);
        buttonsLL = view.findViewById(R.id.buttons_LL);

        Button btnCancel = view.findViewById(R.id.btn_Exit);
        Button btnAdd = view.findViewById(R.id.btn_Add);
        btnCancel.setOnClickListener(this);
        btnAdd.setOnClickListener(this);

        // In multiple-choice mode the ListView tracks each row's checked state itself, which
        // onClick reads back by position.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        return builder.create();
    }


    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        super.show(manager, tag);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement DialogListener; otherwise the cast fails, the error
            // is only logged and the listener stays null.
            dialogListener = (DialogListener) context;
        } catch (ClassCastException e){
            CAPSLog.e(AddBankDialog.class, "DialogListener not implement");
        }
    }

    public void showList(ArrayList<String> bankItemArrayList){

        // Swaps the loading area for the action buttons once the names have arrived.
        progressBarLL.setVisibility(View.GONE);
        buttonsLL.setVisibility(View.VISIBLE);

        // The adapter keeps the given order, so a row position maps straight to an index in
        // bankItemArrayList.
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_checked, bankItemArrayList);
        listView.setAdapter(adapter);

    }

    public void showInfo(String text){

        // Hides only the spinner and keeps its text view, so the message takes the place of the
        // loading text.
        progressBar.setVisibility(View.GONE);
        textView.setText(text);

    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_Add){
            ArrayList<String> bankNames = new ArrayList<>();

            SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
            for (int i = 0; i < checkedPositions.size() ; i++) {
                // The array can hold rows that were checked and then unchecked, stored as false,
                // so only true entries are kept; for example {0:true, 1:false, 2:true} yields the
                // names at rows 0 and 2.
                if(checkedPositions.valueAt(i)){
                    bankNames.add((String) adapter.getItem(checkedPositions.keyAt(i)));
                }
            }
            dialogListener.checkedBanks(bankNames);
        }

        // Reached for both Add and Cancel, so each button closes the dialog, Add only after the
        // selection is delivered.
        dismiss();

    }


    /**
     * Resolved from the host activity in onAttach; checkedBanks gets the selected names in
     * ascending row order, or an empty list when nothing is checked.
     */
    public interface DialogListener{

        void checkedBanks(ArrayList<String> arrayList);

    }

}
