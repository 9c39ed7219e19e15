/*
 * Edits a short "good at" text, capped at MAX_LENGTH characters, and returns it to the calling
 * activity. The screen does all of this only when the "type" extra equals "GOODAT". In that case
 * it preloads the "input" extra, shows a live count such as "12/50", and trims typing that goes
 * over the limit. On send, spaces are removed and the text is returned under the "GOODAT" key with
 * RESULT_OK through an intent aimed at the class named by the "return" extra.
 */
package com.melraro.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.utils.StringUtil;

/**
 * 擅长设置
 * 
 */
public class GoodatScreen extends BaseNavigateActivity {

	private EditText goodatEditText = null;

	private TextView countTextView;

	private final static int MAX_LENGTH = 50;

	private Button okButton;

	/**
	 * type selects the mode, and className is the fully qualified activity name used to build the
	 * result intent.
	 */
	private String type = "", className = "";

	private String input = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goodat);
		goodatEditText = (EditText) findViewById(R.id.feedback_edit);
		countTextView = (TextView) findViewById(R.id.feedback_tv_num);
		// 接收擅长参数
		Intent intent = getIntent();
		type = intent.getStringExtra("type");
		className = intent.getStringExtra("return");
		if (StringUtil.checkStr(type) && type.equals("GOODAT")) {
			input = intent.getStringExtra("input");
			goodatEditText.setText(input);
			// Moves the cursor to the end of the preloaded text; this assumes the "input" extra is
			// present whenever type is GOODAT.
			goodatEditText.setSelection(input.length());
			countTextView.setVisibility(View.VISIBLE);
			countTextView.setText(input.length() + "/" + MAX_LENGTH);
			okButton = (Button) findViewById(R.id.login_btn_login);
			okButton.setText(R.string.ok);
			// 字数统计一直在更改
			goodatEditText.addTextChangedListener(new TextWatcher() {

				// temp keeps the latest text seen by onTextChanged, so afterTextChanged can
				// compare its length with the limit.
				private CharSequence temp;// 监听前的文本
				private int selectionStart;
				private int selectionEnd;

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					temp = s;
				}

				@Override
				public void afterTextChanged(Editable s) {
					countTextView.setText(s.length() + "/" + MAX_LENGTH);
					selectionStart = goodatEditText.getSelectionStart();
					selectionEnd = goodatEditText.getSelectionEnd();
					// Going over the limit removes the character just before the cursor, together
					// with any selection, then writes the text back and moves the cursor to the
					// end. For example, typing a 51st character at the end briefly shows "51/50".
					// The setText call re-enters this watcher with 50 characters, which refreshes
					// the count to "50/50" without deleting anything further.
					if (temp.length() > MAX_LENGTH) {
						s.delete(selectionStart - 1, selectionEnd);
						goodatEditText.setText(s);
						goodatEditText.setSelection(s.length());
						showToast(getText(R.string.input_max_50));
					}
				}
			});
		}

	}

	public void onClickSend(View view) {
		// Every ASCII space is removed, not only leading or trailing ones, so "heart surgery" is
		// returned as "heartsurgery".
		String content = goodatEditText.getText().toString().replace(" ", "");
		if (StringUtil.checkStr(type) && type.equals("GOODAT")) {
			try {
				// If the class name cannot be resolved, the error is only logged and the screen
				// stays open without setting a result.
				Intent intent = new Intent(this, Class.forName(className));
				intent.putExtra("GOODAT", content);
				setResult(RESULT_OK, intent);
				finish();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
}
