package cpdt.client.dbupdate.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cpdt.client.dbupdate.DBUpdateProcessor;
import cpdt.client.exception.ClientCommonException;
import cpdt.client.exception.ClientCommonExceptionId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DBUpdaterImplTest {

    private final List<String> calls = new ArrayList<>();

    /**
     * Records each call; with fails set, both its run and its cleanup throw.
     */
    private DBUpdateProcessor processor(String name, boolean fails) {
        return new DBUpdateProcessor() {
            @Override
            public void makeChangesIfRequired() {
                calls.add("run " + name);
                if (fails) {
                    throw new ClientCommonException(ClientCommonExceptionId.CLIENT_DATABASE_CONVERSION_ERROR);
                }
            }

            @Override
            public void cleanup() {
                calls.add("cleanup " + name);
                if (fails) {
                    throw new IllegalStateException("cleanup failed");
                }
            }
        };
    }

    @Test
    public void stopsAtTheFailingStepAndStillCleansUpEveryStep() {
        // b fails, so c must never run, yet all three are cleaned up in list order.
        DBUpdaterImpl updater = new DBUpdaterImpl(Arrays.asList(processor("a", false), processor("b", true), processor("c", false)));
        try {
            updater.updateClientDatabase();
            fail("the failing step must stop the conversion");
        } catch (ClientCommonException e) {
            assertEquals(Arrays.asList("run a", "run b", "cleanup a", "cleanup b", "cleanup c"), calls);
        }
    }

}
