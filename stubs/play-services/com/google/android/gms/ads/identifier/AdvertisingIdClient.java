// Stand-in for Google Play services' advertising-id client, which talks to the Play services
// app that no machine here has. Only what the library calls; the id is a random UUID made
// once per process, like a device's resettable advertising id.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient
{
   private static final String ADVERTISING_ID = UUID.randomUUID().toString();

   public static Info getAdvertisingIdInfo(Context context)
         throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException
   {
      // Ignores context and never throws, unlike the real client.
      return new Info(ADVERTISING_ID);
   }

   public static final class Info
   {
      private final String id;

      Info(String id)
      {
         this.id = id;
      }

      public String getId()
      {
         return id;
      }
   }
}
