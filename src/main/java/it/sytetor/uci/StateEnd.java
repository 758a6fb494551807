/*
 * Terminal END state; it never reports the engine ready for searches.
 */
package it.sytetor.uci;

final class StateEnd extends State {

    StateEnd(Engine engine) {
        super("END", engine);
    }

    @Override
    public boolean isReady() {
        return false;
    }

}
