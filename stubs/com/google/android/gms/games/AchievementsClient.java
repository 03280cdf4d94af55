// Stand-in for Play Games v2 (not served): keeps the unlocked achievements and the steps made; its screen's Intent
// carries them.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class AchievementsClient {
    private static final ArrayList<String> UNLOCKED = new ArrayList<>();
    private static final HashMap<String, Integer> STEPS = new HashMap<>();

    public void unlock(String id) {
        if (!UNLOCKED.contains(id)) {
            UNLOCKED.add(id);
        }
    }

    public void increment(String id, int numSteps) {
        STEPS.merge(id, numSteps, Integer::sum);
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("playgames.ACHIEVEMENTS")
                .putExtra("unlocked", new ArrayList<>(UNLOCKED))
                .putExtra("steps", new HashMap<>(STEPS)));
    }
}
