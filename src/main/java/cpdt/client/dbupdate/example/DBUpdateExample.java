package cpdt.client.dbupdate.example;

import cpdt.client.dbupdate.DBUpdateProcessor;
import cpdt.client.dbupdate.impl.AbstractBaseDBUpdateProcessorImpl;
import cpdt.client.dbupdate.impl.DBUpdaterImpl;
import cpdt.client.dbupdate.processors.AddDRCategory;
import cpdt.client.dbupdate.processors.AddDRColsForSorting;
import cpdt.client.dbupdate.processors.AddOrderIdCol;
import cpdt.client.dbupdate.processors.Conv1_0to1_1;
import cpdt.client.dbupdate.processors.PurgeLocalData;
import cpdt.client.dbupdate.processors.UpdateBarcodeItemKey;
import cpdt.client.dbupdate.processors.UpdateCacheTables;
import cpdt.client.dbupdate.processors.UpdateDeviceConfiguration;
import cpdt.client.dbupdate.processors.UpdateLocalAddressBook;
import cpdt.client.dbupdate.processors.UpdateUaDiEditTable;
import cpdt.client.dbupdate.processors.UpdateUnplugged;
import cpdt.client.user.dao.CredentialCacheDao;
import cpdt.domain.mapper.JavaXMLMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.derby.jdbc.EmbeddedDataSource;

/**
 * Converts an existing client Derby database, as the client does at each start.
 * Usage: DBUpdateExample DATABASE_DIRECTORY
 */
public class DBUpdateExample {

    public static void main(String[] args) {
        // Nothing here sets createDatabase, so the directory given as the only argument must
        // already hold a Derby database.
        EmbeddedDataSource dataSource = new EmbeddedDataSource();
        dataSource.setDatabaseName(args[0]);

        JavaXMLMapper javaXmlMapper = new JavaXMLMapper();
        // UpdateUnplugged reads CREDENTIAL_CACHE through this DAO, so it must use the same data
        // source as the steps.
        CredentialCacheDao credentialCacheDao = new CredentialCacheDao();
        credentialCacheDao.setDataSource(dataSource);
        UpdateUnplugged updateUnplugged = new UpdateUnplugged(javaXmlMapper);
        updateUnplugged.setCredentialCacheDao(credentialCacheDao);

        // The order follows what each step needs from the ones before it.
        List<AbstractBaseDBUpdateProcessorImpl> steps = Arrays.asList(new Conv1_0to1_1(), new UpdateCacheTables(),
                new AddDRCategory(javaXmlMapper), new AddDRColsForSorting(javaXmlMapper), new UpdateLocalAddressBook(),
                new UpdateUaDiEditTable(), updateUnplugged, new UpdateBarcodeItemKey(), new AddOrderIdCol(),
                new UpdateDeviceConfiguration(), new PurgeLocalData());
        // Each step needs the data source before the updater runs it.
        for (AbstractBaseDBUpdateProcessorImpl step : steps) {
            step.setDataSource(dataSource);
        }
        // Copied into a new list because a List of the base class is not a List<DBUpdateProcessor>
        // under Java generics.
        new DBUpdaterImpl(new ArrayList<DBUpdateProcessor>(steps)).updateClientDatabase();
    }

}
