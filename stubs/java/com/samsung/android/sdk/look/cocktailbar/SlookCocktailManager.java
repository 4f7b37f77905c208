// Stand-in for the Samsung Look SDK edge panel ("cocktail bar") (not served; the device feature is not rebuilt): only the members the app calls.
// Panel ids are bound to a provider with bindCocktail; updateCocktail keeps the views it is given.
package com.samsung.android.sdk.look.cocktailbar;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SlookCocktailManager {
    private static final SlookCocktailManager INSTANCE = new SlookCocktailManager();

    private final Map<Integer, ComponentName> providers = new HashMap<>();
    private final Map<Integer, RemoteViews[]> views = new HashMap<>();
    private int nextId = 1;

    public static SlookCocktailManager getInstance(Context context) {
        return INSTANCE;
    }

    public synchronized int[] getCocktailIds(ComponentName provider) {
        List<Integer> ids = new ArrayList<>();
        for (Map.Entry<Integer, ComponentName> entry : providers.entrySet()) {
            if (entry.getValue().equals(provider)) {
                ids.add(entry.getKey());
            }
        }
        return ids.stream().mapToInt(Integer::intValue).toArray();
    }

    public synchronized void updateCocktail(int cocktailId, RemoteViews panel, RemoteViews helperPanel) {
        views.put(cocktailId, new RemoteViews[] {panel, helperPanel});
    }

    /** What the edge screen does when the user adds a panel: binds a new id and asks for its views. */
    public synchronized int bindCocktail(Context context, ComponentName provider) {
        int id = nextId++;
        providers.put(id, provider);
        context.sendBroadcast(new Intent(SlookCocktailProvider.ACTION_COCKTAIL_UPDATE).setComponent(provider)
                .putExtra(SlookCocktailProvider.EXTRA_COCKTAIL_IDS, new int[] {id}));
        return id;
    }

    /** The panel and helper views last given for the id, as the edge screen shows them. */
    public synchronized RemoteViews[] getCocktailViews(int cocktailId) {
        return views.get(cocktailId);
    }

    /** Removes every panel, as when the edge screen is cleared. */
    public synchronized void unbindAll() {
        providers.clear();
        views.clear();
    }
}
