/*
 * Copies login and community settings from a JSON text into an AccountInfo that the caller
 * supplies. parseLogin and parseCommunityLogin store that object in team; they must run before the
 * private parsers, which write straight into it. parseSettings walks the top-level keys
 * case-insensitively and passes a nested "community" object to parseCommunity. Several fields can
 * be written by both, and whichever key is processed later wins. Errors collect in error: either a
 * server "error" value, or "error" when parsing throws.
 */
package de.pelnevan.comunio2018;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class LoginParser {

    /**
     * Set by each public parse method; the account passed in is changed in place.
     */
    private AccountInfo team;
    /**
     * Starts empty and is only ever overwritten, so a value from an earlier parse on the same
     * instance remains until replaced.
     */
    private String error;

    LoginParser() {
        error = "";
        team = null;
    }

    /**
     * Any parse failure, e.g. "12a" or null, is logged and gives 0 instead of throwing.
     */
    private int parseIntSafe(String text) {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            FileLogger.log("JSONParseLogin", "value invalid");
            return 0;
        }
    }

    /**
     * Unlike in parseCommunity, a failing getString or Integer.parseInt here throws out of the
     * loop, so keys after a bad one are not read; parseLogin catches it.
     */
    private void parseSettings(JSONObject settings) throws JSONException {
        Iterator<?> keys = settings.keys();
        String key, value;
        while (keys.hasNext()) {
            key = (String) keys.next();
            // Checked before getString because the community value is an object, not text.
            if (key.equalsIgnoreCase("community")) {
                parseCommunity(settings.getJSONObject(key));
                continue;
            }
            value = settings.getString(key);

            FileLogger.log("JSONAdditional", key + " - " + value);

            // Either key sets userId; a non-numeric value throws here.
            if (key.equalsIgnoreCase("comid") || key.equalsIgnoreCase("userid")) {
                team.userId = Integer.parseInt(value);
            } else if (key.equalsIgnoreCase("error")) {
                error = value;
            } else if (key.equalsIgnoreCase("playertype")) {
                // status is reset first, so an unknown type gives 0; PLUS gives 1, PRO gives 2,
                // and proPlayer is true only for PRO.
                team.status = 0;
                if (value.equalsIgnoreCase("PLUS")) {
                    team.status = 1;
                } else if (value.equalsIgnoreCase("PRO")) {
                    team.status = 2;
                }
                team.proPlayer = team.status == 2;
            } else if (key.equalsIgnoreCase("teamid")) {
                team.communityId = Integer.parseInt(value);
            } else if (key.equalsIgnoreCase("teamname")) {
                team.communityName = value;
            } else if (key.equalsIgnoreCase("leader")) {
                team.isLeader = value.equalsIgnoreCase("true");
            } else if (key.equalsIgnoreCase("budget")) {
                team.balance = Integer.parseInt(value);
            } else if (key.equalsIgnoreCase("fullname")) {
                team.fullName = value;
            } else if (key.equalsIgnoreCase("public_transaction_values")) {
                team.publicTransactionValues = value.equalsIgnoreCase("true");
            } else if (key.equalsIgnoreCase("max_days_offers_are_pending")) {
                team.maxDaysOffersPending = parseIntSafe(value);
            } else if (key.equalsIgnoreCase("max_days_offers_are_pending_users")) {
                team.maxDaysOffersPendingUsers = parseIntSafe(value);
            } else if (key.equalsIgnoreCase("adservice")) {
                team.adService = Integer.parseInt(value);
            } else if (key.equalsIgnoreCase("adservice_de")) {
                team.adServiceDe = Integer.parseInt(value);
            } else if (key.equalsIgnoreCase("adservice_es")) {
                team.adServiceEs = Integer.parseInt(value);
            } else if (key.equalsIgnoreCase("announce")) {
                // Expects at least four leading digits: "2024Hello" gives announcementId 2024
                // and announcementText "Hello". A shorter value throws and stops parsing the
                // remaining keys.
                team.announcementId = Integer.parseInt(value.substring(0,4));
                team.announcementText = value.substring(4);
            }
        }
    }

    private void parseCommunity(JSONObject jsonObject) {
        Iterator<?> keys = jsonObject.keys();
        String key, value;
        while (keys.hasNext()) {
            key = (String) keys.next();
            // A value that getString rejects skips only that key.
            try {
                value = jsonObject.getString(key);
            } catch (JSONException e) {
                continue;
            }

            if (key.equalsIgnoreCase("id")) {
                team.communityId = parseIntSafe(value);
            } else if (key.equalsIgnoreCase("name")) {
                team.communityName = value;
            } else if (key.equalsIgnoreCase("type")) {
                team.communityType = value;
            } else if (key.equalsIgnoreCase("password")) {
                team.communityPassword = value;
            } else if (key.equalsIgnoreCase("language")) {
                team.locale = value;
            } else if (key.equalsIgnoreCase("description")) {
                team.communityDescription = value;
            } else if (key.equalsIgnoreCase("salaries")) {
                team.salaries = value.equalsIgnoreCase("true");
            } else if (key.equalsIgnoreCase("public_transaction_values")) {
                team.publicTransactionValues = value.equalsIgnoreCase("true");
            } else if (key.equalsIgnoreCase("locked")) {
                team.communityLocked = value.equalsIgnoreCase("true");
            } else if (key.equalsIgnoreCase("max_days_offers_are_pending")) {
                team.maxDaysOffersPending = parseIntSafe(value);
            } else if (key.equalsIgnoreCase("max_days_offers_are_pending_users")) {
                team.maxDaysOffersPendingUsers = parseIntSafe(value);
            } else if (key.equalsIgnoreCase("tradables_on_exchangemarket")) {
                team.tradablesOnExchangeMarket = parseIntSafe(value);
            } else if (key.equalsIgnoreCase("max_tradables_per_user")) {
                team.maxTradablesPerUser = parseIntSafe(value);
            } else if (key.equalsIgnoreCase("injured_tradable_offer_factor")) {
                team.injuredTradableOfferFactor = parseIntSafe(value);
            } else if (key.equalsIgnoreCase("sales_ban")) {
                team.salesBan = parseIntSafe(value);
            } else if (key.equalsIgnoreCase("second_highest_offers")) {
                team.secondHighestOffers = value.equalsIgnoreCase("true");
            } else if (key.equalsIgnoreCase("players_member_per_club")) {
                team.playersPerClub = parseIntSafe(value);
            } else if (key.equalsIgnoreCase("tradablechange")) {
                team.exchangeEnabled = value.equalsIgnoreCase("true");
            } else if (key.equalsIgnoreCase("substitutes")) {
                team.substitutesEnabled = value.equalsIgnoreCase("true");
            } else if (key.equalsIgnoreCase("creditfactor")) {
                // Unrecognised values leave creditFactor, and below it newMembersRule, unchanged.
                if (value.equalsIgnoreCase("CREDIT_FACTOR_DYNAMIC")) {
                    team.creditFactor = 0;
                } else if (value.equalsIgnoreCase("CREDIT_FACTOR_STATIC")) {
                    team.creditFactor = 1;
                }
            } else if (key.equalsIgnoreCase("new_members")) {
                if (value.equalsIgnoreCase("NEW_MEMBERS_NO_TRADABLES")) {
                    team.newMembersRule = 0;
                } else if (value.equalsIgnoreCase("NEW_MEMBERS_40_MILLION")) {
                    team.newMembersRule = 1;
                }
            } else if (key.equalsIgnoreCase("nextseason")
                    || key.equalsIgnoreCase("next_season")) {
                team.nextSeasonRule = AccountInfo.parseRule(value);
            }
        }
    }

    public String getError() {
        return error;
    }

    //MANAGER
    public void parseLogin(AccountInfo account, String response) {
        // Reading "error" first records a server error even if parseSettings throws before
        // reaching that key; any exception then replaces it with "error", and fields set before
        // the failure stay on the account.
        team = account;
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("error")) {
                error = jsonObject.getString("error");
            }
            parseSettings(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            error = "error";
        }
    }

    //COMMUNITY
    public void parseCommunityLogin(AccountInfo account, String response) {
        // Reads community fields from the top level of the response. No "error" key is read here,
        // so error changes only when an exception reaches the catch.
        team = account;
        try {
            JSONObject jsonObject = new JSONObject(response);
            parseCommunity(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            error = "error";
        }
    }
}
