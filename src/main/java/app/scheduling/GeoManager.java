/*
 * Listens for location fixes and keeps the best one in static fields shared by every instance.
 * Provider enable and disable callbacks keep three enabled flags and register this listener for
 * updates. Each incoming fix is weighed against the last accepted one by age, accuracy and
 * provider. An accepted fix always becomes lastLocation; it becomes scheduleLocation only when
 * none is set, or when it is over two minutes newer or over 100 metres away. That change also
 * submits the coordinates as a task and posts a MemoryCriticalEvent on the default EventBus.
 */
package app.scheduling;

import de.greenrobot.event.EventBus;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import org.json.JSONObject;

import events.MemoryCriticalEvent;
import app.stat.LogWriter;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.ErrorReporter2;
import uk.org.galrivio.xmds.XmdsTask;

public final class GeoManager implements LocationListener {
   public final Context context;
   /**
    * When this is null, findLastKnownLocation logs and returns null, and onProviderEnabled calls
    * it without a null check.
    */
   public LocationManager locationManager;
   /**
    * Set only by the provider callbacks; findLastKnownLocation prefers GPS, then network, then
    * passive.
    */
   public boolean gpsEnabled;
   public boolean networkEnabled;
   public boolean passiveEnabled;
   public static boolean hasLocation;
   public static Location lastLocation;
   public static Location scheduleLocation;

   public GeoManager(Context context) {
      this.context = context;
   }

   /**
    * Returns null when there is no manager, no enabled provider, a permission failure or any other
    * exception, and also when the provider has no cached fix.
    */
   public final Location findLastKnownLocation() {
      String provider;
      if(this.locationManager == null) {
         Log2.tag("XFA:GeoManager").error("getLastKnownLocation: location manager not running.");
         return null;
      } else if(!this.gpsEnabled && !this.networkEnabled && !this.passiveEnabled) {
         Log2.tag("XFA:GeoManager").debug("getLastKnownLocation: no providers enabled.");
         return null;
      } else {
         // Only the first enabled provider is asked, and a null answer is not retried with the
         // next one.
         if(this.gpsEnabled) {
            provider = LocationManager.GPS_PROVIDER;
         } else if(this.networkEnabled) {
            provider = LocationManager.NETWORK_PROVIDER;
         } else {
            provider = LocationManager.PASSIVE_PROVIDER;
         }

         try {
            Location location = this.locationManager.getLastKnownLocation(provider);
            return location;
         } catch (SecurityException e) {
            Log2.tag("XFA:GeoManager").error("Security exception with %s provider", new Object[]{provider});
         } catch (Exception ignored) {
            ;
         }

         return null;
      }
   }

   /**
    * A null location is only logged, and a failure while building or submitting the payload goes
    * to the error log instead of being thrown.
    */
   public final void notifyLocationToCms(Location location) {
      if(location == null) {
         Log2.tag("XFA:GeoManager").debug("notifyLocationToCms: location is null");
      } else {
         try {
            JSONObject payload = new JSONObject();
            payload.put("latitude", location.getLatitude());
            payload.put("longitude", location.getLongitude());
            ErrorReporter2.submitXmdsTask(new XmdsTask(this.context, payload));
         } catch (Exception e) {
            ErrorReporter2.dispatchLog(new LogWriter(this.context, 2, "XFA:GeoManager", e.getMessage()), true);
         }

      }
   }

