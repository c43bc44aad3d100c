/*
 * Gives the parent transaction store its settings for this module: two database files under the
 * given home directory, the command types it watches and a thread group name. It only answers the
 * parent's getters; how the files and the list are used is decided in DbTransactions.
 */
package ru.valvaza.imlab.db;

import java.io.File;
import java.util.ArrayList;

import ru.valvaza.capskernel.command.eCommand;
import ru.valvaza.monitoring.db.DbTransactions;

/**
 * Транзакции для базы.
 */
abstract public class ImLabDBTransaction extends DbTransactions {
    private final File dbFile;
    private final File dbBridgeFile;
    /**
     * Holds the eight command types that getControlCommands returns; the same list instance is
     * handed out each time, so a caller's changes to it persist.
     */
    private final ArrayList<eCommand> allowCommand;

    public ImLabDBTransaction(File homeDir) {
        dbFile = new File(homeDir, "imLabTrans.db");
        dbBridgeFile = new File(homeDir, "imLabTrBridge.db");
        allowCommand = new ArrayList<>();
        allowCommand.add(eCommand.SALE);
        allowCommand.add(eCommand.CASH);
        allowCommand.add(eCommand.BALANCE);
        allowCommand.add(eCommand.REFUND);
        allowCommand.add(eCommand.REVERSAL);
        allowCommand.add(eCommand.AUTOREVERSAL);
        allowCommand.add(eCommand.AUTHORIZATION);
        allowCommand.add(eCommand.COMPLETION);
    }

    @Override
    protected File getDbFile() {
        return dbFile;
    }

    @Override
    protected File getDbBridgeFile() {
        return dbBridgeFile;
    }

    @Override
    protected ArrayList<eCommand> getControlCommands() {
        return allowCommand;
    }

    @Override
    protected String getThreadGroupName() {
        return "ImLabDbTransaction";
    }

}
