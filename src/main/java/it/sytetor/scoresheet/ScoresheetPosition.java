/*
 * Builds and edits a tree of chess positions joined by moves. Each node holds a FEN, its ordered
 * child moves, a comment, string tags and free-form extra properties. Children sit in a list where
 * index 0 is the main line and later indices are alternatives in decreasing importance, so adding,
 * promoting and swapping all work by reordering that list. Each node keeps its parent and the move
 * that reached it, so variant queries walk upward and branch queries walk downward along main
 * children. Square markers and arrows are parsed from, and written back to, the "csl" and "cal"
 * tags on every read and change.
 */
package it.sytetor.scoresheet;

import it.sytetor.chessboard.Chess;
import it.ghero.commons.ArrayLib;
import it.ghero.commons.CommonsLib;
import it.ghero.commons.Validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Posizione di una scacchiera
 */
public final class ScoresheetPosition {

	/**
	 * Tag names under which square markers and arrows are kept among the ordinary tags, so setTag,
	 * removeTag and getTagNames also see them.
	 */
	private static final String TAG_CSL = "csl";
	private static final String TAG_CAL = "cal";

    /**
     * Shared counter behind nextId, read and incremented only inside the class lock; the first
     * instance gets id 1.
     */
    private static int last_id = 0;

    /**
     * Excluded from equals and hashCode; getClone gives the copy a new id.
     */
    private final int id; // id progressivo globale, serve solo a differenziare le istanze
    private final String fen;
    /**
     * 0 when White is to move and 1 when Black is, read from the FEN side-to-move field.
     */
    private final int activeColor;
    private final ScoresheetPosition parentPosition;
    /**
     * Zero for the root and one more than the parent for every other node, fixed at construction.
     */
    private final int depth;
    /**
     * Move that led here from parentPosition; addMove passes the same move object it stores in the
     * parent's list.
     */
    private final ScoresheetMove parentMove;

    /**
     * Ordered child entries, index 0 being the main move; null until the first addMove and set
     * back to null by removeChildren, so readers go through getNumberOfChildren.
     */
    private List<MoveChildPosition> moves = null;
    private String comment = null;
    /**
     * Each entry is "name|value"; null whenever there are no tags, because removeTag drops an
     * emptied list.
     */
    private ArrayList<String> tags = null;
    private HashMap<String,Object> extraProperties = null; // proprietà aggiuntive generiche associate alla posizione

    ScoresheetPosition(String fen, ScoresheetPosition parentPosition, ScoresheetMove parentMove) {

        this.id = nextId();
        this.fen = fen;
        if (parentPosition==null)
            this.depth = 0;
        else
            this.depth = parentPosition.depth + 1;
        // The side to move is the character right after the first space: "8/8/8/8/8/8/8/K6k w - -
        // 0 1" gives 'w' and activeColor 0; any other letter aborts construction with
        // IllegalStateException.
        int index = fen.indexOf(' ')+1;
        switch(fen.charAt(index)) {
            case 'w' -> this.activeColor = 0;
            case 'b' -> this.activeColor = 1;
            default -> throw new IllegalStateException();
        }
        this.parentPosition = parentPosition;
        this.parentMove = parentMove;
    }

    private static int nextId() {
        // Locking on the class keeps concurrent constructors from getting the same id.
        synchronized (ScoresheetPosition.class) {
            return ++last_id;
        }
    }

    /**
     * Serve per individuare una specifica posizione
     */
    public int getId() {
        return id;
    }

    public String getFen() {
        return fen;
    }

    public int getDepth() {
        return depth;
    }

    public int getActiveColor() {
        return activeColor;
    }

    public ScoresheetPosition getParentPosition() {
        return parentPosition;
    }

    public ScoresheetMove getParentMove() {
        return parentMove;
    }

    /**
     * Aggiungere una nuova mossa come mossa principale.
     * NON verranno fatti controlli di legalità sulla mossa della posizione!
     */
    public ScoresheetPosition addMoveAsMain(String notation, String shortNotation, String fenAfterMove) {
        // Inserting at index 0 pushes the current main move to index 1, where it becomes the first
        // alternative.
        return addMove(notation, shortNotation, fenAfterMove,0);
    }

