/*
 * Holds one trade offer: an amount of money plus lists of demanded and offered players, built from
 * two JSON arrays or from a single JSON object. Both constructors reuse one PlayerJsonParser for
 * both lists and take its players right after each parse, before the next parse runs. describe
 * renders the offer as a small HTML snippet, and the sign of price decides which side the money
 * appears on.
 */
package de.pelnevan.comunio2018.content;

import de.pelnevan.comunio2018.FileLogger;
import de.pelnevan.comunio2018.Player;
import de.pelnevan.comunio2018.PlayerJsonParser;
import de.pelnevan.comunio2018.SessionManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a clubs trade offer.
 */
public class TradeOffer {
    /**
     * A positive price is shown on the sender's offered side, a negative one as a demand on the
     * recipient's side, and 0 is left out.
     */
    public int                    price      = 0;
    public ArrayList<Player>      demanded   = new ArrayList<Player>();
    public ArrayList<Player>      offered    = new ArrayList<Player>();
    /**
     * Only the JSONObject constructor sets recipient and sender; otherwise both stay empty
     * strings.
     */
    private String                recipient  = "";
    private String	  sender     = "";
    
    public TradeOffer() {
    }
    
    public TradeOffer(JSONArray demand, JSONArray offer, int price) {
	PlayerJsonParser parser = new PlayerJsonParser();
	
	if (null != demand) {
	    parser.parseArray(demand, false);
	    demanded = SessionManager.deepCopyPlayers(parser.getPlayers());
	}
	if (null != offer) {
	    parser.parseArray(offer, false);
	    offered = SessionManager.deepCopyPlayers(parser.getPlayers());
	}
	
	this.price = price;
    }
    
    public TradeOffer(JSONObject offer) {
	try {
	    PlayerJsonParser parser = new PlayerJsonParser();
	    // A missing key keeps the empty list that the field starts with.
	    if (offer.has("demandedTradables")) {
		parser.parseArray(offer.getJSONArray("demandedTradables"), false);
		demanded = SessionManager.deepCopyPlayers(parser.getPlayers());
	    }
	    if (offer.has("offeredTradables")) {
		parser.parseArray(offer.getJSONArray("offeredTradables"), false);
		offered = SessionManager.deepCopyPlayers(parser.getPlayers());
	    }
	    // price, to and from are required. A JSONException is logged and keeps the fields read so
	    // far; for example, a missing "from" keeps price and recipient but leaves sender empty.
	    price = offer.getInt("price");
	    recipient = offer.getString("to");
	    sender = offer.getString("from");
	} catch (JSONException e) {
	    FileLogger.log("exchange offer parse exception.");
	}
    }
    
    /**
     * For example, price -500, offered [A], demanded [B, C], sender S and recipient R give
     * "<b>S</b>:<br/>A<br/><b>R</b>:<br/>500 + B, C".
     */
    public String describe() {
	StringBuilder offeredString = new StringBuilder();
	StringBuilder demandedString = new StringBuilder();
	int           i;
	
	if (price != 0) {
	    if (price < 0) {
		demandedString.append(-price);
		demandedString.append(" + ");
	    }
	    else {
		offeredString.append(price);
		offeredString.append(" + ");
	    }
	}
	for (i = 0; i < offered.size(); i++) {
	    offeredString.append(offered.get(i).lastName);
	    // The separator goes between names only, never after the last one.
	    if (i != offered.size() - 1) {
		offeredString.append(", ");
	    }
	}
	for (i = 0; i < demanded.size(); i++) {
	    demandedString.append(demanded.get(i).lastName);
	    if (i != demanded.size() - 1) {
		demandedString.append(", ");
	    }
	}
	return "<b>" + sender + "</b>:<br/>" + offeredString.toString() + "<br/><b>" + recipient + "</b>:<br/>" + demandedString.toString();
    }
}
