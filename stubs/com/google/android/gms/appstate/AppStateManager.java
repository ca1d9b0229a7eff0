// Stand-in for Google Play services' saved state and the game's server, which keeps each account's keys in
// memory with a version. A client that writes a key whose version changed since it last loaded or wrote it
// gets a conflict on its next load of that key.
package com.google.android.gms.appstate;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.WeakHashMap;

public final class AppStateManager {
    public static final Api API = new Api();

    private static final int CONFLICT = -1;
    /**
     * Saved state lives only in these static maps, so it is shared by every client in this process
     * and lost when the process ends, unlike Play services, which keeps each account's state on
     * its servers.
     */
    private static final HashMap<String, byte[]> serverData = new HashMap<String, byte[]>();
    private static final HashMap<String, Integer> serverVersions = new HashMap<String, Integer>();
    private static final WeakHashMap<GoogleApiClient, HashMap<Integer, Integer>> clientVersions = new WeakHashMap<GoogleApiClient, HashMap<Integer, Integer>>();

    public static int getMaxNumKeys(GoogleApiClient client) {
        return 4;
    }

    public static PendingResult<StateResult> load(GoogleApiClient client, int stateKey) {
        if (getClientVersion(client, stateKey) == CONFLICT) {
            return conflict(client, stateKey);
        }
        return loaded(client, stateKey);
    }

    public static void update(GoogleApiClient client, int stateKey, byte[] data) {
        if (getClientVersion(client, stateKey) != getServerVersion(client, stateKey)) {
            getClientVersions(client).put(stateKey, CONFLICT);
        } else {
            write(client, stateKey, data);
        }
    }

    public static PendingResult<StateResult> resolve(GoogleApiClient client, int stateKey, String resolvedVersion, byte[] resolvedData) {
        if (!resolvedVersion.equals(String.valueOf(getServerVersion(client, stateKey)))) {
            return conflict(client, stateKey);
        }
        write(client, stateKey, resolvedData);
        return loaded(client, stateKey);
    }

    private static void write(GoogleApiClient client, int stateKey, byte[] data) {
        int version = getServerVersion(client, stateKey) + 1;
        serverData.put(key(client, stateKey), data);
        serverVersions.put(key(client, stateKey), version);
        getClientVersions(client).put(stateKey, version);
    }

    private static PendingResult<StateResult> loaded(GoogleApiClient client, int stateKey) {
        int version = getServerVersion(client, stateKey);
        getClientVersions(client).put(stateKey, version);
        int status = version == 0 ? AppStateStatusCodes.STATUS_STATE_KEY_NOT_FOUND : AppStateStatusCodes.STATUS_OK;
        return new PendingResult<StateResult>(new StateLoadedResult(stateKey, new Status(status),
                serverData.get(key(client, stateKey))));
    }

    private static PendingResult<StateResult> conflict(GoogleApiClient client, int stateKey) {
        return new PendingResult<StateResult>(new StateConflictResult(stateKey,
                String.valueOf(getServerVersion(client, stateKey)), serverData.get(key(client, stateKey))));
    }

    private static String key(GoogleApiClient client, int stateKey) {
        return client.getAccountName() + "/" + stateKey;
    }

    private static int getServerVersion(GoogleApiClient client, int stateKey) {
        return serverVersions.getOrDefault(key(client, stateKey), 0);
    }

    private static int getClientVersion(GoogleApiClient client, int stateKey) {
        return getClientVersions(client).getOrDefault(stateKey, 0);
    }

    private static HashMap<Integer, Integer> getClientVersions(GoogleApiClient client) {
        return clientVersions.computeIfAbsent(client, c -> new HashMap<Integer, Integer>());
    }

    public static class StateResult {
        private final int stateKey;

        StateResult(int stateKey) {
            this.stateKey = stateKey;
        }

        public int getStateKey() {
            return stateKey;
        }

        public StateConflictResult getConflictResult() {
            return this instanceof StateConflictResult ? (StateConflictResult) this : null;
        }

        public StateLoadedResult getLoadedResult() {
            return this instanceof StateLoadedResult ? (StateLoadedResult) this : null;
        }
    }

    public static class StateLoadedResult extends StateResult {
        private final Status status;
        private final byte[] localData;

        StateLoadedResult(int stateKey, Status status, byte[] localData) {
            super(stateKey);
            this.status = status;
            this.localData = localData;
        }

        public Status getStatus() {
            return status;
        }

        public byte[] getLocalData() {
            return localData;
        }
    }

    public static class StateConflictResult extends StateResult {
        private final String resolvedVersion;
        private final byte[] serverData;

        StateConflictResult(int stateKey, String resolvedVersion, byte[] serverData) {
            super(stateKey);
            this.resolvedVersion = resolvedVersion;
            this.serverData = serverData;
        }

        public String getResolvedVersion() {
            return resolvedVersion;
        }

        public byte[] getServerData() {
            return serverData;
        }
    }
}
