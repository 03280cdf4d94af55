package com.norvomex.base.grid;

import org.json.JSONObject;

/**
 * The grid: the app config's sections and values. setGrid hands each section to the IGrid (its JSON text, or null
 * when the config has none), then calls onData; the getters read the values.
 */
public class GridManager implements IGridQuery {

    private static final GridManager instance = new GridManager();

    private JSONObject grid = new JSONObject();

    public static GridManager getInstance() {
        return instance;
    }

    /**
     * Section owners, called in the order track, payment, game services, customer service, grid remote config, ads,
     * then onData.
     */
    public static class IGrid {
        public void onTrackConfig(String config) {
        }

        public void onPayment(String config, String channel) {
        }

        public void onGameServices(String config) {
        }

        public void onCustomerServiceConfig(String config) {
        }

        public void onGridRemoteConfig(String config) {
        }

        public void onAdConfig(String config) {
        }

        public void onData() {
        }
    }

    public void setGrid(JSONObject grid, IGrid owner) {
        this.grid = grid;
        owner.onTrackConfig(getGridConfig("track", null));
        owner.onPayment(getGridConfig("payment", null), getGridConfig("paymentChannel", null));
        owner.onGameServices(getGridConfig("gameServices", null));
        owner.onCustomerServiceConfig(getGridConfig("customerService", null));
        owner.onGridRemoteConfig(getGridConfig("remoteConfig", null));
        owner.onAdConfig(getGridConfig("ads", null));
        owner.onData();
    }

    @Override
    public String getGridConfig(String param, String def) {
        Object value = grid.opt(param);
        return value == null ? def : value.toString();
    }

    @Override
    public int getGridConfig(String param, int def) {
        return grid.optInt(param, def);
    }

    @Override
    public double getGridConfig(String param, double def) {
        return grid.optDouble(param, def);
    }

    @Override
    public long getGridConfig(String param, long def) {
        return grid.optLong(param, def);
    }

    @Override
    public boolean getGridConfig(String param, boolean def) {
        return grid.optBoolean(param, def);
    }
}
