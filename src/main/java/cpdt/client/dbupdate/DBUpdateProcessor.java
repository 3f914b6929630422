/*
 * Contract for one database conversion step and its post-run cleanup.
 */
package cpdt.client.dbupdate;

public interface DBUpdateProcessor {

    void makeChangesIfRequired();

    void cleanup();

}
