/*
 * Single entry point that brings the client database schema up to date.
 */
package cpdt.client.dbupdate;

public interface DBUpdater {
    
    void updateClientDatabase();
    
}
