/*
 * Holds one transfer's fields and builds its list row, with a cancel button that opens a
 * confirmation dialog. fieldMap maps the key strings of a transfer record to TransferField values;
 * the map is created on first use and then reused. createView fills the row from the fields and
 * attaches a CancelClickListener that carries the transfer id and a summary text.
 */
package de.pelnevan.comunio2018;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.HashMap;

public class TransferItemView {
	/**
	 * Built lazily by fieldMap and shared by all instances.
	 */
	private static HashMap<String, TransferField> fieldByKey = null;
	
	/**
	 * none has no key in fieldMap, so a lookup with an unknown key returns null rather than none.
	 */
	public enum TransferField {
		none, transferId, fromUserId, fromUsername, toUserId,
		toUsername, date, playerId, playerName, status, error
	}
	
	public int transferId = 0;
	public int fromUserId = 0;
	public String toUsername = "";
	public int toUserId = 0;
	public String fromUsername = "";
	public String date = "";
	public int playerId = 0;
	public String playerName = "";
	/**
	 * Starts as none, a status createView does not render.
	 */
	public Player.TransferState status = Player.TransferState.none;

	
	/**
	 * Opens the cancel dialog with a label such as "Player: A -> B"; context must be a
	 * FragmentActivity for the cast in onClick to succeed.
	 */
	class CancelClickListener implements android.view.View.OnClickListener {
		
		private int position;
		private String text;
		private Context context;
		
		public CancelClickListener(Context context, int pos, String text) {
			position = pos;
			this.text = text;
			this.context = context;
		}
		
		public void onClick(View arg0) {
			MessageDialogFragment.showTransferCancelDialog((android.support.v4.app.FragmentActivity)context,
					text, position);
		}

	}
	
	static HashMap<String, TransferField> fieldMap() {
		// Filled on the first call only; later calls return the same map with its ten keys.
		if (fieldByKey == null) {
			fieldByKey = new HashMap<String, TransferField>();
			fieldByKey.put("transferId", TransferField.transferId);
			fieldByKey.put("fromUserId", TransferField.fromUserId);
			fieldByKey.put("fromUsername", TransferField.fromUsername);
			fieldByKey.put("toUserId", TransferField.toUserId);
			fieldByKey.put("toUsername", TransferField.toUsername);
			fieldByKey.put("date", TransferField.date);
			fieldByKey.put("playerId", TransferField.playerId);
			fieldByKey.put("playerName", TransferField.playerName);
			fieldByKey.put("status", TransferField.status);
			fieldByKey.put("error", TransferField.error);
		}
		return fieldByKey;
	}
	
	public View createView(Context context) {
		View view = View.inflate(context, R.layout.transferitem, null);
		TextView txt = (TextView)view.findViewById(R.id.Date);
		if (txt != null) {
			// The raw date string is reformatted with Player.dateFormat for display.
			txt.setText(Player.formatDate(date, Player.dateFormat));
		}
		txt = (TextView)view.findViewById(R.id.PlayerName);
		if (txt != null) {
			txt.setText(playerName);
		}
		txt = (TextView)view.findViewById(R.id.TransferStatus);
		if (txt != null) {
			// Each shown status gets a leading line break. Any other status, including the default
			// none, returns null and no row, so callers must handle null.
			switch (status) {
			case pending:
				txt.setText("\n" + context.getResources().getString(R.string.TransferPending));
				break;
			case canceled:
				txt.setText("\n" + context.getResources().getString(R.string.TransferCanceled));
				break;
			case accepted:
				txt.setText("\n" + context.getResources().getString(R.string.TransferAccepted));
				break;
			case declined:
				txt.setText("\n" + context.getResources().getString(R.string.TransferDeclined));
				break;
			case processed:
				txt.setText("\n" + context.getResources().getString(R.string.TransferProcessed));
				break;
			case nullified:
				txt.setText("\n" + context.getResources().getString(R.string.TransferNullified));
				break;
			default:
				return null;
			}
		}
		txt = (TextView)view.findViewById(R.id.TransferFrom);
		if (txt != null) {
			txt.setText(fromUsername);
		}
		txt = (TextView)view.findViewById(R.id.TransferTo);
		if (txt != null) {
			txt.setText(toUsername);
		}
		// The transfer id, not a list index, is passed as the position argument.
		CancelClickListener cancelListener = new CancelClickListener(
				context, transferId, playerName + ": " + fromUsername + " -> " + toUsername);
		// Unlike the text views, the button is not null-checked, so the layout must contain it.
		ImageButton cancelButton = (ImageButton)view.findViewById(R.id.ButtonCancelTransfer);
		cancelButton.setOnClickListener(cancelListener);

		return view;
	}
	
}
