package dhq.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dhq.cloudcamera.Host;
import dhq.common.api.APIBase;
import dhq.common.data.FuncResult;
import dhq.common.data.SystemSettings;
import dhq.common.util.ApplicationBase;
import dhq.common.util.StringUtil;

@RunWith(RobolectricTestRunner.class)
public class CommonLayersTest {

    @Test
    public void systemSettingsKeepAValuePerUserAndWithoutUserAcrossADatabaseRestart() throws Exception {
        Host.closeSettingsDatabase();   // a handle left by an earlier test's application
        SystemSettings settings = new SystemSettings(ApplicationBase.getInstance());
        settings.UpdateKey("folderID", "41", 7);
        settings.UpdateKey("folderID", "42", 7);
        settings.UpdateKey("folderID", "device", 0);

        Host.closeSettingsDatabase();

        SystemSettings reopened = new SystemSettings(ApplicationBase.getInstance());
        assertEquals("42", reopened.GetValue("folderID", 7));
        assertEquals("device", reopened.GetValue("folderID", 0));
        assertEquals("", reopened.GetValue("folderID", 8));
        assertTrue(reopened.DeleteValue("folderID", 7));
        assertEquals("", reopened.GetValue("folderID", 7));
    }

    @Test
    public void stringUtilDatesRoundTripAndBadTextFallsBack() {
        Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
        assertEquals(now, StringUtil.StrToDate1(StringUtil.DateToStr(now)));
        assertEquals(now, StringUtil.StrToDate1(StringUtil.DateToStr1(now)));
        Date afternoon = new Date(2026 - 1900, 11, 15, 15, 30, 5);
        assertEquals(afternoon, StringUtil.StrToDate(new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(afternoon)));
        assertEquals(new Date(Date.UTC(1970, 1, 1, 1, 1, 1)), StringUtil.StrToDate("not a date"));
    }

    @Test
    public void apiReplyParserKeepsRepeatedKeysAsNumberedItems() {
        Map<String, String> map = new APIBase<String>() {
            @Override
            public FuncResult<String> StartRequest() {
                return null;
            }

            Map<String, String> parse(String reply) {
                return parseResult(reply);
            }
        }.parse("<P>RETURN_STATUS=0</P>\n<p>OBJNAME=a.jpg</p><P>OBJNAME=b.jpg</P><P>OBJNAME=c.jpg</P><P>BAD</P>");
        assertEquals("0", map.get("RETURN_STATUS"));
        assertEquals("a.jpg", map.get("OBJNAME"));
        assertEquals("b.jpg", map.get("OBJNAME_1"));
        assertEquals("c.jpg", map.get("OBJNAME_2"));
        assertEquals("2", map.get("OBJNAME_NUM"));
        assertEquals(5, map.size());
    }
}
