/*
 * Adapter on CommonAdapter for JSON items; the constructor passes the context and item layout id
 * to the parent unchanged.
 */
package com.melraro.base.ui.adapter;

import android.content.Context;

import org.json.JSONObject;

/**
 * ConsumptionRecordAdapter  消费记录Adapter
 */
public class ConsumptionRecordAdapter extends CommonAdapter {
    public ConsumptionRecordAdapter(Context context, int itemLayoutId) {
        super(context, itemLayoutId);
    }

    @Override
    public void convert(ViewHolder helper, JSONObject item) {

    }
}
