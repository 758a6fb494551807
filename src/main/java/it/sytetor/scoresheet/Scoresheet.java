/*
 * Holds a chess game record as a tree of ScoresheetPosition nodes that starts from a FEN position,
 * together with an insertion-ordered map of string tags and a map of extra properties that is only
 * created on demand. Looking up a position by id and clearing both walk the tree recursively from
 * the root, while isClear walks only the main line in a loop. Throughout, the child at index 0 of
 * each node is treated as the main line and any higher index as a variation. Cloning copies the
 * tree through getClone and copies both maps shallowly. Equality compares the tree, the tags and
 * the extra properties, but the hash uses only the root.
 */
package it.sytetor.scoresheet;

import it.ghero.commons.ArrayLib;
import it.ghero.commons.CommonsLib;
import it.ghero.commons.StringLib;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Utility class to encapsulate the information that may be encountered on a game's scoresheet, namely: positions,
 * moves, variations, tags and comments.
 */
public final class Scoresheet {
    /**
     * Standard PGN tag names and termination values, meant as keys and values for setTag and
     * getTag; no method of this class reads them.
     */
    public static final String EVENT = "Event";
    public static final String SITE = "Site";
    public static final String DATE = "Date";
    public static final String ROUND = "Round";
    public static final String WHITE = "White";
    public static final String BLACK = "Black";
    public static final String RESULT = "Result";
    public static final String WHITE_ELO = "WhiteElo";
    public static final String BLACK_ELO = "BlackElo";
    public static final String SETUP = "SetUp";
    public static final String FEN = "FEN";
    public static final String TERMINATION = "Termination";
    public static final String TERMINATION_NORMAL = "Normal";
    public static final String TERMINATION_TIMEOUT = "Time forfeit";

    /**
     * Final, so the root is never replaced; the game changes only through the positions beneath
     * it.
     */
    private final ScoresheetPosition rootPosition;
    /**
     * A LinkedHashMap keeps tags in insertion order, which getTagNames returns; putting an
     * existing key again keeps its original place in that order.
     */
    private final LinkedHashMap<String, String> tags;
    /**
     * Stays null until getExtraProperties is first called, so getClone and equals must both accept
     * a null here.
     */
    private HashMap<String, Object> extraProperties = null;