   @Override
   public final void onLocationChanged(Location location) {
      if(location != null) {
         // With no baseline yet, the comparison is skipped and any non-null fix is accepted.
         Location current = lastLocation;
         Log2.tag("XFA:GeoManager").debug("isBetterLocation: new: time=%s, lat=%s, long=%s, provider=%s, altitude=%s, accuracy=%s, bearing=%s, speed=%s", new Object[]{Long.valueOf(location.getTime()), Double.valueOf(location.getLatitude()), Double.valueOf(location.getLongitude()), location.getProvider(), Double.valueOf(location.getAltitude()), Float.valueOf(location.getAccuracy()), Float.valueOf(location.getBearing()), Float.valueOf(location.getSpeed())});
         // Compare the new fix with the current one by age, accuracy and provider.
         if(current != null) {
            Log2.tag("XFA:GeoManager").debug("isBetterLocation: current: time=%s, lat=%s, long=%s, provider=%s, altitude=%s, accuracy=%s, bearing=%s, speed=%s", new Object[]{Long.valueOf(current.getTime()), Double.valueOf(current.getLatitude()), Double.valueOf(current.getLongitude()), current.getProvider(), Double.valueOf(current.getAltitude()), Float.valueOf(current.getAccuracy()), Float.valueOf(current.getBearing()), Float.valueOf(current.getSpeed())});
            // Positive when the new fix is newer; 120000 ms is two minutes either way.
            long timeDelta = location.getTime() - current.getTime();
            boolean isSignificantlyNewer;
            if(timeDelta > 120000L) {
               isSignificantlyNewer = true;
            } else {
               isSignificantlyNewer = false;
            }

            boolean isSignificantlyOlder;
            if(timeDelta < -120000L) {
               isSignificantlyOlder = true;
            } else {
               isSignificantlyOlder = false;
            }

            boolean isNewer;
            if(timeDelta > 0L) {
               isNewer = true;
            } else {
               isNewer = false;
            }

            Log2.tag("XFA:GeoManager").verbose("isBetterLocation: timeDelta=%s, isSignificantlyNewer=%s, isSignificantlyOlder=%s, isNewer=%s", new Object[]{Long.valueOf(timeDelta), Boolean.valueOf(isSignificantlyNewer), Boolean.valueOf(isSignificantlyOlder), Boolean.valueOf(isNewer)});
            // Fixes more than fifteen minutes apart are accepted whichever one is newer; a fix
            // twenty minutes older gives -1200000 and still passes.
            if(Math.abs(timeDelta) > 900000L) {
               Log2.tag("XFA:GeoManager").debug("isBetterLocation: timeDelta exceeds max variance, accept update.");
            } else if(!isSignificantlyNewer) {
               // Reaching here means the new fix is at most two minutes newer. More than two
               // minutes older is discarded, while two to fifteen minutes newer skipped this block
               // and is accepted without an accuracy check.
               if(isSignificantlyOlder) {
                  Log2.tag("XFA:GeoManager").debug("onLocationChanged: discarding worse location");
                  return;
               }

               // Accuracy is a radius in metres, so a positive delta means a worse fix. The cast
               // truncates, so 10.9 against 10.0 gives 0, which counts as neither better nor
               // worse.
               int accuracyDelta = (int)(location.getAccuracy() - current.getAccuracy());
               boolean isLessAccurate;
               if(accuracyDelta > 0) {
                  isLessAccurate = true;
               } else {
                  isLessAccurate = false;
               }

               boolean isMoreAccurate;
               if(accuracyDelta < 0) {
                  isMoreAccurate = true;
               } else {
                  isMoreAccurate = false;
               }

               boolean isSignificantlyLessAccurate;
               if(accuracyDelta > 200) {
                  isSignificantlyLessAccurate = true;
               } else {
                  isSignificantlyLessAccurate = false;
               }

               boolean isFromSameProvider = location.getProvider().equals(current.getProvider());
               Log2.tag("XFA:GeoManager").verbose("isBetterLocation: accuracyDelta=%s, isLessAccurate=%s, isMoreAccurate=%s, isSignificantlyLessAccurate=%s, isFromSameProvider=%s", new Object[]{Integer.valueOf(accuracyDelta), Boolean.valueOf(isLessAccurate), Boolean.valueOf(isMoreAccurate), Boolean.valueOf(isSignificantlyLessAccurate), Boolean.valueOf(isFromSameProvider)});
               // Inside the two-minute window, a more accurate fix wins even when it is older.
               if(!isMoreAccurate) {
                  // Otherwise the fix must be strictly newer, so an equal timestamp is dropped.
                  if(!isNewer) {
                     Log2.tag("XFA:GeoManager").debug("onLocationChanged: discarding worse location");
                     return;
                  }

                  // A newer but worse fix survives only when it is at most 200 metres worse and
                  // from the same provider. Accuracy 50 against 30 with both from GPS is kept; the
                  // same figures from network against GPS are dropped.
                  if(isLessAccurate && (isSignificantlyLessAccurate || !isFromSameProvider)) {
                     Log2.tag("XFA:GeoManager").debug("onLocationChanged: discarding worse location");
                     return;
                  }
               }
            }
         }

         Log2.tag("XFA:GeoManager").debug("onLocationChanged: accepting better location");
         // The schedule location stays when the accepted fix is at most two minutes newer than it
         // and within 100 metres.
         if(scheduleLocation != null && location.getTime() - scheduleLocation.getTime() <= 120000L && !(location.distanceTo(scheduleLocation) > 100.0F)) {
            Log2.tag("XFA:GeoManager").debug("onLocationChanged: keeping original schedule location");
         } else {
            Log2.tag("XFA:GeoManager").debug("onLocationChanged: taking location update for schedule");
            scheduleLocation = location;
            // Only a schedule change submits coordinates and posts the event, so small moves cause
            // neither.
            this.notifyLocationToCms(location);
            EventBus.getDefault().post(new MemoryCriticalEvent());
         }

         // The baseline advances on every accepted fix, even when the schedule location is kept.
         lastLocation = location;
         hasLocation = true;
      } else {
         Log2.tag("XFA:GeoManager").debug("onLocationChanged: discarding worse location");
      }
   }

   @Override
   public final void onProviderDisabled(String provider) {
      Log2.tag("XFA:GeoManager").debug("onProviderDisabled: %s", new Object[]{provider});
      if(provider.equals(LocationManager.GPS_PROVIDER)) {
         this.gpsEnabled = false;
      } else if(provider.equals(LocationManager.NETWORK_PROVIDER)) {
         this.networkEnabled = false;
      } else if(provider.equals(LocationManager.PASSIVE_PROVIDER)) {
         this.passiveEnabled = false;
      }

   }

   @Override
   public final void onProviderEnabled(String provider) {
      Log2.tag("XFA:GeoManager").debug("onProviderEnabled: %s", new Object[]{provider});
      if(provider.equals(LocationManager.GPS_PROVIDER)) {
         this.gpsEnabled = true;
      } else if(provider.equals(LocationManager.NETWORK_PROVIDER)) {
         this.networkEnabled = true;
      } else if(provider.equals(LocationManager.PASSIVE_PROVIDER)) {
         this.passiveEnabled = true;
      }

      try {
         // Asks for updates at most every 2000 ms and 45 metres. This runs for any enabled
         // provider name, and a permission failure is only logged.
         this.locationManager.requestLocationUpdates(provider, 2000L, 45.0F, this);
      } catch (SecurityException e) {
         Log2.tag("XFA:GeoManager").error("Security exception with %s provider", new Object[]{provider});
      }

   }

   @Override
   public final void onStatusChanged(String provider, int status, Bundle extras) {
      // Only logged; a status change does not alter the enabled flags.
      Log2.tag("XFA:GeoManager").debug("onStatusChanged: %s, status: %s", new Object[]{provider, Integer.valueOf(status)});
   }
}
