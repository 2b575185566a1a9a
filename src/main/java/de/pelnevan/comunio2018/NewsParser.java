package de.pelnevan.comunio2018;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import de.pelnevan.comunio2018.content.Poll;
import de.pelnevan.comunio2018.content.TradeOffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a news response into NewsEntry objects, one per element of the "newsitems" array, with
 * replies parsed recursively into nested entries.
 */
public class NewsParser {

	/**
	 * Tag tables are static and filled lazily by initTags, so every instance shares one map; the
	 * lazy fill has no synchronization.
	 */
	private static HashMap<String, NewsField> newsTags = null;
	private static HashMap<String, PollField> pollTags = null;

	private final Vector<NewsEntry> newsItems = new Vector<>();

	private boolean hasError = false;

	/**
	 * this enum contains all the tags seen in the json content.
	 */
	private enum NewsField {
		/**
		 * used internally for parsing.
		 */
		none,
		/**
		 * the status of the news query: NOK if there was a problem.
		 */
		status,
		/**
		 * the date of news entry.
		 */
		date,
		/**
		 * who posted the news contribution.
		 */
		from,
		/**
		 * the body of the news item.
		 */
		message,
		/**
		 * the title of the news item.
		 */
		title,
		/**
		 * the unique id for the news item.
		 */
		newsid,
		/**
		 * the owner id, also sent as playerid.
		 */
		ownerid,
		/**
		 * the poll if this news item contains one.
		 */
		poll,
		/**
		 * the replies to this news item.
		 */
		comments,
		/**
		 * the date wrapped in a json object with a scalar entry.
		 */
		placed,
		/**
		 * these tags are ignored because they are not used by us.
		 */
		ignored
	}

	/**
	 * this enum contains all the tags seen in the json content for the poll sub
	 * structure.
	 */
	private enum PollField {
		/**
		 * used internally for parsing.
		 */
		none,
		/**
		 * who did the user vote for: this is the given option index.
		 */
		ownVote,
		/**
		 * is the poll locked? this is either 0 or 1, 1 if locked.
		 */
		locked,
		/**
		 * when does the poll end.
		 */
		endTime,
		/**
		 * the question for the poll.
		 */
		description,
		/**
		 * the possible answers for the poll.
		 */
		options
	}

	/**
	 * uses the newsTags to parse the actual item given in json format.
	 * @param allNews the json array containing all the news items that should be parsed.
	 */
	private void parseNewsItems(JSONArray allNews) {
		// Needed here as well as in parse, because the comments case calls this method directly on
		// a fresh parser.
		initTags();

		try {
			for(int i = 0; i < allNews.length(); i++) {
				final JSONObject obj = allNews.getJSONObject(i);
				@SuppressWarnings("unchecked")
				final Iterator<String> iter = obj.keys();
				final NewsEntry currentItem = new NewsEntry();

				while(iter.hasNext()) {
					final String key = iter.next();
					// Several JSON keys map to one field ("name" and "from", "body" and "message",
					// "playerid" and "ownerid"), so whichever key the iterator reaches last wins.
					final NewsField currentEntry = newsTags.get(key);
					String value;

					if(currentEntry == null) {
						FileLogger.log("comjsonparsenews", "tag not known! " + key);
					} else {
						if(currentEntry == NewsField.poll) {
							final Poll poll = parsePoll(obj.getJSONObject("poll"));
							currentItem.setPoll(poll);
						} else {
							// Every non-poll value is read as a string, so nested arrays and
							// objects arrive as JSON text and are re-parsed below.
							value = obj.getString(key);

							switch(currentEntry) {
							case none:
							case ignored:
								//ignore tags that are useless right now.
								break;
							case date:
								currentItem.setDate(value);
								break;
							case status:
								if(value.equalsIgnoreCase("nok")) {
									hasError = true;
								}
								break;
							case comments:
								// Replies are parsed by a separate parser; its error flag is never
								// read, so a broken reply list only shows up as missing replies.
								JSONArray comments = new JSONArray(value);
								NewsParser newsParser = new NewsParser();
								newsParser.parseNewsItems(comments);
								currentItem.setReplies(newsParser.getNewsItems());
								break;
							case title:
								currentItem.setHeadline(value);
								break;
							case from:
								currentItem.setPoster(value);
								break;
							case placed:
								final JSONObject placedObj = new JSONObject(value);
								currentItem.setDate(placedObj.getString("scalar"));
								break;
							case message:
								// Content typed "json" carries escaped quotes; they are restored
								// before parsing, and only TRANSFER_EXCHANGE messages get text,
								// other types leave the entry text unset.
								if(obj.has("contentType") && obj.getString("contentType").equalsIgnoreCase("json")) {
									value = value.replaceAll("&quot;", "\"");
									try {
										final JSONObject contentObj = new JSONObject(value);
										if(contentObj.getString("type").equalsIgnoreCase("TRANSFER_EXCHANGE")) {
											final TradeOffer trade = new TradeOffer(contentObj);
											currentItem.cleanText(trade.describe());
										}
									} catch(JSONException e) {
										//got an invalid json string to parse, use it as is.
										currentItem.cleanText(value);
									}
									break;
								} else {
									currentItem.cleanText(value);
								}
								break;
							case newsid:
								final long newsid = Long.valueOf(value);
								currentItem.setNewsId(newsid);
								break;
							case ownerid:
								final long ownerid = Long.valueOf(value);
								currentItem.setOwnerId(ownerid);
								break;
							default:
								break;
							}
						}
					}
				}

				newsItems.addElement(currentItem);
			}

		} catch(Exception e) {
			e.printStackTrace();
			hasError = true;
		}
	}

