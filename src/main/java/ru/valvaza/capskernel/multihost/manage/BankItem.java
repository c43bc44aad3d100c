/*
 * Holds one bank's name and fixed index plus two flags: a deletion mark that starts false, and an
 * on/off work state.
 */
package ru.valvaza.capskernel.multihost.manage;

public class BankItem {
    private final int propIndex;
    private final String name;
    private boolean delete;
    private boolean workState;

    public BankItem(String name, boolean workState, int index){
        this.propIndex = index;
        this.name = name;
        this.workState = workState;
        delete = false;
    }

    public boolean isDelete() {
        return delete;
    }

    /*package*/ void changeDelete(boolean flag) {
        delete = flag;
    }

    /*package*/ void changeWorkState(boolean workState){
        this.workState = workState;
    }

    public boolean getWorkState() {
        return workState;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return propIndex;
    }
}
