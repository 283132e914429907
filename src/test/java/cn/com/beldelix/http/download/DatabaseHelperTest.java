/*
 * Checks that DatabaseHelper keeps one set of per-thread downloaded lengths for each URL: a later
 * save replaces the earlier set, an update changes it, a delete removes it, and other URLs stay
 * untouched.
 */
package cn.com.beldelix.http.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * Maps thread ids, starting at 1, to their lengths; lengths(5, 6, 7) gives {1=5, 2=6, 3=7}.
     */
    private static Map<Integer, Integer> lengths(int... threadLengths) {
        Map<Integer, Integer> map = new HashMap<>();
        for (int i = 0; i < threadLengths.length; i++) {
            map.put(i + 1, threadLengths[i]);
        }
        return map;
    }

    @Test
    public void savedLengthsAreReplacedUpdatedAndDeletedPerPath() {
        DatabaseHelper databaseHelper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        databaseHelper.saveDownloadLog("http://a/x", lengths(5, 6, 7));
        databaseHelper.saveDownloadLog("http://a/y", lengths(1));
        // Saving two threads over three shows that the old third entry is dropped, not merged.
        databaseHelper.saveDownloadLog("http://a/x", lengths(0, 0));
        assertEquals(lengths(0, 0), databaseHelper.getDownloadLog("http://a/x"));

        databaseHelper.updateDownloadLog("http://a/x", lengths(10, 20));
        assertEquals(lengths(10, 20), databaseHelper.getDownloadLog("http://a/x"));

        databaseHelper.deleteDownloadLog("http://a/x");
        assertTrue(databaseHelper.getDownloadLog("http://a/x").isEmpty());
        assertEquals(lengths(1), databaseHelper.getDownloadLog("http://a/y"));
    }
}
