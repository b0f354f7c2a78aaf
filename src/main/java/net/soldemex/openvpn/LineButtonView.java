/*
 * A clickable horizontal row built in code. The title takes all spare width and the right-hand
 * text, which callers fill through getRightText, sits at the end. Disabling the row also dims it.
 */
package net.soldemex.openvpn;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

// A row of the main form: the title given as android:text on the left, a value on the right.
public class LineButtonView extends LinearLayout {
	private TextView title;
	private TextView right_text;

	public LineButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(32, 24, 32, 24);
		setClickable(true);
		// Reads only android:text from the XML attributes. Index 0 matches the one-element
		// attribute array, and recycle releases the TypedArray once the text is taken.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
		title = new TextView(context);
		title.setText(a.getText(0));
		a.recycle();
		right_text = new TextView(context);
		// Zero width with weight 1 lets the title fill the row and pushes right_text to the far
		// end.
		addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(right_text);
	}

	public TextView getTitle() {
		return title;
	}

	public TextView getRightText() {
		return right_text;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Dims the row to 40% opacity while it is disabled.
		setAlpha(enabled ? 1f : 0.4f);
	}
}
