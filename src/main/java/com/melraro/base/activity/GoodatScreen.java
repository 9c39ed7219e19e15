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

	private EditText feedbackEditText = null;

	private TextView feedback_tv_num;

	private final static int MAX_LENGTH = 50;

	private Button login_btn_login;

	private String type = "", className = "";

	private String input = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goodat);
		feedbackEditText = (EditText) findViewById(R.id.feedback_edit);
		feedback_tv_num = (TextView) findViewById(R.id.feedback_tv_num);
		// 接收擅长参数
		Intent intent = getIntent();
		type = intent.getStringExtra("type");
		className = intent.getStringExtra("return");
		if (StringUtil.checkStr(type) && type.equals("GOODAT")) {
			input = intent.getStringExtra("input");
			feedbackEditText.setText(input);
			feedbackEditText.setSelection(input.length());
			feedback_tv_num.setVisibility(View.VISIBLE);
			feedback_tv_num.setText(input.length() + "/50");
			login_btn_login = (Button) findViewById(R.id.login_btn_login);
			login_btn_login.setText(R.string.ok);
			// 字数统计一直在更改
			feedbackEditText.addTextChangedListener(new TextWatcher() {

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
					feedback_tv_num.setText(s.length() + "/50");
					selectionStart = feedbackEditText.getSelectionStart();
					selectionEnd = feedbackEditText.getSelectionEnd();
					if (temp.length() > MAX_LENGTH) {
						s.delete(selectionStart - 1, selectionEnd);
						int tempSelection = selectionStart;
						feedbackEditText.setText(s);
						feedbackEditText.setSelection(s.length());
						showToast(getText(R.string.input_max_50));
					}
				}
			});
		}

	}

	public void onClickSend(View view) {
		String content = feedbackEditText.getText().toString().replace(" ", "");
		if (StringUtil.checkStr(type) && type.equals("GOODAT")) {
			try {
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
