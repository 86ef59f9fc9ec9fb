package apiactions;

import android.content.Context;

import com.quaridor.ccmd.data.tools.DataTools;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import app.actiondata.JsonData;

/** Helpers for API action names and the params sections ("postParams" ...) of load data. */
public final class ActionNames {
    public static final PostClient companion = new PostClient();
    public static final PostClient Companion = companion;
    public static final PostClient postClient = companion;

    public static final class PostClient {
        private PostClient() {
        }

        /** The definition of actionName in the given asset file, or an empty one. */
        public final JsonData loadAction(String actionName, String fileName, Context context) {
            JsonData actions = new JsonData(DataTools.readAsset(fileName, context));
            JsonData action = actions.getObject(actionName);
            if (action == null) {
                action = actions.getObject(actionName.toUpperCase());
            }
            return action == null ? new JsonData() : action;
        }

        public final boolean matches(String command, String name) {
            return command != null && command.equalsIgnoreCase(name);
        }

        public final boolean check(String command, String name) {
            return matches(command, name);
        }

        /** Puts value under loadData.section.key, making the section when missing. */
        public final void post(JsonData loadData, String section, String key, Object value) {
            JsonData params = loadData.getObject(section);
            if (params == null) {
                params = new JsonData();
            }
            params.put(key, value);
            loadData.putObject(section, params);
        }

        public final void putString(JsonData loadData, String section, String key, String value) {
            post(loadData, section, key, value);
        }

        public final void putObject(JsonData loadData, String section, String key, JsonData value) {
            post(loadData, section, key, value);
        }

        /** The device's first non-loopback address (IPv4 when asked), or "". */
        public final String getIpAddress(boolean useIPv4) {
            try {
                for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == useIPv4) {
                            return address.getHostAddress();
                        }
                    }
                }
            } catch (Exception e) {
                // no network interfaces
            }
            return "";
        }
    }
}
