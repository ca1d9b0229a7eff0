// Stand-in for Google Play games services and the game's server, which keeps each account's unlocked
// achievements and best scores in memory; the screens' intents carry them as extras.
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;

public final class Games {
    public static final Api API = new Api();
    public static final PlayersApi Players = new PlayersApi();
    public static final AchievementsApi Achievements = new AchievementsApi();
    public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();

    private static final HashMap<String, ArrayList<String>> unlockedAchievements = new HashMap<String, ArrayList<String>>();
    private static final HashMap<String, Bundle> bestScores = new HashMap<String, Bundle>();

    /**
     * No GET_ACCOUNTS check is made here, whereas the library's call needs that permission and
     * throws a SecurityException without it.
     */
    public static String getCurrentAccountName(GoogleApiClient client) {
        return client.getAccountName();
    }

    public static void signOut(GoogleApiClient client) {
        client.disconnect();
    }

    public static final class PlayersApi {
        public Player getCurrentPlayer(GoogleApiClient client) {
            // The display name is the account name's text before '@', not a games profile name as
            // the library returns.
            return new Player(client.getAccountName().split("@")[0]);
        }
    }

    public static final class AchievementsApi {
        public void unlock(GoogleApiClient client, String id) {
            ArrayList<String> unlocked = getAchievements(client);
            if (!unlocked.contains(id)) {
                unlocked.add(id);
            }
        }

        public Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS")
                    .putStringArrayListExtra("unlocked", new ArrayList<String>(getAchievements(client)));
        }

        private ArrayList<String> getAchievements(GoogleApiClient client) {
            return unlockedAchievements.computeIfAbsent(client.getAccountName(), name -> new ArrayList<String>());
        }
    }

    public static final class LeaderboardsApi {
        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            Bundle scores = getScores(client);
            if (!scores.containsKey(leaderboardId) || scores.getLong(leaderboardId) < score) {
                scores.putLong(leaderboardId, score);
            }
        }

        public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS").putExtras(getScores(client));
        }

        private Bundle getScores(GoogleApiClient client) {
            return bestScores.computeIfAbsent(client.getAccountName(), name -> new Bundle());
        }
    }
}
