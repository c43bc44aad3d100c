/*
 * Adapts a list of BankItem objects to a ListView, drawing each one as a row with a delete check
 * box and an on/off switch, and writes their toggles back into the item for that row. The list is
 * kept by reference: getBankList returns it, and addBank, deleteOnChecked and updateList change it
 * in place, each then refreshing the view. Items marked with the check box stay in the list until
 * deleteOnChecked removes them. New banks get the smallest index from 1 that is not yet taken.
 */
package ru.valvaza.capskernel.multihost.manage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.Iterator;

import ru.valvaza.capskernel.R;
import ru.valvaza.capsutils.CAPSLog;

public class BanksInfo extends BaseAdapter {

    LayoutInflater inflater;
    Context context;
    final ArrayList<BankItem> bankList;


    public BanksInfo(Context context, ArrayList<BankItem> bankList){
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.bankList = bankList;
    }

    @Override
    public int getCount() {
        return bankList.size();
    }

    @Override
    public Object getItem(int position) {
        return bankList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids shift when items are removed.
        return position;
    }

    /**
     * Shared by every row; each view's tag holds its row position, so one listener can find the
     * right item even on recycled rows. Only the switch relabels itself on change.
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListener = (buttonView, isChecked) -> {
        int idView = buttonView.getId();
        if (idView == R.id.checkBoxDelete) {
            CAPSLog.e(BanksInfo.class, "checkBoxDelete:" + isChecked);
            BankItem bankItem = (BankItem) getItem((Integer) buttonView.getTag());
            bankItem.changeDelete(isChecked);
        } else if (idView == R.id.swState) {
            CAPSLog.e(BanksInfo.class, "swState:" + isChecked);
            BankItem bankItem = (BankItem) getItem((Integer) buttonView.getTag());
            bankItem.changeWorkState(isChecked);
            updateBtnState(buttonView);
        }
    };


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = inflater.inflate(R.layout.row_manage_caps, parent, false);
        }

        final BankItem bankItem = (BankItem)getItem(position);

        CheckBox cbDelete = view.findViewById(R.id.checkBoxDelete);
        cbDelete.setText(bankItem.getName());
        // Tag must point at the current row before setChecked fires a recycled listener
        cbDelete.setTag(position);
        cbDelete.setChecked(bankItem.isDelete());
        cbDelete.setOnCheckedChangeListener(checkedChangeListener);

        Switch swState = view.findViewById(R.id.swState);
        swState.setOnCheckedChangeListener(checkedChangeListener);
        // As with the check box, the position tag is set before setChecked, because the listener
        // already attached may fire.
        swState.setTag(position);
        swState.setChecked(bankItem.getWorkState());
        // Called directly because setChecked fires no change event when the value is unchanged, so
        // a freshly inflated or unchanged switch still gets the label and colour for its state.
        updateBtnState(swState);

        return view;
    }

    private void updateBtnState(CompoundButton buttonView) {
        if (buttonView.isChecked()){
            buttonView.setTextColor(context.getResources().getColor(R.color.color_switch_on_green));
            buttonView.setText(context.getResources().getText(R.string.Btn_SwitchOn_Text));
        } else {
            buttonView.setTextColor(context.getResources().getColor(R.color.color_switch_off_red));
            buttonView.setText(context.getResources().getText(R.string.Btn_SwitchOff_Text));
        }
    }

    // Finds the smallest index starting from the given one that no bank uses yet
    private int getFreeIndex(int index){
        // On a match it increments the index and rescans the whole list recursively, then stops,
        // since the recursive call already returned a free value; with indices 1, 2 and 4,
        // getFreeIndex(1) goes from 1 to 2 to 3 and returns 3.
        for (BankItem bankItem : bankList) {
            if (bankItem.getIndex() == index) {
                index++;
                index = getFreeIndex(index);
                break;
            }
        }
        return index;
    }

    public boolean deleteOnChecked(){
        boolean isElementsDeleted = false;
        // Locks the shared list while iterating; removing through the iterator avoids the
        // ConcurrentModificationException that a direct remove inside the loop would throw.
        synchronized (bankList) {
            try {
                Iterator<BankItem> iterator = bankList.iterator();
                while (iterator.hasNext()){
                    BankItem bankItem = iterator.next();
                    if (bankItem.isDelete()){
                        iterator.remove();
                        isElementsDeleted = true;
                    }
                }
                // Refreshes even when nothing was removed; the return value tells the caller
                // whether anything was.
                notifyDataSetChanged();
            } catch (Exception exception){
                // On failure the error is only logged; items removed before it stay removed, and
                // the returned flag still reports them.
                CAPSLog.e(BanksInfo.class, "Exception:" + exception.getMessage());
            }
        }
        return isElementsDeleted;
    }

    public ArrayList<BankItem> getBankList(){
        return bankList;
    }

    /**
     * Uses only the passed list, not this adapter's, and keeps its order.
     */
    public ArrayList<String> getListNameBanks(ArrayList<BankItem> bankItemArrayList){
        ArrayList<String> listNameBank = new ArrayList<>();
        for (BankItem bankItem : bankItemArrayList) {
            listNameBank.add(bankItem.getName());
        }
        return listNameBank;
    }

    public void addBank(String nameBank){
        // Names are not checked for duplicates; each new bank starts enabled and unmarked and
        // takes the lowest free index, so with indices 1 and 3 it gets 2.
        bankList.add(new BankItem(nameBank, true, getFreeIndex(1)));
        notifyDataSetChanged();
    }

    public void updateList(ArrayList<BankItem> bankModifyList){
        // Clears and refills the same list object instead of replacing it, so anyone holding it
        // through getBankList sees the new contents.
        bankList.clear();
        bankList.addAll(bankModifyList);
        notifyDataSetChanged();
    }

}
