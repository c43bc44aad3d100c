/*
 * Tracks whether the active network is limited: connected Wi-Fi and Ethernet count as unlimited,
 * and any other connected type counts as limited. The constructor and every received broadcast
 * both run updateInfo, which recomputes the flag and passes it to the listener given at
 * construction.
 */
package ru.valvaza.monitoring.sysinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ru.valvaza.capsutils.CAPSLog;

public class NetworkTypeReceiver extends BroadcastReceiver {

    private final INetworkType iNetworkType;
    private boolean limitedConnection;

    public interface INetworkType{
        void isLimited(boolean netLimited);
    }

    public NetworkTypeReceiver(Context context, INetworkType iType) {
        iNetworkType = iType;
        // Reports an initial value right away, so the listener is already called once during
        // construction.
        updateInfo(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        updateInfo(context);
    }

    /**
     * When there is no active or connected network, the flag keeps its last value (false before
     * any connection), but the listener is still called with it. Any exception is logged and
     * swallowed, and in that case the listener is not called.
     */
    void updateInfo(Context c) {
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if ((networkInfo.getType() == ConnectivityManager.TYPE_WIFI) ||
                        (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)) {
                    limitedConnection = false;
                } else {
                    limitedConnection = true;
                }
                CAPSLog.i(NetworkTypeReceiver.class, "updateInfo, networkType:" + networkInfo.getTypeName());
            }
            CAPSLog.i(NetworkTypeReceiver.class, "updateInfo, netLimited:" + limitedConnection);
            if (iNetworkType != null) {
                iNetworkType.isLimited(isLimitedConnection());
            }
        } catch (Exception e){
            CAPSLog.e(NetworkTypeReceiver.class, "updateInfo exception:" + e.getMessage());
        }
    }

    public boolean isLimitedConnection() {
        return limitedConnection;
    }

}
