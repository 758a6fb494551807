/*
 * Handles the engine's startup replies before it is ready: id lines fill in the name and author,
 * each option line is parsed into an EngineOption and registered on the engine, and uciok triggers
 * the configured setoption commands followed by isready. Only the readyok reply moves the engine
 * to the READY state, so the expected order is id and option lines, then uciok, then readyok.
 * isReady stays false the whole time.
 */
package it.sytetor.uci;

import it.ghero.commons.ArrayLib;
import it.ghero.commons.StringLib;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class StateBegin extends State {

    StateBegin(Engine engine) {
        super("BEGIN", engine);
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void processEngineMessage(String message) throws IOException {
        if (message.startsWith("id")) {
            String[] tokens = StringLib.getTokens(message, ' ');
            // Needs at least the id keyword, the field and one word; the value is every token from
            // index 2 rejoined with spaces, so "id name Alpha Beta" gives "Alpha Beta".
            if (tokens.length >= 3) {
                if (tokens[1].equals("name")) {
                    this.engine.setName(StringLib.join(tokens, " ", 2, tokens.length));
                } else if (tokens[1].equals("author")) {
                    this.engine.setAuthor(StringLib.join(tokens, " ", 2, tokens.length));
                }
            }
        }
        if (message.startsWith("option")) {
            String[] tokens = StringLib.getTokens(message, ' ');
            EngineOption option = new EngineOption();
            // Walks keyword/value pairs, and each case moves i past its value token. The extra
            // words of a multi-word value match no case and are skipped: for "option name Clear
            // Hash type button", name reads "Clear Hash", i lands on "Hash", which is skipped,
            // then type sets 3.
            for (int i = 1; i < tokens.length; ) {
                String token = tokens[i++];
                switch (token) {
                case "name":
                    option.setName(getUciOptionValue(tokens, i++));
                    break;
                case "type": {
                    String value = tokens[i++];

                    // Codici di tipo: 0 check, 1 spin, 2 combo, 3 button, 4 string
                    switch (value) {
                    case "check":
                        option.setType(EngineOption.CHECK);
                        break;
                    case "spin":
                        option.setType(EngineOption.SPIN);
                        break;
                    case "combo":
                        option.setType(EngineOption.COMBO);
                        break;
                    case "button":
                        option.setType(EngineOption.BUTTON);
                        break;
                    case "string":
                        option.setType(EngineOption.STRING);
                        break;
                    }
				}
                    break;
                case "default":
                    option.setDefaultValue(getUciOptionValue(tokens, i++));
                    break;
                case "min":
                    option.setMin(Integer.valueOf(tokens[i++]));
                    break;
                case "max":
                    option.setMax(Integer.valueOf(tokens[i++]));
                    break;
                case "var":
                    option.addValue(getUciOptionValue(tokens, i++));
                    break;
                }
            }

            this.engine.addOption(option);
        }
        if ("uciok".equals(message)) {

            // Options are sent in the description's insertion order; a null value sends only the
            // name, as for a button option.
            LinkedHashMap<String, String> options =
                    this.engine.getEngineProcessDescription().getOptions();

            Iterator<Map.Entry<String, String>> i =
                    options.entrySet().iterator();

            StringBuilder buf = new StringBuilder();
            while (i.hasNext()) {
                buf.setLength(0);

                Map.Entry<String, String> entry = i.next();
                String optionName = entry.getKey();
                String value = entry.getValue();

                buf.append("setoption");
                buf.append(" name ").append(optionName);
                if (value != null) {
                    buf.append(" value ").append(value);
                }
                this.engine.sendMessage(buf.toString());
            }
            // isready is sent after every setoption, so the readyok that answers it comes after
            // the options were sent.
            this.engine.sendMessage("isready");
        }
        if ("readyok".equals(message)) {
            this.engine.setState("READY");
        }
    }

    /**
     * Joins tokens from index up to the last token, or up to but not including the next option
     * keyword, and returns null when index is past the end. For [option, name, Skill, Level,
     * default, 5], index 2 gives "Skill Level", index 5 gives "5" and index 6 gives null.
     */
    private String getUciOptionValue(String[] tokens, int index) {
        if (index > tokens.length - 1) {
            return null;
        }

        StringBuilder buf = new StringBuilder();
        boolean end = false;
        for (int i = 0; !end; i++) {
            if (i > 0) {
                buf.append(' ');
            }
            buf.append(tokens[index + i]);

            // The end test runs before the next token is read, so the lookahead at index + i + 1
            // never goes past the array.
            end = ((index + i) == (tokens.length - 1))
                    || ArrayLib.contains(new String[] {"name", "type", "default", "min", "max", "var"}, tokens[index + i + 1]);
        }

        return buf.toString();
    }

}
