/*
 * Checks that the messaging service is declared for Firebase messaging events and that it handles
 * an incoming message and a new token through the library's own intent dispatch.
 */
package com.dorrodor.highfi.services;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.dorrodor.highfi.AppTest;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudMessagingServiceTest extends AppTest {
    @Test
    public void declaredForMessagingEventsAndTakesAMessageAndAToken() {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(event, 0);
        // The first service that resolves for the event action in this package must be
        // CloudMessagingService.
        assertEquals(CloudMessagingService.class.getName(), found.get(0).serviceInfo.name);

        CloudMessagingService service = Robolectric.buildService(CloudMessagingService.class, event).create().get();
        Bundle data = new Bundle();
        data.putString("google.message_id", "m1");
        data.putString("headline", "Chipmaker unveils faster processor");
        // firebase-messaging's own dispatch: the bundle becomes a RemoteMessage for onMessageReceived.
        service.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(data));
        // No assertion follows either dispatch: the test passes as long as both intents are
        // handled without throwing.
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1"));
    }
}
