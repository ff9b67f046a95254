/*
 * Launches the activity, expects AppActivity.ins() to return it, and expects get_appversion_info
 * to be answered with channel 1 and version 1.1.05.
 */
package com.aldeza.ultrawinpoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.cocos.game.AppActivity;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void launchesAndAnswersTheScript() throws Exception {
        start();
        assertSame(activity, AppActivity.ins());

        send("get_appversion_info", "{\"res_version\":\"2.3.1\"}");

        JSONObject reply = lastReply("native_appversion_info");
        assertEquals(1, reply.getInt("channel_id"));
        assertEquals("1.1.05", reply.getString("app_version"));
    }
}