    /**
     * Creates an empty scoresheet.
     */
    public Scoresheet() {
        this("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
    }

    /**
     * Creates an empty scoresheet, passing a custom starting FEN position.
     *
     * @param fen The custom starting position. Cannot be <code>null</code>.
     */
    public Scoresheet(String fen) {
        if (fen == null)
            throw new NullPointerException();

        // The root is built with both trailing arguments null, the same pair that getClone(null,
        // null) passes when the tree is copied.
        rootPosition = new ScoresheetPosition(fen, null, null);
        tags = new LinkedHashMap<>();
    }

    /**
     * Private constructor to return a clone.
     *
     * @param rootPosition    The clone of the root position.
     * @param tags            The clone of the tags hash map.
     * @param extraProperties The clone of the extra properties.
     */
    private Scoresheet(ScoresheetPosition rootPosition, LinkedHashMap<String, String> tags, HashMap<String, Object> extraProperties) {
        // The maps are stored as given, with no copy made here; getClone, the only caller, passes
        // freshly cloned maps.
        this.rootPosition = rootPosition;
        this.tags = tags;
        this.extraProperties = extraProperties;
    }

    /**
     * @return The root position, i.e. the first position of the game.
     */
    public ScoresheetPosition getRootPosition() {
        return rootPosition;
    }

    /**
     * Saves a custom tag.
     *
     * @param tag   The tag name. Cannot be <code>null</code>.
     * @param value The tag value. If blank, then removes the tag.
     */
    public void setTag(String tag, String value) {
        if (tag == null)
            throw new NullPointerException();
        // A blank value deletes the tag, so setTag(tag, "") acts like removeTag(tag).
        if (StringLib.isBlank(value))
            tags.remove(tag);
        else
            tags.put(tag, value);
    }

    /**
     * @param tag The tag name. Cannot be <code>null</code>.
     * @return The tag value as set before, or <code>null</code> if the tag does not exist.
     */
    public String getTag(String tag) {
        if (tag == null)
            throw new NullPointerException();
        return tags.get(tag);
    }

    /**
     * Removes a custom tag.
     *
     * @param tag The tag name. Cannot be <code>null</code>.
     */
    @SuppressWarnings("unused")
    public void removeTag(String tag) {
        if (tag == null)
            throw new NullPointerException();
        tags.remove(tag);
    }

    /**
     * Removes all the custom tags.
     */
    public void removeAllTags() {
        tags.clear();
    }

    /**
     * @return An array containing the names of all the custom tags. The tags are sorted as they were inserted.
     */
    public String[] getTagNames() {
        return ArrayLib.getArrayOfKeys(tags, String.class);
    }

    /**
     * @return A map containing all the extra properties. The map is created dynamically.
     */
    public Map<String, Object> getExtraProperties() {
        // Even a read-only call turns the field from null into an empty map, and the caller
        // receives the live map, so any change writes straight into this scoresheet.
        if (extraProperties == null)
            extraProperties = new HashMap<>();

        return extraProperties;
    }

    /**
     * Recursively processes all the positions of all the variations and sub-variations until the specified ID is found.
     *
     * @param id The ID of the position to return.
     * @return The ScoresheetPosition having the ID set just to the passed one or null if not found.
     */
    public ScoresheetPosition getPosition(int id) {
        return getPosition(rootPosition, id);
    }

    /**
     * Recursive method called by getPosition(int id) method which does the actual work.
     */
    private ScoresheetPosition getPosition(ScoresheetPosition current, int id) {
        // Depth-first, pre-order search: a node is checked before its children, and children are
        // searched in index order, so with duplicate ids the first one met wins.
        if (current.getId() == id)
            return current;

        ScoresheetPosition[] children = current.getChildren();
        for (ScoresheetPosition child : children) {
            ScoresheetPosition result;
            // Returns as soon as one subtree finds the id, so later siblings are never searched.
            if ((result = getPosition(child, id)) != null)
                return result;
        }
        return null;
    }

    /**
     * Removes all comments, tags, NAGs and variations, keeping only the main line.
     */
    public void clear() {
        clear(rootPosition);
    }

    /**
     * Recursive method called by clear() method which does the actual work.
     */
    private void clear(ScoresheetPosition scoresheetPosition) {
        scoresheetPosition.setComment(null);
        scoresheetPosition.removeTags();
        int numOfChildren = scoresheetPosition.getNumberOfChildren();
        if (numOfChildren > 0) {
            // Removes children from the last index down to 1, so each removal leaves the indices
            // still to be removed unchanged, and index 0, the main line, is kept; with 3 children
            // it removes index 2, then index 1.
            for (int i = numOfChildren - 1; i > 0; i--) {
                scoresheetPosition.removeChild(i);
            }
            // NAGs are kept on the move into the main child, so they are cleared here before the
            // recursion moves into that child.
            ScoresheetMove scoresheetMove = scoresheetPosition.getMainMove();
            scoresheetMove.removeNags();
            clear(scoresheetPosition.getMainChild());
        }
    }

    /**
     * @return True if along the main line there are no comments, tags, NAGs nor variations.
     */
    public boolean isClear() {
        // The loop has no exit condition and ends only through one of its returns, moving down the
        // main child until it reaches a position with no children.
        for (ScoresheetPosition scoresheetPosition = getRootPosition(); ; scoresheetPosition = scoresheetPosition.getMainChild()) {
            if (scoresheetPosition.getComment() != null)
                return false;
            if (scoresheetPosition.getNumberOfTags() > 0)
                return false;

            int numberOfChildren = scoresheetPosition.getNumberOfChildren();
            // Reaching the end of the main line without finding any comment, tag, NAG or variation
            // means the scoresheet is clear.
            if (numberOfChildren == 0)
                return true;
            // More than one child means a variation exists.
            if (numberOfChildren > 1)
                return false;

            ScoresheetMove scoresheetMove = scoresheetPosition.getMainMove();
            int[] nags = scoresheetMove.getNags();
            if (nags.length > 0)
                return false;
        }
    }

    /**
     * @return A clone of this object.
     */
    public Scoresheet getClone() {
        // The position tree is copied through getClone, but the map clones are shallow: tags are
        // immutable strings, while extra-property values stay shared between the two scoresheets.
        return new Scoresheet(rootPosition.getClone(null, null),
                (LinkedHashMap<String, String>) tags.clone(),
                extraProperties == null ? null : (HashMap<String, Object>) extraProperties.clone());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (obj == this)
            return true;
        if (obj instanceof Scoresheet scoresheet)
            return (rootPosition.equals(scoresheet.rootPosition)
                    && tags.equals(scoresheet.tags)
                    && CommonsLib.equals(extraProperties, scoresheet.extraProperties));
        else
            return false;
    }

    @Override
    public int hashCode() {
        // Hashing the root alone stays consistent with equals, because equal scoresheets always
        // have equal roots.
        return rootPosition.hashCode();
    }
}
