/*
 * Lays out a minus button, a signed numeric text field and a plus button in a row, holding an
 * integer kept within MIN_VALUE..MAX_VALUE. The buttons only rewrite the text. The TextWatcher is
 * where clamping happens and where the optional OnNumberChangeListener is notified, so typed
 * edits, button taps and setValue all go through that one path.
 */
package com.elvomex.draravik;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class ElvomexNumberPicker extends LinearLayout {

	/**
	 * These are inclusive bounds. They are enforced by the text watcher, not by the buttons.
	 */
	public static final int MIN_VALUE = -90;
	public static final int MAX_VALUE = 90;

	Button minusButton;
	Button addButton;
	EditText input;
	private OnNumberChangeListener listener;

	public ElvomexNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);

		minusButton = new Button(context);
		adjustButtons(minusButton);
		minusButton.setText("-");
		minusButton.setOnClickListener(minusListener);
		addView(minusButton);

		input = new EditText(context);
		input.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		input.setPadding(50, input.getPaddingTop(),
				50, input.getPaddingBottom());
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED );
		input.setText("0");
		input.addTextChangedListener(textWatcher);
		input.setLines(1);
		addView(input);

		addButton = new Button(context);
		adjustButtons(addButton);
		addButton.setText("+");
		addButton.setOnClickListener(plusListener);
		addView(addButton);
	}

	public void setOnNumberChangeListener(OnNumberChangeListener listener) {
		this.listener = listener;
	}

	public void adjustButtons(Button button) {
		button.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		button.setPadding(10, button.getPaddingTop(),
				10, button.getPaddingBottom());
		button.setTextSize(30);
	}

	public void setValue(int num) {
		input.setText(num + "");
	}

	/**
	 * Text that doesn't parse as an int, such as an empty field or a lone minus sign, reads as 0.
	 */
	public int getValue() {
		int num = 0;
		try {

			num = Integer.parseInt(input.getText().toString());
		} catch (Exception e) {
			// do nothing
		}
		return num;
	}

	View.OnClickListener plusListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String text = input.getText().toString();
			// Unparsable text resets the field to 0 rather than 1. At 90, a tap writes 91, which
			// the watcher then pulls back to 90.
			int num = 0;
			try {
				num = Integer.parseInt(text);
				num++;
			} catch (Exception e) {
				// do nothing
			}
			input.setText(num + "");
		}
	};

	View.OnClickListener minusListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String text = input.getText().toString();
			int num = 0;
			try {
				num = Integer.parseInt(text);
				num--;
			} catch (Exception e) {
				// do nothing
			}
			input.setText(num + "");
		}
	};

	TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// do nothing
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// do nothing
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Unparsable text counts as 0, which is in range, so it is left as typed but the
			// listener still fires.
			int num = 0;
			try {
				num = Integer.parseInt(s + "");
			} catch (Exception e) {
				// do nothing
			}
			// Out-of-range input is replaced by the nearest bound: 120 becomes 90 and -200 becomes
			// -90. The clear and append calls edit s in place and re-enter this method, so the
			// listener can fire several times for one clamped edit.
			if (num < MIN_VALUE || num > MAX_VALUE) {
				num = Math.max(MIN_VALUE, num);
				num = Math.min(MAX_VALUE, num);
				s.clear();
				s.append(num + "");
			}
			if (listener != null) {
				listener.onChange();
			}
		}
	};

	public interface OnNumberChangeListener {
		void onChange();
	}

}
