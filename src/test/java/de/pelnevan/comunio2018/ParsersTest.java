/*
 * Feeds hand-built JSON replies to the player, games and communities parsers and checks both the
 * fields they produce and when they flag a failure. The player tests share one player object and
 * derive variants from it by string replacement, and each reply nests its payload under the same
 * key that is passed as the root argument.
 */
package de.pelnevan.comunio2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.pelnevan.comunio2018.data.Matchday;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parsers' rules on replies shaped as the game server sends them. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
	/**
	 * All values are strings except onexchangemarket, which is a bare number; later tests rewrite
	 * this text with String.replace, so the exact substrings {"id" and "onexchangemarket":1 must
	 * stay in it.
	 */
	private static final String PLAYER = "{\"id\":\"31\",\"name\":\"Mueller\",\"clubid\":\"1\",\"club\":\"FC Nord\",\"position\":\"midfielder\","
			+ "\"quotedprice\":\"5000000\",\"points\":\"120\",\"ownerid\":\"1\",\"owner\":\"Computer\",\"status\":\"INJURED\","
			+ "\"last_points\":\"(7)\",\"onexchangemarket\":1}";

	/**
	 * Builds a fresh parser on each call so no state carries between assertions; every call here
	 * passes true as the third argument.
	 */
	private static PlayerJsonParser parse(String root, String json) {
		PlayerJsonParser parser = new PlayerJsonParser();
		parser.parseJsonResponse(root, json, true);
		return parser;
	}

	@Test
	public void playerListWithStatusOk() {
		PlayerJsonParser parser = parse("transferPlayers", "{\"transferPlayers\":{\"status\":\"OK\",\"players\":[" + PLAYER + "]}}");
		assertFalse(parser.isParseFailed());
		Player p = parser.getPlayers().get(0);
		// Traced from PLAYER: "31" gives playerId 31, "midfielder" maps to mid, "INJURED" to
		// injured, quotedprice "5000000" to value, and "(7)" to lastPoints 7, with the bracketed
		// form expected to mean scoredbutnotinlineup.
		assertEquals(31, p.playerId);
		assertEquals(Player.PlayerPosition.mid, p.position);
		assertEquals(Player.PlayerStatus.injured, p.status);
		assertEquals(5000000, p.value);
		assertEquals(7, p.lastPoints);
		assertEquals(Player.PointsState.scoredbutnotinlineup, p.pointsState);
		assertTrue(p.onExchangeMarket);
	}

	@Test
	public void playerListWithoutStatus() {
		// Only the error text "there are no players." counts as an empty but successful list; any
		// other error text fails, and so does a lowercase "ok" status with an empty array.
		assertTrue(parse("ownPlayers", "{\"ownPlayers\":{\"error\":\"there are no players.\"}}").getPlayers().isEmpty());
		assertFalse(parse("ownPlayers", "{\"ownPlayers\":{\"error\":\"there are no players.\"}}").isParseFailed());
		assertTrue(parse("ownPlayers", "{\"ownPlayers\":{\"error\":\"database down\"}}").isParseFailed());
		assertTrue(parse("ownPlayers", "{\"ownPlayers\":{\"status\":\"ok\",\"players\":[]}}").isParseFailed());
	}

	@Test
	public void onMarketFlagIsOneOrZero() {
		// Flips the flag to 0 by replacing the exact substring, so PLAYER must keep that spelling.
		String notListed = PLAYER.replace("\"onexchangemarket\":1", "\"onexchangemarket\":0");
		assertFalse(parse("p", "{\"p\":{\"status\":\"OK\",\"players\":[" + notListed + "]}}").getPlayers().get(0).onExchangeMarket);
	}

	@Test
	public void nonNumericOfferIdAbortsTheList() {
		// Puts a non-numeric offerid ahead of the id key; the reply lists the good player first,
		// and the check only asks for fewer than two players, leaving open whether the first one
		// is kept.
		String offer = PLAYER.replace("{\"id\"", "{\"offerid\":\"x9\",\"id\"");
		PlayerJsonParser parser = parse("currentOffers", "{\"currentOffers\":{\"status\":\"OK\",\"players\":[" + PLAYER + "," + offer + "]}}");
		assertTrue(parser.getPlayers().size() < 2);
	}

	@Test
	public void gamesKeyedByNumberStrings() throws Exception {
		GamesParser parser = new GamesParser();
		// nextgames is an object keyed "0" and "1", not an array; the second match has goals "-1",
		// a later kickoff and no started key.
		parser.parseResponse(new JSONObject("{\"status\":\"OK\",\"eventinfos\":[{\"eventid\":\"12\",\"event\":\"12. Spieltag\",\"prev\":\"11\",\"next\":\"13\","
				+ "\"date\":\"2018-08-24T20:30:00+02:00\"}],\"nextgames\":{\"0\":{\"id\":\"4711\",\"home_id\":\"1\",\"home_name\":\"A\",\"home_goals\":\"3\","
				+ "\"guest_id\":\"2\",\"guest_name\":\"B\",\"guest_goals\":\"1\",\"kickoff\":\"2018-08-24T20:30:00+02:00\",\"started\":\"true\"},"
				+ "\"1\":{\"id\":\"4712\",\"home_id\":\"3\",\"home_name\":\"C\",\"home_goals\":\"-1\",\"guest_id\":\"4\",\"guest_name\":\"D\","
				+ "\"guest_goals\":\"-1\",\"kickoff\":\"2030-08-25T15:30:00+02:00\"}}}"), true);
		// Expected from the reply: eventid "12" becomes 12, both matches are kept in key order,
		// and the first has id 4711 and home_goals 3.
		Matchday md = parser.getGameData();
		assertEquals(12, md.eventId);
		assertEquals(2, md.matches.size());
		assertEquals(4711, md.matches.get(0).matchId);
		assertEquals(3, md.matches.get(0).homeGoals);
	}

	@Test
	public void communitiesWithNonNumericIdFail() {
		// A numeric id parses to 501, while the string id "x" must set hasError instead of
		// throwing out of parseCommunities.
		CommunitiesParser ok = new CommunitiesParser();
		ok.parseCommunities("{\"communities\":[{\"id\":501,\"name\":\"Test League\",\"type\":\"open\",\"players\":3}]}");
		assertFalse(ok.hasError());
		assertEquals(501, ok.getCommunities().get(0).id);
		CommunitiesParser bad = new CommunitiesParser();
		bad.parseCommunities("{\"communities\":[{\"id\":\"x\",\"name\":\"Test League\",\"type\":\"open\",\"players\":3}]}");
		assertTrue(bad.hasError());
	}
}
