/*
 * Hands out GPS coordinates held in a LocationCoordinate supplied after construction, and lets
 * that object turn GPS on through the subclass. The constructor binds forceEnableGPS as the
 * ILocation callback and calls it once. setDeviceLocation stores the coordinate source and
 * registers the same callback with it. The string getters return an empty string until a source is
 * set, and getCoordinate copies the values into caller buffers.
 */
package ru.valvaza.hw;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.coordinate.LocationCoordinate;

public abstract class Location {
    LocationCoordinate locationCoordinate;

    LocationCoordinate.ILocation iLocation;

    protected Location(){
        // forceEnableGPS runs here, inside the base constructor, before any subclass field
        // initialisers or constructor body have run.
        iLocation = this::forceEnableGPS;
        iLocation.enableGPS();
    }

    public void setDeviceLocation(LocationCoordinate locationCoordinate){
        this.locationCoordinate = locationCoordinate;
        locationCoordinate.setLocationInterface(iLocation);
    }

    public String getLatitude(){
        String latitude = "";
        if(locationCoordinate != null)
            latitude = locationCoordinate.getLatitude();
        return latitude;
    }
    public String getLongitude(){
        String longitude = "";
        if(locationCoordinate != null)
            longitude = locationCoordinate.getLongitude();
        return longitude;
    }
    public String getTimeCoordinate(){
        String time = "";
        if(locationCoordinate != null)
            time = locationCoordinate.getUpdateTime();
        return time;
    }

    /**
     * Получить широту и долготу.
     * @param Latitude буфер для широты
     * @param Longitude буфер для долготы
     * @return код операции RC
     */
    public int getCoordinate(byte[] Latitude,byte[] Longitude) {

        try {
            // Without a source this returns -1; the latitude test below also gives -1 when the
            // value is empty or equals "0.0" ignoring case.
            if(locationCoordinate == null) {
                CAPSLog.e(Location.class, "devLocation null");
                return -1;
            }
            if (Latitude != null && Latitude.length != 0) {
                String Lat = locationCoordinate.getLatitude();
                if (Lat.isEmpty() || Lat.compareToIgnoreCase("0.0") == 0) // вообще нет координат
                    return -1;
                // At most length-1 bytes are copied, leaving the last byte of the buffer
                // untouched: with a 10-byte buffer and "55.75581" all 8 characters are copied,
                // with a 6-byte buffer only "55.75".
                System.arraycopy(locationCoordinate.getLatitude().getBytes(), 0, Latitude, 0, Math.min(locationCoordinate.getLatitude().length(), Latitude.length-1));
            }
            if (Longitude != null && Longitude.length != 0) {
                // Longitude is not tested for emptiness, and an exception here returns -1 after
                // the latitude buffer may already have been written.
                System.arraycopy(locationCoordinate.getLongitude().getBytes(), 0, Longitude, 0, Math.min(locationCoordinate.getLongitude().length(), Longitude.length-1));
            }
        } catch (Exception e) {
            CAPSLog.e(Location.class, "Exception:" + e.getMessage());
            return -1;
        }
        return 0;
    }

    protected abstract void forceEnableGPS();
}