	/**
	 * builds the poll object from the poll subtree in json data.
	 * @param pollContent the content of the poll part in json data.
	 * @return the newly created poll object.
	 */
	private Poll parsePoll(JSONObject pollContent) {
		final Poll poll = new Poll();

		@SuppressWarnings("unchecked")
		final Iterator<String> iter = pollContent.keys();

		while(iter.hasNext()) {
			final String key = iter.next();
			// Unknown poll keys are only logged, so new server fields do not break parsing.
			final PollField currentEntry = pollTags.get(key);
			String value;

			if(currentEntry == null) {
				FileLogger.log("comjsonparsenews", "tag not known! " + key);
			} else {
				try {
					if(currentEntry == PollField.options) {
						final JSONArray arr = pollContent.getJSONArray("options");

						for(int i = 0; i < arr.length(); i++) {
							final JSONObject obj = arr.getJSONObject(i);

							// A missing votes, index or description throws, which skips the rest
							// of the options array; options added before that point are kept.
							final int votes = obj.getInt("votes");
							final int id = obj.getInt("index");
							final String description = obj.getString("description");

							poll.addOption(id, votes, description);
						}
					} else {
						value = pollContent.getString(key);

						switch(currentEntry) {
						case description:
							poll.setQuestion(value);
							break;
						case endTime:
							poll.setEndsAt(value);
							break;
						case locked:
							// Any value other than 1, including unparseable text (which reads as
							// 0), means votes are shown.
							final int hideVotes = parseInt(value);
							poll.setHideVotes(hideVotes == 1);
							break;
						case ownVote:
							poll.setSelectedOption(parseInt(value));
							break;
						default:
							FileLogger.log("comjsonparsenews", "unknown poll tag " + key);
							break;
						}
					}
				} catch(JSONException e) {
					//ignore
				}
			}
		}

		return poll;
	}

	/**
	 * parse an integer without throwing an exception. 0 will be returned on error.
	 * @param value the string to parse.
	 * @return the parsed integer value or 0 on error.
	 */
	private int parseInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch(Exception e) {
			return 0;
		}
	}

	/**
	 * initializes the tags used for parsing json content.
	 */
	private void initTags() {
		if(newsTags == null) {
			newsTags = new HashMap<String, NewsField>();

			newsTags.put("status", NewsField.status);
			newsTags.put("date", NewsField.date);
			newsTags.put("from", NewsField.from);
			newsTags.put("name", NewsField.from);
			newsTags.put("message", NewsField.message);
			newsTags.put("body", NewsField.message);
			newsTags.put("title", NewsField.title);
			newsTags.put("newsid", NewsField.newsid);
			newsTags.put("ownerid", NewsField.ownerid);
			newsTags.put("playerid", NewsField.ownerid);
			newsTags.put("poll", NewsField.poll);
			newsTags.put("comments", NewsField.comments);
			newsTags.put("sticky", NewsField.ignored);
			newsTags.put("recipientId", NewsField.ignored);
			newsTags.put("recipientName", NewsField.ignored);
			newsTags.put("lastEdit", NewsField.ignored);
			newsTags.put("type", NewsField.ignored);
			newsTags.put("contentType", NewsField.ignored);
			newsTags.put("placed", NewsField.placed);
		}

		if(pollTags == null) {
			pollTags = new HashMap<String, PollField>();

			pollTags.put("ownVote", PollField.ownVote);
			pollTags.put("locked", PollField.locked);
			pollTags.put("endTime", PollField.endTime);
			pollTags.put("description", PollField.description);
			pollTags.put("options", PollField.options);
		}
	}

	/**
	 * parses the json content.
	 * @param body the data to parse (json format).
	 */
	public void parse(String body) {
		initTags();

		try {
			final JSONObject json = new JSONObject(body);

			//assume an error until the status says ok.
			hasError = true;

			if(json.has("status") && json.getString("status").equalsIgnoreCase("ok")) {
				hasError = false;
			}

			JSONArray newsItems = json.getJSONArray("newsitems");
			parseNewsItems(newsItems);

		} catch(Exception e) {
			//parsing error, give up and tell the app something went very wrong.
			e.printStackTrace();
			hasError = true;
		}
	}

	/**
	 * information if there was a problem in parsing.
	 * @return true if there was a problem.
	 */
	public boolean hasError() {
		return hasError;
	}

	/**
	 * returns the read news items.
	 * @return the read news items.
	 */
	public Vector<NewsEntry> getNewsItems() {
		return newsItems;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("News:\n");

		for(int i = 0; i < newsItems.size(); i++) {
			final NewsEntry entry = newsItems.elementAt(i);
			sb.append(entry.toString());
			sb.append("\n");
		}

		return sb.toString();
	}
}