    /**
     * Aggiunge una mossa a coda delle mosse già esistenti in quella posizione
     */
    public ScoresheetPosition addMoveAsLast(String notation, String shortNotation, String fenAfterMove) {
        // Passing the current size appends after every alternative; with no moves this is index 0,
        // so the move becomes the main one.
        return addMove(notation, shortNotation, fenAfterMove, getNumberOfChildren());
    }

    /** Aggiunge una mossa nella posizione specificata.
     * Se l'indice è in testa significa che la mossa diventa principale (prima mossa),
     * gli altri indici via via a scendere verranno posizionati a seguire in ordine di importanza.
     * @param index indice della nuova mossa
     */
    public ScoresheetPosition addMove(String notation, String shortNotation, String fenAfterMove, int index) {

        // The move gets this position's side to move, and the child is built with this node as
        // parent, so its depth is one more and its side to move comes from fenAfterMove.
        MoveChildPosition moveChildPosition = new MoveChildPosition();
        moveChildPosition.move = new ScoresheetMove(notation, shortNotation, activeColor);
        moveChildPosition.childPosition = new ScoresheetPosition(fenAfterMove,this, moveChildPosition.move);
        if (this.moves == null) {
            this.moves = new ArrayList<>(1);
        }
        // ArrayList.add shifts later entries up; index must lie between 0 and the current size,
        // otherwise IndexOutOfBoundsException is thrown and the new child stays unattached.
        this.moves.add(index,moveChildPosition);

        return moveChildPosition.childPosition;
    }

