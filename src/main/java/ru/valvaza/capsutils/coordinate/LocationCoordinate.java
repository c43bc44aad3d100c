/*
 * Gathers device location through Android's LocationManager and keeps the latest latitude,
 * longitude and fix time as strings. The constructor runs initLocationManager, which builds one
 * listener, subscribes it to each available provider in initProviders, and records the providers
 * that succeeded in the mapProviders bit mask. getLatitude and getLongitude repeat that setup
 * until at least one provider has subscribed. Listener callbacks hand fixes to saveLocation, which
 * writes the shared fields through saveCoordinates. close unsubscribes and clears the init flag,
 * so the next getter subscribes again.
 */
package ru.valvaza.capsutils.coordinate;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;

import java.util.List;

import ru.valvaza.capsutils.CAPSLog;

public class LocationCoordinate {
    /**
     * Callback that enableLocation invokes when both the GPS and network providers are disabled.
     */
    public interface ILocation{
        public void enableGPS();
    }

    private final Context ctx;
    private LocationManager locationManager;

    private LocationListener locationListener;
    /**
     * Becomes true only after initLocationManager subscribes at least one provider; while it is
     * false, each getter call retries the setup.
     */
    private boolean locationManagerInit;
    /**
     * Bit mask of subscribed providers: 1 is GPS, 2 is network, 4 is passive and 8 is fused. For
     * example, GPS plus passive gives 1|4 = 5. checkProviders reads only bits 1 and 2.
     */
    private int mapProviders;
    private final int PR_GPS = 1;
    private final int PR_NETWORK = 2;
    /**
     * Summary of the previous fix. saveLocation logs it before overwriting it, so each update log
     * line shows the prior fix, not the new one.
     */
    private String lastCoordinates = "";
    /**
     * These fields stay empty strings until the first fix arrives, and the getters return them as
     * they are.
     */
    private String updateTime = "";
    private String latitude = "";
    private String longitude = "";
    private ILocation iLocation;

    /**
     * Setup runs here. If no provider subscribes, for example because requestLocationUpdates
     * throws a SecurityException without location permission, the getters retry the setup later.
     */
    public LocationCoordinate(Context ctx) {
        this.ctx = ctx;
        locationManagerInit = false;
        mapProviders = 0;
        initLocationManager();
    }

    /**
     * The constructor has already called enableLocation with no callback set, so only later calls
     * from getLatitude or a retried setup can reach this callback.
     */
    public void setLocationInterface(ILocation iLocation){
        this.iLocation = iLocation;
    }

