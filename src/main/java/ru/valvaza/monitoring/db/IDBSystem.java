/*
 * Declares a single updateData operation for database-backed components.
 */
package ru.valvaza.monitoring.db;

public interface IDBSystem {

    void updateData();

}
