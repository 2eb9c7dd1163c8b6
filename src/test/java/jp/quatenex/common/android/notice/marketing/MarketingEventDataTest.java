/*
 * Checks how the marketing models read JSON: the list takes count, lastRv and notifications from
 * the nested "result" object, skips null entries and keeps unmapped fields as raw JSON, while each
 * target has to parse whole or the event parse throws.
 */
package jp.quatenex.common.android.notice.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarketingEventDataTest {

    @Test
    public void listParsesEachEventFromTheResultObject() throws Exception {
        MarketingEventListData list = new MarketingEventListData().parseToModel("{\"count\":9,\"result\":{\"count\":2,\"lastRv\":7,"
                + "\"notifications\":[{\"id\":11,\"title\":\"Sale\",\"dpi\":{\"xhdpi\":\"a.png\"}},null,{\"id\":12,\"repeat\":true}]}}");
        // The top-level count of 9 is ignored; 2 comes from the "result" object.
        assertEquals(2, list.count);
        assertEquals(7, list.lastRv);
        // The array has three entries but the null one is dropped, so the second event is the one
        // with id 12.
        assertEquals(2, list.notifications.size());
        assertEquals("Sale", list.notifications.get(0).title);
        assertEquals("a.png", list.notifications.get(0).dpi.get("xhdpi"));
        // The dpi object is also kept as its raw JSON text under its key.
        assertEquals("{\"xhdpi\":\"a.png\"}", list.notifications.get(0).reserveMap.get("dpi"));
        assertEquals(true, list.notifications.get(1).repeat);
    }

    @Test
    public void targetsAreReadWholeOrFailTheEvent() throws Exception {
        MarketingEventData event = new MarketingEventData().parseToModel("{\"id\":1,\"targets\":["
                + "{\"type\":\"country\",\"value\":\"JP\",\"condition\":\"include\"},{\"type\":\"os\",\"value\":\"14\",\"condition\":\"over\"}]}");
        assertEquals(2, event.getTargets().size());
        assertEquals("os", event.getTargets().get(1).getType());
        assertEquals("14", event.getTargets().get(1).getValue());
        assertEquals("include", event.getTargets().get(0).getCondition());
        // With no "targets" key the targets are null, not an empty list.
        assertNull(new MarketingEventData().parseToModel("{\"id\":2}").getTargets());
        try {
            // A target without "condition" makes the whole parse throw JSONException.
            new MarketingEventData().parseToModel("{\"id\":3,\"targets\":[{\"type\":\"country\",\"value\":\"JP\"}]}");
            fail();
        } catch (JSONException expected) {
        }
        try {
            // A target that is a string instead of an object throws ClassCastException.
            new MarketingEventData().parseToModel("{\"id\":4,\"targets\":[\"country\"]}");
            fail();
        } catch (ClassCastException expected) {
        }
    }
}
