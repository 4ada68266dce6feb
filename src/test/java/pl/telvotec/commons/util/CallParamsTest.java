/*
 * Checks under Robolectric that CallParams iterates its pairs in the order they were added, with
 * numbers and booleans turned into text. It also checks that a name may appear twice, and that
 * remove drops every pair with that name.
 */
package pl.telvotec.commons.util;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CallParamsTest {

    @Test
    public void keepsValuesAsTextAndRemovesEveryPairOfAName() {
        CallParams params = new CallParams("q", "cats");
        params.add("page", 2);
        params.add("safe", true);
        params.add("q", "dogs");
        assertEquals(Arrays.asList("q=cats", "page=2", "safe=true", "q=dogs"), pairs(params));

        // Both "q" pairs go, the first and the last, while the pairs between them keep their
        // order.
        params.remove("q");
        assertEquals(Arrays.asList("page=2", "safe=true"), pairs(params));
    }

    /**
     * Flattens the iterated pairs to "name=value" strings, so a whole sequence, order included,
     * can be compared in one assert.
     */
    private static List<String> pairs(CallParams params) {
        List<String> result = new ArrayList<>();
        for (NameValuePair pair : params) {
            result.add(pair.getName() + "=" + pair.getValue());
        }
        return result;
    }
}
