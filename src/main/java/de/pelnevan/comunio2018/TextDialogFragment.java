/*
 * Shows one text in a dialog with a custom layout and an Ok button that dismisses it.
 * showTextDialog first swaps empty text, or a known hint key, for a localized string, then stores
 * the result in the fragment arguments. onCreate copies the text into a field, and onCreateView
 * puts it into the layout's text view. Any earlier fragment tagged "dialog" is removed in the same
 * transaction that shows this one.
 */
package de.pelnevan.comunio2018;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class TextDialogFragment extends android.support.v4.app.DialogFragment {
	/**
	 * Filled from the arguments in onCreate, so the text comes back when the framework re-creates
	 * the fragment.
	 */
	private String text;
    static void showTextDialog(final android.support.v4.app.FragmentActivity activity, String text){
        android.support.v4.app.FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        android.support.v4.app.Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // text must not be null, since its length is read. The mapping matches the one in
        // MessageDialogFragment.createServerMessageDialog.
        if (text.length() == 0) text = activity.getResources().getString(R.string.connection_error_msg);
        else if ( text.compareTo("TRADABLE_BANNED_FROM_MARKET_HINT")==0) text = activity.getResources().getString(R.string.tradable_banned_from_market_hint);
        else if ( text.compareTo("TRADABLE_HAS_ACCEPTED_OFFER_HINT")==0) text = activity.getResources().getString(R.string.tradable_has_accepted_offer_hint);
        else if ( text.compareTo("TRADABLE_NOT_PUT_ON_MARKET_FURTHER_ALLOWED_HINT")==0) text = activity.getResources().getString(R.string.tradable_not_put_on_market_further_allowed_hint);

        TextDialogFragment f =  TextDialogFragment.newInstance(text);
        // show commits the transaction. Unlike the MessageDialogFragment show methods, this one
        // adds no back stack entry.
        f.show(ft, "dialog");
    }
	private static TextDialogFragment newInstance(String text) {
		TextDialogFragment f = new TextDialogFragment();

		Bundle args = new Bundle();
		args.putString("text", text);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_layout, container, false);
		// The view with id home holds the message text.
		TextView tv = (TextView)v.findViewById(R.id.home);
		tv.setText(text);
        Button b = (Button)v.findViewById(R.id.buttonOk);
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		text = getArguments().getString("text");

		// Style 0 is the normal style, here with the platform dialog theme. It must be set before
		// the dialog is created, which is why it happens in onCreate.
		setStyle(0, android.R.style.Theme_Dialog);

	}
}
