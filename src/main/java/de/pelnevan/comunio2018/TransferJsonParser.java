/*
 * Parses a transfer-history response into TransferItemView entries. parseTransfers clears the
 * list, requires a status key, renames a misspelled transfers key, then maps each transfer's keys
 * through TransferItemView.fieldMap() onto its fields and keeps entries with a non-zero
 * transferId. Results are read through getTransfers, which returns the same list instance, and
 * hasFailed.
 */
package de.pelnevan.comunio2018;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

class TransferJsonParser {
	/**
	 * Cleared at the start of every parseTransfers call, even when the input turns out malformed.
	 */
	private final ArrayList<TransferItemView> transfers = new ArrayList<>();
    /**
     * Nothing in this class sets it back to false, so once true it stays true for later calls on
     * the same instance.
     */
    private boolean failed = false;
    public int selectedIndex = -1;

    public void parseTransfers(String jsonStr, boolean offline) {
        transfers.clear();

        try {
            JSONObject doc = new JSONObject(jsonStr);

            // Without a status key the result is an empty list and failed is unchanged.
            if (!doc.has("status")) return;

            String status = doc.getString("status"); // "OK"
            // the server may send the misspelled key "tranfers"
            if (doc.has("tranfers")) {
                // Moving the value under the correct key lets the check below look at one name
                // only.
                doc.put("transfers", doc.get("tranfers"));
                doc.remove("tranfers");
            }
            // Case-insensitive; any other status gives an empty list without marking failure.
            if (status.equalsIgnoreCase("ok") && doc.has("transfers")) {
                JSONArray transferDocs = doc.getJSONArray("transfers");
                FileLogger.log("JSONParseTransferHistory", "Transfers: " + transferDocs.length());

                for (int i = 0; i < transferDocs.length(); i++) {
                    JSONObject dict = transferDocs.getJSONObject(i);
                    Iterator<String> keys = dict.keys();

                    TransferItemView transfer = new TransferItemView();
        			while (keys.hasNext()) {
        				String key = keys.next();
                        TransferItemView.TransferField tag = TransferItemView.fieldMap().get(key);
                        // Unknown keys are logged and skipped.
                        if (tag == null)  {
            				FileLogger.log("JSONParseTransferHistory", "tag not known: " + key);
                            continue;
                        }

                        String value = dict.getString(key);
                        String raw_bytes;
                        switch (tag) {
                            case transferId: {
                                // Integer.parseInt throws on non-numeric text, which ends the
                                // whole parse in the outer catch; transfers added before that
                                // remain in the list.
                                transfer.transferId = Integer.parseInt(value);
                                break;
                            }
                            case fromUserId: {
                                transfer.fromUserId = Integer.parseInt(value);
                                break;
                            }
                            case fromUsername: {
                                try {
                                    raw_bytes = value;
                                    byte ba[] = raw_bytes.getBytes("UTF-8");
                                    transfer.fromUsername = new String(ba, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
            						FileLogger.log("JSONParseTransferHistory", "EXCEPTION");
                                }
                                break;
                            }
                            case toUserId: {
                                transfer.toUserId = Integer.parseInt(value);
                                break;
                            }
                            case toUsername: {
                                try {
                                    raw_bytes = value;
                                    byte ba[] = raw_bytes.getBytes("UTF-8");
                                    transfer.toUsername = new String(ba, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
            						FileLogger.log("JSONParseTransferHistory", "EXCEPTION");
                                }
                                break;
                            }
                            case status: {
                                // An "error" status marks failure regardless of offline; unlisted
                                // statuses leave transfer.status unchanged.
                                if (value.equalsIgnoreCase("error"))
                                    failed = true;
                                else if (value.equalsIgnoreCase("expired"))
                                    transfer.status = Player.TransferState.timeout;
                                else if (value.equalsIgnoreCase("pending"))
                                    transfer.status = Player.TransferState.pending;
                                else if (value.equalsIgnoreCase("accepted"))
                                    transfer.status = Player.TransferState.accepted;
                                else if (value.equalsIgnoreCase("declined"))
                                    transfer.status = Player.TransferState.declined;
                                else if (value.equalsIgnoreCase("cancelled"))
                                    transfer.status = Player.TransferState.canceled;
                                else if (value.equalsIgnoreCase("processed"))
                                    transfer.status = Player.TransferState.processed;
                                else if (value.equalsIgnoreCase("nullified"))
                                    transfer.status = Player.TransferState.nullified;
                                break;
                            }
                            case playerId: {
                                transfer.playerId = Integer.parseInt(value);
                                break;
                            }
                            case playerName: {
                                try {
                                    raw_bytes = value;
                                    byte ba[] = raw_bytes.getBytes("UTF-8");
                                    transfer.playerName = new String(ba, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
            						FileLogger.log("JSONParseTransferHistory", "EXCEPTION");
                                }
                                break;
                            }
                            case date: {
                                try {
                                    raw_bytes = value;
                                    byte ba[] = raw_bytes.getBytes("UTF-8");
                                    transfer.date = new String(ba, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
            						FileLogger.log("JSONParseTransferHistory", "EXCEPTION");
                                }
                                break;
                            }
                            case error: {
                        		FileLogger.log("JSONParseTransferHistory", "error: " + value);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    // Entries without a transferId, or with 0, are dropped.
                    if (transfer.transferId != 0)
                        transfers.add(transfer);
                }
            }
        } catch (Exception e) {
    	    // The whole input is logged; failure is marked only when offline is true.
    	    FileLogger.log("JSONParseTransferHistory", "offending string:" + jsonStr);
    	    if (offline) {
    	    	e.printStackTrace();
    	    	failed = true;
    	    }
        }
	}

    public boolean hasFailed() {
    	return failed;
    }

    public ArrayList<TransferItemView> getTransfers() {
		return transfers;
	}
}
