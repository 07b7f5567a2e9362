package com.dorrodor.highfi.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** An {@code FirebaseMessagingService} for devices to handle data incoming from Firebase Cloud
 * Messaging */
public final class CloudMessagingService extends FirebaseMessagingService
{
   /**
    * Both callbacks are empty, so received messages and new tokens are not acted on here.
    */
   @Override
   public void onMessageReceived(RemoteMessage remoteMessage)
   {
   }

   @Override
   public void onNewToken(String token)
   {
   }
}