    /**
     * Cerca all'interno delle mosse esistenti quella con la notazione identica a 'notation'.
     */
    public int getIndexByNotation(String notation) {

        // Linear scan returning the first match, so with duplicate notations only the earliest
        // index is found; a node without moves returns -1 without touching the null list.
        int length = getNumberOfChildren();
        for (int i = 0; i < length; i++) {
            MoveChildPosition moveChildPosition = this.moves.get(i);
            if (moveChildPosition.move.getNotation().equals(notation)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Cerca all'interno delle mosse esistenti quella con la notazione breve identica a 'shortNotation'.
     */
    public int getIndexByShortNotation(String shortNotation) {

        // Same scan as getIndexByNotation, but on short notation.
        int length = getNumberOfChildren();
        for (int i = 0; i < length; i++) {
            MoveChildPosition moveChildPosition = this.moves.get(i);
            if (moveChildPosition.move.getShortNotation().equals(shortNotation)) {
                return i;
            }
        }
        return -1;
    }

    public void removeChild(int index) {
        // Requires an existing move list; removing index 0 makes the next alternative the main
        // move.
        this.moves.remove(index);
    }
    public void removeChildByNotation(String notation) {
        // A notation that is not found is ignored quietly rather than failing.
        int index = getIndexByNotation(notation);
        if (index>-1)
            removeChild(index);
    }
    public void removeChildByShortNotation(String shortNotation) {
        int index = getIndexByShortNotation(shortNotation);
        if (index>-1)
            removeChild(index);
    }

    public void removeChildren() {
        // Drops the whole subtree below this node; the next addMove recreates the list.
        this.moves = null;
    }

    public void promoteChild(int index) {
        // Removes the entry and reinserts it at the front, so the entries before it shift down one
        // place: [a, b, c] promoting 2 gives [c, a, b].
        MoveChildPosition moveChildPosition = this.moves.remove(index);
        this.moves.addFirst(moveChildPosition);
    }

    public void promoteChildByNotation(String notation) {
        int index = getIndexByNotation(notation);
        if (index>-1)
            this.promoteChild(index);
    }

    public void promoteChildByShortNotation(String shortNotation) {
        int index = getIndexByShortNotation(shortNotation);
        if (index > -1)
            this.promoteChild(index);
    }

    public void swapChildren(int i, int j) {
        // Exchanges only the two entries; swapping with index 0 changes the main line while the
        // others keep their places.
        Collections.swap(moves,i,j);
    }

    public ScoresheetPosition getMainChild() {
        // Requires at least one move.
        return getChild(0);
    }
    public ScoresheetPosition getChild(int index) {
        // Resolves the index to a move, then searches by its notation, so when two moves share a
        // notation the child of the first one is returned.
        return getChildByNotation(getMove(index).getNotation());
    }
    public ScoresheetPosition getChildByNotation(String notation) {

        int length = getNumberOfChildren();
        for (int i = 0; i < length; i++) {
            MoveChildPosition moveChildPosition = this.moves.get(i);
            if (moveChildPosition.move.getNotation().equals(notation)) {
                return moveChildPosition.childPosition;
            }
        }
        return null;
    }
    public ScoresheetPosition getChildByShortNotation(String shortNotation) {

        int length = getNumberOfChildren();
        for (int i = 0; i < length; i++) {
            MoveChildPosition moveChildPosition = this.moves.get(i);
            if (moveChildPosition.move.getShortNotation().equals(shortNotation)) {
                return moveChildPosition.childPosition;
            }
        }
        return null;
    }
    public ScoresheetPosition[] getChildren() {

        // Builds a fresh array on each call, so reordering it leaves the tree unchanged; the array
        // is empty when there are no moves.
        ScoresheetPosition[] children = new ScoresheetPosition[getNumberOfChildren()];
        for (int i = 0; i < children.length; i++) {
            children[i] = this.moves.get(i).childPosition;
        }
        return children;
    }

    public ScoresheetMove getMainMove() {
        return getMove(0);
    }
    public ScoresheetMove getMove(int index) {
        return this.moves.get(index).move;
    }
    public ScoresheetMove[] getMoves() {

        int length = getNumberOfChildren();
        // The local array shadows the field, which is why the list is read through this.moves.
        ScoresheetMove[] moves = new ScoresheetMove[length];
        for (int i = 0; i < length; i++) {
            moves[i] = this.moves.get(i).move;
        }
        return moves;
    }

    public int getNumberOfChildren() {
        // Central null check for the lazy move list; every method that reads children relies on
        // this count.
        return this.moves==null? 0 : this.moves.size();
    }

    public boolean isRoot() {
        return this.parentPosition==null;
    }
    public boolean isLeaf() {
        return getNumberOfChildren()==0;
    }

    public boolean isMainVariant() {
        return isMainVariant(this);
    }
    private boolean isMainVariant(ScoresheetPosition scoresheetPosition) {
        // The root counts as being on the main line.
        if (scoresheetPosition.parentPosition==null)
            return true;

        // A node is on the main line when the move reaching it matches its parent's main move by
        // short notation, and the same holds for every ancestor up to the root.
        ScoresheetMove parentMove = scoresheetPosition.parentMove;
        ScoresheetMove firstMove = scoresheetPosition.parentPosition.getMainMove();
        if (!parentMove.getShortNotation().equals(firstMove.getShortNotation()))
            return false;

        return isMainVariant(scoresheetPosition.parentPosition);
    }

    public ScoresheetVariant getScoresheetVariant() {
        if (!isRoot()) {
            // Walks upward through single-move links; move keeps the last move crossed, which
            // leaves the position where the walk stops.
            ScoresheetPosition position = this;
            ScoresheetMove move;
            do {
                move = position.getParentMove();
                position = position.getParentPosition();
            }
            while (position.getNumberOfChildren()==1 && !position.isRoot());

            // The walk stops at the first ancestor with several moves or at the root; only a
            // branching ancestor yields a variant, and a root with a single move gives null like
            // the root itself.
            if (position.getNumberOfChildren()>1) {
                ScoresheetMove[] moves = position.getMoves();
                for (int i=0; i<moves.length; i++) {
                    // The index found says which alternative this branch is, 0 being the main
                    // line; the exception is reached only if the crossed move is absent from its
                    // parent's list.
                    if (CommonsLib.equals(moves[i].getNotation(), move.getNotation())) {
                        return new ScoresheetVariant(position, move, i);
                    }
                }
                throw new IllegalStateException();
            }
        }

        return null;
    }
    /**
     * Spostarsi alla posizione di inizio della prossima variante/diramazione.
     * Mi fermo sull'ultima posizione prima della variante/diramazione.
     * Se non esiste una successiva diramazione si ritorna null
     */
    public ScoresheetPosition forwardToNextBranch() {

        // A leaf has no main child to step into.
        if (isLeaf())
            return null;

        ScoresheetPosition position = this;
        do {
            // Always steps at least once, so a branch at this node itself is not reported; from a
            // node whose main child has two moves, that child is returned.
            position = position.getMainChild();
        }
        while (position.getNumberOfChildren()==1);

        // The loop ended at a node with zero or several moves; zero means the main line ran out
        // without branching.
        return position.getNumberOfChildren()>1? position : null;
    }

    public String getComment() {
        return this.comment;
    }
    public void setComment(String comment) { this.comment = comment; }

	/**
	 * Imposta il valore di un tag, sostituendo quello eventualmente presente.
	 * Un valore null rimuove il tag.
	 * 
	 * @param tag nome del tag, non nullo e non vuoto
	 * @param tagValue valore del tag, non può contenere il carattere '|'
	 */
	public void setTag(String tag, String tagValue) {

        // Both checks run before removal, so a rejected call leaves the tags unchanged.
        if (tag == null || tag.isEmpty())
            throw new IllegalArgumentException();
		if (tagValue!=null && tagValue.indexOf('|') != -1)
			throw new IllegalArgumentException();

		// Removing first keeps one entry per name and makes a null value act as a delete.
		removeTag(tag);

		if (tagValue != null) {
			if (this.tags==null)
				this.tags = new ArrayList<>(1);
			// New and replaced tags both go to the end, so replacing a tag changes the tag order.
			this.tags.add( getTagValue(tag, tagValue) );
		}
	}

	public String getTag(String tag) {

		if (this.tags == null)
			return null;

		for (String tagPair : this.tags) {
			// Splits at the first '|' only; the value part may be empty.
			int separator = tagPair.indexOf('|');
			if (tagPair.substring(0, separator).equals(tag))
				return tagPair.substring(separator + 1);
		}
		return null;
	}

	public boolean existsTag(String tag) {
		// A tag stored with an empty value still counts as existing; only a missing tag gives
		// null.
		return (getTag(tag)!=null);
	}

	public String[] getTagNames() {

		int length = getNumberOfTags();
		// Names come out in insertion order and include "csl" and "cal" when markers or arrows are
		// set.
		String[] tagsName = new String[length];

		for (int i = 0; i < tagsName.length; i++) {
			String tagPair = this.tags.get(i);
			int separator = tagPair.indexOf('|');
			tagsName[i] = tagPair.substring(0, separator);
		}

		return tagsName;
	}
	
	public int getNumberOfTags() {
		return this.tags==null? 0 : this.tags.size();
	}

	public void removeTag(String tag) {

        if(this.tags == null)
			return;

		// Removes every entry with that name, not just the first.
		Iterator<String> iter = this.tags.iterator();
		while (iter.hasNext()) {
			String tagPair = iter.next();
			int separator = tagPair.indexOf('|');
			String tagName = tagPair.substring(0, separator);
			if (tagName.equals(tag)) {
				iter.remove();
			}
		}

		// An emptied list is dropped, so tags stays null whenever there are none, matching the
		// empty case in equals and getClone.
		if (this.tags.isEmpty()) {
			this.tags = null;
		}
	}

	public void removeTags() {
		this.tags = null;
	}

	private String getTagValue(String tag, String tagValue) {
		// Tag "csl" with value "Ge4" is stored as "csl|Ge4".
		return tag + '|' + tagValue;
	}

	/**
	 * Restituisce l'elenco di caselle marcate secondo la specifica PGN del tag [%csl].
	 * @return array bidimensionale con il square e il codice colore (0=YELLOW, 1=GREEN, 2=BLU, 3=RED); null se il tag non è presente.
	 */
	public int[][] getSquareMarkers() {
		List<int[]> squaresList = getSquareMarkersAsList();
		if (squaresList == null) {
			return null;
		}
		return ArrayLib.getArray(squaresList, int[].class);
	}

	private List<int[]> getSquareMarkersAsList() {
		String value = getTag(TAG_CSL);
		// A blank or absent tag means no markers.
		if ((value == null) || value.isBlank()) {
			return null;
		}
		List<int[]> squares = new ArrayList<>();
		// Each comma-separated token is parsed alone and malformed ones are skipped: "Ge4,Xz9"
		// yields one marker, and a tag with only bad tokens yields null.
		for (String token : value.split(",")) {
			int[] square = parseSquare(token.trim());
			if (square != null) {
				squares.add(square);
			}
		}
		return squares.isEmpty() ? null : squares;
	}

	private static int[] parseSquare(String token) {

		// A token is a colour letter plus a square: "Re4" gives the index Chess.getSquare returns
		// for e4, with colour 3.
		if (token.length() != 3) {
			return null;
		}
		int color = colorFromChar(token.charAt(0));
		if (color < 0) {
			return null;
		}
		String sq = token.substring(1, 3);
		if (!isValidSquare(sq)) {
			return null;
		}
		return new int[] { Chess.getSquare(sq), color };
	}

	/**
	 * Aggiunge (o aggiorna) la marcatura di una casella.
	 * @param square indice della casella da marcare.
	 * @param color colore della marcatura: YELLOW=0, GREEN=1, BLU=2, RED=3.
	 * @throws IllegalArgumentException se square non è una casella valida o color non è un codice colore valido.
	 */
	public void addSquareMarker(int square, int color) {

		// Both checks run before any change, so an invalid call leaves the tag untouched.
		Validate.isTrue(Chess.isSquare(square));
		Validate.isTrue(charFromColor(color) != null);

		// The tag is the only storage, so the list is parsed fresh each time, and tokens that
		// failed to parse are lost when the tag is rewritten.
		List<int[]> highlightedSquares = getSquareMarkersAsList();
		if (highlightedSquares == null) {
			highlightedSquares = new ArrayList<>();
		}

		boolean found = false;
		for (int[] highlightedSquare : highlightedSquares) {
			// An existing marker on the same square gets the new colour in place and keeps its
			// position; a new square is appended at the end.
			if (highlightedSquare[0] == square) {
				highlightedSquare[1] = color;
				found = true;
				break;
			}
		}
		if (!found) {
			highlightedSquares.add(new int[] { square, color });
		}
		writeCslTag(highlightedSquares);
	}

	/**
	 * Rimuove la marcatura di una casella, se presente.
	 * @param square indice della casella da cui rimuovere la marcatura.
	 * @throws IllegalArgumentException se square non e' una casella valida.
	 */
	public void removeSquareMarker(int square) {

		Validate.isTrue(Chess.isSquare(square));

		List<int[]> highlightedSquares = getSquareMarkersAsList();
		if (highlightedSquares == null) {
			return;
		}
		// Removes any entry on that square; if none matches, the tag is still rewritten with the
		// same valid tokens.
		highlightedSquares.removeIf(highlightedSquare -> highlightedSquare[0] == square);

		writeCslTag(highlightedSquares);
	}

	private void writeCslTag(List<int[]> highlightedSquares) {

		// An empty list deletes the tag instead of writing an empty value.
		if ((highlightedSquares == null) || highlightedSquares.isEmpty()) {
			removeSquareMarkers();
			return;
		}
		StringBuilder tagValue = new StringBuilder();
		for (int[] highlightedSquare : highlightedSquares) {
			if (!tagValue.isEmpty()) {
				tagValue.append(",");
			}
			// Each entry becomes a colour letter plus a square name, joined by commas: e4 green
			// and d5 red give "Ge4,Rd5", which setTag stores in place of the old value.
			tagValue.append(charFromColor(highlightedSquare[1]));
			tagValue.append(Chess.getSquareString(highlightedSquare[0]));
		}
		setTag(TAG_CSL, tagValue.toString());
	}

	/** Rimuove tutte le marcature delle caselle */
	public void removeSquareMarkers() {
		removeTag(TAG_CSL);
	}

	/**
	 * Restituisce l'elenco di frecce secondo la specifica PGN del tag [%cal].
	 * @return array bidimensionale con il fromSquare, toSquare e il codice colore (0=YELLOW, 1=GREEN, 2=BLU, 3=RED); null se il tag non è presente.
	 */
	public int[][] getArrows() {
		List<int[]> arrowsList = getArrowsList();
		if (arrowsList == null) {
			return null;
		}
		// Same conversion as getSquareMarkers, with triples instead of pairs.
		return ArrayLib.getArray(arrowsList, int[].class);
	}

	private List<int[]> getArrowsList() {
		String value = getTag(TAG_CAL);
		if ((value == null) || value.isBlank()) {
			return null;
		}
		List<int[]> arrows = new ArrayList<>();
		// Tokens are parsed independently and malformed ones are dropped, as for markers.
		for (String token : value.split(",")) {
			int[] arrow = parseArrow(token.trim());
			if (arrow != null) {
				arrows.add(arrow);
			}
		}
		return arrows.isEmpty() ? null : arrows;
	}

	private static int[] parseArrow(String token) {
		// A token is a colour letter, an origin and a destination: "Rf6f3" gives origin f6,
		// destination f3 and colour 3; an arrow from a square to itself is rejected.
		if (token.length() != 5) {
			return null;
		}
		int color = colorFromChar(token.charAt(0));
		if (color < 0) {
			return null;
		}
		String orig = token.substring(1, 3);
		String dest = token.substring(3, 5);
		if (!isValidSquare(orig) || !isValidSquare(dest) || orig.equals(dest)) {
			return null;
		}
		return new int[] { Chess.getSquare(orig), Chess.getSquare(dest), color };
	}

	/**
	 * Aggiunge (o aggiorna) una freccia da originSquare a targetSquare.
	 * L'ordine degli argomenti riflette quello del tag PGN [%cal Rf6f3]: prima l'origine, poi la destinazione.
	 * <p>
	 * Se esiste gia' una freccia nella direzione opposta ({@code targetSquare→originSquare}), questa viene rimossa.
	 * @param originSquare indice della casella di partenza.
	 * @param targetSquare indice della casella di arrivo.
	 * @param color colore della freccia: YELLOW=0, GREEN=1, BLU=2, RED=3.
	 * @throws IllegalArgumentException se gli indici delle caselle non sono validi o color non è un codice colore valido.
	 */
	public void addArrow(int originSquare, int targetSquare, int color) {

		Validate.isTrue(Chess.isSquare(originSquare));
		Validate.isTrue(Chess.isSquare(targetSquare));
		Validate.isTrue(charFromColor(color) != null);
		// A zero-length arrow is ignored quietly, but only after the checks have passed.
		if (originSquare == targetSquare) {
			return;
		}
		List<int[]> highlightedArrows = getArrowsList();
		if (highlightedArrows == null) {
			highlightedArrows = new ArrayList<>();
		}
		// rimuove l'eventuale freccia nella direzione opposta
		highlightedArrows.removeIf(highlightedArrow -> (highlightedArrow[0] == targetSquare) && (highlightedArrow[1] == originSquare));
		// An existing arrow with the same direction gets the new colour in place; otherwise the
		// arrow is appended. Adding e2 to e4 while e4 to e2 exists leaves only e2 to e4.
		boolean found = false;
		for (int[] highlightedArrow : highlightedArrows) {
			if ((highlightedArrow[0] == originSquare) && (highlightedArrow[1] == targetSquare)) {
				highlightedArrow[2] = color;
				found = true;
				break;
			}
		}
		if (!found) {
			highlightedArrows.add(new int[] { originSquare, targetSquare, color });
		}
		writeCalTag(highlightedArrows);
	}

	/**
	 * Rimuove una freccia da originSquare a targetSquare, se presente.
	 * @param originSquare indice della casella di partenza.
	 * @param targetSquare indice della casella di arrivo.
	 * @throws IllegalArgumentException se gli indici delle caselle non sono validi.
	 */
	public void removeArrow(int originSquare, int targetSquare) {

		Validate.isTrue(Chess.isSquare(originSquare));
		Validate.isTrue(Chess.isSquare(targetSquare));

		List<int[]> highlightedArrows = getArrowsList();
		if (highlightedArrows == null) {
			return;
		}
		// Matches the direction exactly: removing e2 to e4 leaves an arrow from e4 to e2.
		highlightedArrows.removeIf(highlightedArrow -> (highlightedArrow[0] == originSquare) && (highlightedArrow[1] == targetSquare));

		writeCalTag(highlightedArrows);
	}

	private void writeCalTag(List<int[]> highlightedArrows) {

		// An empty list removes the tag instead of writing an empty value.
		if ((highlightedArrows == null) || highlightedArrows.isEmpty()) {
			removeArrows();
			return;
		}
		StringBuilder tagValue = new StringBuilder();
		for (int[] highlightedArrow : highlightedArrows) {
			if (!tagValue.isEmpty()) {
				tagValue.append(",");
			}
			// Each arrow becomes a colour letter plus both square names, such as "Ge2e4", joined
			// by commas.
			tagValue.append(charFromColor(highlightedArrow[2]));
			tagValue.append(Chess.getSquareString(highlightedArrow[0]));
			tagValue.append(Chess.getSquareString(highlightedArrow[1]));
		}
		setTag(TAG_CAL, tagValue.toString());
	}

	/** Rimuove tutte le frecce */
	public void removeArrows() {
		removeTag(TAG_CAL);
	}

	private static int colorFromChar(char c) {
		// Letter codes for the four colours; -1 marks any other character, which the parsers use
		// to reject a token.
		return switch (c) {
			case 'G' -> 1;
			case 'R' -> 3;
			case 'B' -> 2;
			case 'Y' -> 0;
			default -> -1;
		};
	}

	private static String charFromColor(int color) {
		// Inverse of colorFromChar; null for codes outside 0 to 3, which the add methods use as
		// their colour check.
		return switch (color) {
			case 1 -> "G";
			case 3 -> "R";
			case 2 -> "B";
			case 0 -> "Y";
			default -> null;
		};
	}

	private static boolean isValidSquare(String square) {
		if (square.length() != 2) {
			return false;
		}
		char file = square.charAt(0);
		char rank = square.charAt(1);
		// Checks only the text form, a lower-case file from a to h and a rank from 1 to 8, before
		// Chess.getSquare is called.
		return (file >= 'a') && (file <= 'h') && (rank >= '1') && (rank <= '8');
	}

    ScoresheetPosition getClone(ScoresheetPosition parentPosition_cloned, ScoresheetMove parentMove_cloned) {
        // Recursive deep copy of this subtree: the copy gets a fresh id and a depth from its new
        // parent, and each child is cloned with the cloned node and cloned move as its parents.
        ScoresheetPosition positionDst = new ScoresheetPosition(this.fen, parentPosition_cloned, parentMove_cloned);
        if (this.moves!=null) {
            positionDst.moves = new ArrayList<MoveChildPosition>(this.moves.size());
            for (MoveChildPosition moveChildPosition : this.moves) {
                MoveChildPosition moveChildPosition_cloned = new MoveChildPosition();
                moveChildPosition_cloned.move = moveChildPosition.move.getClone();
                moveChildPosition_cloned.childPosition = moveChildPosition.childPosition.getClone(positionDst, moveChildPosition_cloned.move);
                positionDst.moves.add(moveChildPosition_cloned);
            }
        }
        positionDst.comment = this.comment;
        if (this.tags!=null) {
			// Shallow copies of the lists; tag strings are immutable, but HashMap.clone copies
			// only references, so extra property values are shared between original and clone.
			positionDst.tags = (ArrayList<String>) this.tags.clone();
        }
        if (this.extraProperties!=null) {
			positionDst.extraProperties = (HashMap<String,Object>) this.extraProperties.clone();
        }

        return positionDst;
    }

    public Map<String, Object> getExtraProperties() {
        // Created on first access and returned live, so callers add and remove properties directly
        // on this map.
        if (this.extraProperties==null)
            this.extraProperties = new HashMap<String,Object>();
        return this.extraProperties;
    }

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (obj == this)
			return true;
		if (obj instanceof ScoresheetPosition) {
			ScoresheetPosition other = (ScoresheetPosition) obj;
			// Compares the subtree content and annotations but not id, depth or parent links, so a
			// deep clone can equal its source.
			return this.fen.equals(other.fen)
                    &&  this.activeColor == other.activeColor
                    &&  CommonsLib.equals(this.moves, other.moves)
                    &&	CommonsLib.equals(this.comment, other.comment)
                    &&	CommonsLib.equals(this.tags, other.tags)
                    &&	CommonsLib.equals(this.extraProperties, other.extraProperties);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashing only the FEN stays consistent with equals, since equal positions always share
		// it.
		return this.fen.hashCode();
	}

}
