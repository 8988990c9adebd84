/*
 * Robolectric test of how Bikes is stored in shared preferences: a record saved for one MAC is
 * found by that MAC only, loads back its PIN and name, and is gone once deleted.
 */
package it.zalvanex.bikeplus.model;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BikesTest {

    @Test
    public void aBikeSavedForOneMacIsFoundForItOnlyUntilDeleted() {
        Context context = RuntimeEnvironment.getApplication();
        Bikes bike = new Bikes();
        bike.MAC = "001A7DDA7113";
        bike.BikeName = "BikePlus 1";
        bike.PIN = "0042";
        bike.saveIntoSharedPreferences(context);

        Bikes other = new Bikes();
        other.MAC = "001A7DDA7114";
        // A neighbouring MAC must not match the saved record.
        assertFalse(other.isAlreadySaveIntoSharedPreferences(context));

        Bikes found = new Bikes();
        found.MAC = "001A7DDA7113";
        assertTrue(found.isAlreadySaveIntoSharedPreferences(context));
        // Loads by the MAC given as an argument into a fresh object, which must get the saved PIN
        // and name back.
        found.retrieveFromSharedPreferences(context, "001A7DDA7113");
        assertEquals("0042", found.PIN);
        assertEquals("BikePlus 1", found.BikeName);

        bike.deleteFromSharedPreferences(context);
        // Deleting through the first object removes the record the second one was finding.
        assertFalse(found.isAlreadySaveIntoSharedPreferences(context));
    }
}
