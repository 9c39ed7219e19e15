/*
 * Saves one field of a case record in the background: setParams names the record, field and
 * hospital code, getJsonStr builds the JSON value, and update sends it through CaseJsonService on
 * an AsyncTask. A failed save shows a toast once the task returns to the main thread.
 */
package com.melraro.base.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.melraro.base.net.service.CaseJsonService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在后台保存病历记录的一个字段(文字值，医院字段带上医院编号)。
 */
public class CaseUpdateFieldUtil {

	private final Context context;
	private final CaseJsonService caseService;
	private String recordId;
	private String field;
	private String hospitalCode;

	public CaseUpdateFieldUtil(Context context) {
		this.context = context;
		caseService = new CaseJsonService(context);
	}

	public void setParams(String recordId, String field, String hospitalCode) {
		this.recordId = recordId;
		this.field = field;
		this.hospitalCode = hospitalCode;
	}

	/**
	 * 字段值：{text, pictures, extid(医院编号), audio}
	 */
	public String getJsonStr(String text) {
		try {
			// The value carries pictures from listToJsonArray(null), an audio object with empty
			// url and duration "0", and an empty extid when no hospital code was set.
			return new JSONObject().put("text", text).put("pictures", JSONUtil.listToJsonArray(null))
					.put("extid", hospitalCode == null ? "" : hospitalCode)
					.put("audio", new JSONObject().put("url", "").put("duration", "0")).toString();
		} catch (JSONException e) {
			return null;
		}
	}

	public void update(final String jsonValue) {
		// Copied into finals so a later setParams cannot change what this task saves.
		final String recordId = this.recordId;
		final String field = this.field;
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return caseService.updateText(recordId, field, jsonValue);
			}

			@Override
			protected void onPostExecute(Boolean saved) {
				if (!saved) {
					ToastUtil.showToast(context, 0, "保存失败~", true);
				}
			}
		}.execute();
	}
}
