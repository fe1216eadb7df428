package com.normedor.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacement.ChatService;
import replacement.KeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class ChatDeviceTest {
    ChatService service;
    Context context = RuntimeEnvironment.getApplication();

    @Before public void start() throws Exception {
        KeyStoreStandIn.register();
        service = new ChatService(0, "ani=111111", "budi=222222");
        context.getSharedPreferences("apochat_device", Context.MODE_PRIVATE).edit().putString("base", service.base()).commit();
    }

    @After public void stop() { service.stop(); }

    @Test public void linkStoresTokenAndIdentitySignedForThisDevice() throws Exception {
        try { ChatDevice.identity(context); fail(); } catch (Exception unlinked) { assertTrue(unlinked.getMessage().startsWith("Hubungkan akun dahulu")); }
        ChatDevice.link(context, " 111111 ");
        JSONObject identity = ChatDevice.identity(context);
        assertFalse(ChatDevice.load(context).getString("token").isEmpty());
        assertEquals("ani", ChatDevice.verifyIdentity(identity, identity.getString("authority")).getString("alias"));
        assertTrue(OfflineWire.verify(identity.getString("publicKey"), "halo", OfflineWire.sign(ChatDevice.signingKey(), "halo")));
        assertTrue(ChatDevice.request(context, "status", null, true).getBoolean("linked"));
    }

    @Test public void wrongCodeFailsWithTheServiceMessage() throws Exception {
        try { ChatDevice.link(context, "999999"); fail(); }
        catch (Exception refused) { assertEquals("Kode tidak dikenal. Ambil kode baru di situs Chat.", refused.getMessage()); }
        assertTrue(ChatDevice.load(context).optString("token").isEmpty());
        JSONObject record = ChatDevice.link(context, "111111");
        try { ChatDevice.link(context, "111111"); fail(); } catch (Exception refused) { assertEquals(record.toString(), ChatDevice.load(context).toString()); }
        assertTrue(OfflineWire.verify(record.getJSONObject("identity").getString("publicKey"), "halo", OfflineWire.sign(ChatDevice.signingKey(), "halo")));
    }

    @Test public void foreignOrChangedIdentityIsRefused() throws Exception {
        JSONObject identity = ChatDevice.link(context, "111111").getJSONObject("identity");
        ChatService other = new ChatService(0, "ani=333333");
        context.getSharedPreferences("apochat_device", Context.MODE_PRIVATE).edit().putString("base", other.base()).commit();
        JSONObject foreign = ChatDevice.link(context, "333333").getJSONObject("identity");
        other.stop();
        for (JSONObject wrong : new JSONObject[]{ foreign, new JSONObject(identity.toString()).put("alias", "budi"), new JSONObject(foreign.toString()).put("authority", identity.getString("authority")) }) {
            try { ChatDevice.verifyIdentity(wrong, identity.getString("authority")); fail(wrong.toString()); } catch (Exception refused) { assertEquals("Identitas HP teman tidak dikenal", refused.getMessage()); }
        }
    }

    @Test public void revokedTokenGivesAccessExpired() throws Exception {
        ChatDevice.link(context, "111111");
        service.revoke("ani");
        try { ChatDevice.request(context, "status", null, true); fail(); } catch (ChatDevice.AccessExpired expired) { }
    }
}
