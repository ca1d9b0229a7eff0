/*
 * Keeps the base class's per-slot save data in step with the Google Play app-state cloud service.
 * Construction requests a load of every slot. Each result comes back to one shared callback, which
 * sends loaded data to processStateLoaded and conflicts to processStateConflict; a resolved
 * conflict feeds that same callback again. All cloud work needs a signed-in activity, otherwise
 * there are zero slots and writes do nothing. Every write goes both to the cloud slot and to an
 * HTTPS post of the same text.
 */
package com.obrerex.magicrampage;

import com.obrerex.base.magicrampage.CloudDataManager;
import com.obrerex.base.magicrampage.Util;
import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.appstate.AppStateManager.StateConflictResult;
import com.google.android.gms.appstate.AppStateManager.StateLoadedResult;
import com.google.android.gms.appstate.AppStateManager.StateResult;
import com.google.android.gms.appstate.AppStateStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GoogleCloudDataManager extends CloudDataManager {
    
    private static int GLOBAL_DATA_SLOT_IDX = 3; //slot dedicated to shared global data
    private static int MINIMUM_SLOT_BYTES = 9; //slots holding this many bytes or fewer are treated as empty
    
    private PlayGameCommandListener playGame;
    private MagicRampagePlayGameActivity activity;
    
    GoogleCloudDataManager(PlayGameCommandListener playGame, MagicRampagePlayGameActivity activity) {
        this.playGame = playGame;
        this.activity = activity;
        // If the activity is not signed in yet, no slot is requested here.
        loadSlots();
    }

    @Override
    public void loadSlots() {
        for(int i = 0; i < getNumSlots(); i++) {
            requestSlotLoad(i);
        }        
    }
    
    public void requestSlotLoad(int slotIdx) {
        if(activity.isSignedIn()) {
            PendingResult<StateResult> result = AppStateManager.load(activity.getApiClient(), slotIdx);
            result.setResultCallback(mResultCallback);
            // Status becomes "loading" only when a request was actually sent; processStateLoaded
            // later moves it to "loaded" or "error".
            setSlotStatus(slotIdx,"loading");
        }
    }
    
    @Override
    public int getNumSlots() {
        // Returning zero when signed out makes loadSlots request nothing.
        return activity.isSignedIn()?AppStateManager.getMaxNumKeys(activity.getApiClient()):0;
    }

    @Override
    public void writeSharedGlobalDataToSlot() {
        writeSharedDataToSlot(GLOBAL_DATA_SLOT_IDX);
    }

    @Override
    public void writeSharedDataToSlot(int slotIdx) {
        if(activity.isSignedIn()) {
            // The text comes from the base class's shared data for this slot, the same store that
            // processStateLoaded fills.
            String data = getSharedData(slotIdx);
            AppStateManager.update(activity.getApiClient(), slotIdx, data.getBytes());  
            httpsPostData(slotIdx,data);
        }
    }
    
    ResultCallback<StateResult> mResultCallback = new ResultCallback<StateResult>() {
        @Override
        public void onResult(StateResult result) {
            StateConflictResult conflictResult = result.getConflictResult();
            StateLoadedResult loadedResult = result.getLoadedResult();
            
            if (loadedResult != null) {
                processStateLoaded(loadedResult);
            } else if (conflictResult != null) {
                processStateConflict(conflictResult);
            }
        }
    };
    
    private void processStateLoaded(StateLoadedResult result) {
        final byte[] data = result.getLocalData();
        final int stateKey = result.getStateKey();

        switch(result.getStatus().getStatusCode()) {
        case AppStateStatusCodes.STATUS_OK:
        case AppStateStatusCodes.STATUS_NETWORK_ERROR_STALE_DATA:
            // Cloud data longer than 9 bytes wins. Example: a 5-byte cloud slot with a
            // 200-character local file takes the file text and uploads it to the cloud, while a
            // short local file leaves the shared data unchanged. Stale data after a network error
            // is handled like fresh data.
            if(data.length > MINIMUM_SLOT_BYTES) {
                setSharedData(stateKey, byteToString(data));
            } else {
                String fileData = getSlotLocalFileData(stateKey);
                if(fileData.length()>MINIMUM_SLOT_BYTES) {
                    setSharedData(stateKey, fileData);
                    writeSharedDataToSlot(stateKey);
                }
            }
            setSlotStatus(stateKey,"loaded");
            pushCloudDataUpdateNotification();
            break;
        // The slot has never been written in the cloud, so local file data, if long enough, seeds
        // it.
        case AppStateStatusCodes.STATUS_STATE_KEY_NOT_FOUND:
            final String fileData = getSlotLocalFileData(stateKey);
            if(fileData.length()>MINIMUM_SLOT_BYTES) {
                setSharedData(stateKey, fileData);
                writeSharedDataToSlot(stateKey);
            }
            setSlotStatus(stateKey,"loaded");
            pushCloudDataUpdateNotification();
            break;
        // Any other status marks the slot "error" and sends no update notification.
        default:
            setSlotStatus(stateKey,"error");
            break;
        }
    }

    private void processStateConflict(StateConflictResult result) {
        byte[] serverData = result.getServerData();
        // Keeps the server's copy by resolving with the server data against the given version. The
        // result returns to mResultCallback, where a loaded result is processed like any other
        // load.
        PendingResult<StateResult> pendingResult = AppStateManager.resolve(
                activity.getApiClient(), result.getStateKey(), result.getResolvedVersion(),
                serverData);
        pendingResult.setResultCallback(mResultCallback);
    }
    
    /**
     * Decodes slot bytes as UTF-8 and returns an empty string if the charset is unavailable; every
     * Java platform must support UTF-8.
     */
    private static String byteToString(byte[] inputData) {
        String slotData = "";
        try {
            slotData = new String(inputData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return slotData;
    }

    public void httpsPostData(int slotId, String data) {
        // Sends the account name and player name held in shared data, along with the slot.
        postData("https://games.example/mrdata/", playGame.getAccountNameFromSharedData(), playGame.getPlayerNameFromSharedData(), slotId, data);
    }
    
    public void postData(String url, String email, String extraInfo, int slotId, String data) {
         
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);          
        // The key field is Util.sha1Hash of the account name joined with a fixed suffix; the other
        // fields carry the raw values.
        nameValuePairs.add(new BasicNameValuePair("key", Util.sha1Hash(email.concat("_SALT_PLACEHOLDER"))));
        nameValuePairs.add(new BasicNameValuePair("email", email));
        nameValuePairs.add(new BasicNameValuePair("extra_info", extraInfo));
        nameValuePairs.add(new BasicNameValuePair("slot_id", Integer.toString(slotId)));
        nameValuePairs.add(new BasicNameValuePair("slot_conteudo", data));
        Util.postData(url, nameValuePairs);
    }
}
