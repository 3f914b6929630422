/*
 * Runs a list of conversion processors in list order, then calls cleanup on every one of them even
 * when a processor throws.
 */
package cpdt.client.dbupdate.impl;

import cpdt.client.dbupdate.DBUpdateProcessor;
import cpdt.client.dbupdate.DBUpdater;

import java.util.List;

public class DBUpdaterImpl implements DBUpdater {

    private List<DBUpdateProcessor> processors;

    public DBUpdaterImpl(List<DBUpdateProcessor> processors) {
        this.processors = processors;
    }

    @Override
    public void updateClientDatabase() {
        // A null list makes the update a no-op.
        if (processors != null) {
            try {
                for (DBUpdateProcessor processor : processors) {
                    // The first exception stops the later processors and propagates once cleanup
                    // has run.
                    processor.makeChangesIfRequired();
                }
            } finally {
                for (DBUpdateProcessor processor : processors) {
                    // Cleanup failures are swallowed so one failing processor does not stop the
                    // rest from being cleaned up.
                    try {
                        processor.cleanup();
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        }
    }
}
