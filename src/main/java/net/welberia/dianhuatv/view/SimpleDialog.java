/*
 * A plain Dialog built with the app's SimpleDialog style; createSimpleAlertDialog only calls the
 * constructor, and callers set content and show it.
 */
package net.welberia.dianhuatv.view;

import android.app.Dialog;
import android.content.Context;

import net.welberia.dianhuatv.R;

public class SimpleDialog extends Dialog {

	public SimpleDialog(Context context) {
		super(context, R.style.SimpleDialog);
	}

	public static SimpleDialog createSimpleAlertDialog(Context context) {
		return new SimpleDialog(context);
	}

}