    /**
     * Each provider has its own try block, so a failure in one does not stop the rest. Updates are
     * requested every 300000 ms (5 minutes) or after 10 m of movement. A provider is tried only if
     * getAllProviders lists it.
     */
    private void initProviders(){
        List<String> providers = this.locationManager.getAllProviders();

        try {
            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 300000L, 10f,
                    this.locationListener, ctx.getMainLooper());
                mapProviders |= PR_GPS;
            }
            else{
                CAPSLog.e(LocationCoordinate.class, "Not support GPS_PROVIDER");
            }
        }
        catch (Exception ex){
            CAPSLog.e(LocationCoordinate.class, "Exception(GPS_PROVIDER):" + ex.getMessage());
        }

        try {
            if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 300000L, 10f,
                    this.locationListener, ctx.getMainLooper());
                mapProviders |= PR_NETWORK;
            }
            else{
                CAPSLog.e(LocationCoordinate.class, "Not support NETWORK_PROVIDER");
            }
        }
        catch (Exception ex){
            CAPSLog.e(LocationCoordinate.class, "Exception(NETWORK_PROVIDER):" + ex.getMessage());
        }

        try {
            if (providers.contains(LocationManager.PASSIVE_PROVIDER)) {
                // No Looper is passed for passive or fused, so their callbacks are delivered on
                // the Looper of the thread that runs the setup.
                this.locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 300000L, 10f,
                        this.locationListener);
                mapProviders |= 4;
            }
            else{
                CAPSLog.e(LocationCoordinate.class, "Not support PASSIVE_PROVIDER");
            }
        }
        catch (Exception ex){
            CAPSLog.e(LocationCoordinate.class, "Exception(PASSIVE_PROVIDER):" + ex.getMessage());
        }

        // The FUSED_PROVIDER constant exists only from API 31, which is why this block checks the
        // version.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                if (providers.contains(LocationManager.FUSED_PROVIDER)) {
                    this.locationManager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, 300000L, 10f,
                            this.locationListener);
                    mapProviders |= 8;
                } else {
                    CAPSLog.e(LocationCoordinate.class, "Not support FUSED_PROVIDER");
                }
            } catch (Exception ex) {
                CAPSLog.e(LocationCoordinate.class, "Exception(FUSED_PROVIDER):" + ex.getMessage());
            }
        }
    }

    /**
     * Fires only when both GPS and network are off; passive or fused alone do not prevent the
     * callback. getLatitude calls this every time, so the callback can fire repeatedly.
     */
    private void enableLocation(){
        if(!this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            && !this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            if(iLocation != null){
                iLocation.enableGPS();
            }
        }
    }

    /**
     * Synchronized together with the init flag so that concurrent getters do not subscribe twice.
     * A failed attempt, either an exception or no subscribed provider, leaves the flag false; the
     * next call redoes it and replaces the manager and the listener.
     */
    private synchronized void initLocationManager(){
        try {
            if(locationManagerInit){
                return;
            }
            this.locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            enableLocation();

            // создаем слушатель для обработки событий
            this.locationListener = new LocationListener() {

                @Override
                public void onLocationChanged(Location location) {
                    saveLocation(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle bundle) {
                    CAPSLog.i(LocationCoordinate.class, "changed:" + provider);
                    String statusText = "";
                    if (status == LocationProvider.OUT_OF_SERVICE) {
                        statusText = "OUT_OF_SERVICE";
                    } else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                        statusText = "TEMPORARILY_UNAVAILABLE";
                    } else if (status == LocationProvider.AVAILABLE) {
                        statusText = "AVAILABLE";
                    } else {
                        statusText = String.valueOf(status);
                    }
                    if (provider.equals(LocationManager.GPS_PROVIDER)) {
                        CAPSLog.i(LocationCoordinate.class, "GPS_PROVIDER:" + statusText);
                    } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                        CAPSLog.i(LocationCoordinate.class, "NETWORK_PROVIDER:" + statusText);
                    }
                }

                @Override
                public void onProviderEnabled(String provider) {
                    // Fills the fields at once from the provider's cached last fix instead of
                    // waiting for the next update. saveLocation ignores a null fix.
                    try {
                        CAPSLog.i(LocationCoordinate.class, "Provider:" + provider);
                        checkProviders();
                        saveLocation(locationManager.getLastKnownLocation(provider));
                    } catch (Exception ex) {
                        CAPSLog.i(LocationCoordinate.class, "Exception:" + ex.getMessage());
                    }
                }

                @Override
                public void onProviderDisabled(String provider) {
                    CAPSLog.i(LocationCoordinate.class, "Provider:" + provider);
                    checkProviders();
                }
            };

            initProviders();
            // The flag stays false so the next getter retries; checkProviders would log nothing
            // because no bits are set.
            if(mapProviders == 0){
                return;
            }
            checkProviders();
            locationManagerInit = true;
        }
        catch(Exception ex){
            CAPSLog.e(LocationCoordinate.class, "Exception:" + ex.getMessage());
        }
    }

    /**
     * Unlike getLongitude, this also runs enableLocation on every call. It returns an empty string
     * until the first fix.
     */
    public String getLatitude(){
        enableLocation();
        this.initLocationManager();
        return this.latitude;
    }

    public String getLongitude(){
        this.initLocationManager();
        return this.longitude;
    }

    /**
     * Does not trigger setup. Returns an empty string until a fix arrives, then 14 digits in
     * yyyyMMddHHmmss form in the default time zone.
     */
    public String getUpdateTime(){
        return this.updateTime;
    }

    /**
     * Logs the enabled state only for GPS and network, and only when the mask shows that provider
     * is subscribed. The result is not stored.
     */
    private void checkProviders(){
        try {
            if ((mapProviders & PR_GPS) == PR_GPS) {
                boolean enableGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                CAPSLog.i(LocationCoordinate.class, "GPS_enabled:" + enableGPS);
            }
            if ((mapProviders & PR_NETWORK) == PR_NETWORK) {
                boolean enableNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                CAPSLog.i(LocationCoordinate.class, "NETWORK_enabled:" + enableNetwork);
            }
        }
        catch (Exception ex){
            CAPSLog.e(LocationCoordinate.class, "Exception:" + ex.getMessage());
        }
    }

    /**
     * Saves every non-null fix whatever its provider. The provider check only chooses the log
     * message, so a fused fix is logged as an unknown provider but is still stored.
     */
    private void saveLocation(Location location){
        if (location == null) {
            return;
        }

        try {
            if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                CAPSLog.i(LocationCoordinate.class, "GPS_PROVIDER update:" + this.lastCoordinates);
            } else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                CAPSLog.i(LocationCoordinate.class, "NETWORK_PROVIDER update:" + this.lastCoordinates);
            }
            else{
                CAPSLog.e(LocationCoordinate.class, "unknown provider:" + location.getProvider());
            }

            this.lastCoordinates = this.saveCoordinates(location);
        } catch (Exception ex) {
            CAPSLog.i(LocationCoordinate.class, "Exception:" + ex.getMessage());
        }
    }

    /**
     * Uses default double formatting, so latitude 55.75 becomes "55.75". The fix time in epoch
     * milliseconds is formatted as yyyyMMddHHmmss. The returned summary is used only for logging.
     */
    private String saveCoordinates(Location loc) {
        this.latitude = "" + loc.getLatitude();
        this.longitude = "" + loc.getLongitude();
        this.updateTime = String.valueOf(DateFormat.format("yyyyMMddHHmmss", loc.getTime()));

        return "latitude=" + this.latitude + ", longitude=" + this.longitude
                + ", time=" + this.updateTime;
    }

    /**
     * Clearing the flag and the mask makes the next getter subscribe again with a new listener;
     * the saved coordinates stay readable. Any exception, such as when setup never obtained a
     * manager, is only logged.
     */
    public void close(){
        try{
            locationManagerInit = false;
            mapProviders = 0;
            this.locationManager.removeUpdates(this.locationListener);
        }
        catch (Exception ex){
            CAPSLog.e(LocationCoordinate.class, "Exception:" + ex.getMessage());
        }
    }
}
