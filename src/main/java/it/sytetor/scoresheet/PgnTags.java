/*
 * Static helpers for the PGN tag section. They build a Scoresheet whose starting FEN comes from
 * the tags and copy every tag onto it. They also recognize the nine main tag names and map the
 * seven required tags to their placeholder values.
 */
package it.sytetor.scoresheet;

import it.ghero.commons.ArrayLib;
import it.ghero.commons.CommonsLib;

import java.util.HashMap;
import java.util.Map;

abstract class PgnTags {

	/**
	 * Crea una partita con i tag specificati
	 * 
	 * @param tags
	 *            mappa dei tag
	 * @return la partita
	 */
	static Scoresheet getScoresheet(Map<String, String> tags) {
		// FEN
		Scoresheet scoresheet = new Scoresheet(getFenFromMap(tags));
		// tag
		String[] tagNames = ArrayLib.getArrayOfKeys(tags, String.class);
		for (String tagName : tagNames) {
			String tagValue = tags.get(tagName);
			scoresheet.setTag(tagName, tagValue);
		}
		return scoresheet;
	}

	/*
	 * Ricava il FEN dai tag SetUp e FEN, altrimenti la posizione iniziale
	 */
	private static String getFenFromMap(Map<String, String> tags) {
		// Only SetUp equal to "1" together with a FEN tag selects a custom start; any other
		// combination, including a FEN without SetUp, falls back to the standard opening position.
		if (tags.containsKey("SetUp") && tags.get("SetUp").equals("1")
				&& tags.containsKey("FEN")) {
			return tags.get("FEN");
		} else {
			return "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
		}
	}

	private static final String[] MAIN_TAGS = new String[] { "Event", "Site",
			"Date", "Round", "White", "Black", "Result", "SetUp", "FEN" };

	static boolean isMainTag(String tag) {
		return ArrayLib.contains(MAIN_TAGS, tag);
	}

	private static final Map<String, String> TAGS_EMPTY_VALUES = new HashMap<>();
	static {
		TAGS_EMPTY_VALUES.put("Event", "?");
		TAGS_EMPTY_VALUES.put("Site", "?");
		TAGS_EMPTY_VALUES.put("Date", "????.??.??");
		TAGS_EMPTY_VALUES.put("Round", "?");
		TAGS_EMPTY_VALUES.put("White", "?");
		TAGS_EMPTY_VALUES.put("Black", "?");
		TAGS_EMPTY_VALUES.put("Result", "*");
	}

	static String getEmptyValue(String tag) {
		return TAGS_EMPTY_VALUES.get(tag);
	}

	static boolean isEmptyValue(String tag, String value) {
		// The parser uses this to drop placeholder values, so a tag such as Date "????.??.??" is
		// never stored; tags absent from the map never count as empty.
		String emptyValue = TAGS_EMPTY_VALUES.get(tag);
		return emptyValue != null && CommonsLib.equals(emptyValue, value);
	}

}
