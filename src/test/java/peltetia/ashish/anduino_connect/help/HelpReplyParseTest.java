/*
 * Checks that DownloadWebpageTask hands its listener the object under "table" from a reply wrapped
 * in a help(...) call with a comment before it, and hands null when the reply cannot be parsed.
 */
package peltetia.ashish.anduino_connect.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpReplyParseTest {
    @Test
    public void wrappedReplyGivesTheInnerTableAndFailuresGiveNull() throws Exception {
        List<JSONObject> got = new ArrayList<>();
        DownloadWebpageTask task = new DownloadWebpageTask(got::add);
        task.onPostExecute("/*x*/ help({\"table\":{\"rows\":[{\"c\":[{\"v\":7},{\"v\":\"Head\"},{\"v\":\"link\"}]}]}});\n");
        JSONObject cell = got.get(0).getJSONArray("rows").getJSONObject(0).getJSONArray("c").getJSONObject(2);
        assertEquals("link", cell.getString("v"));
        task.onPostExecute("no");
        assertNull(got.get(1));
        // Fewer than two '{': reported as a failure.
        task.onPostExecute("{}");
        // Three replies gave three callbacks, so a failed parse is still reported to the listener
        // rather than dropped.
        assertEquals(3, got.size());
        assertNull(got.get(2));
    }
}
