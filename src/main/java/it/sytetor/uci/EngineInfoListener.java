/*
 * Callback that receives an EngineInfo together with a second, previous EngineInfo.
 */
package it.sytetor.uci;

interface EngineInfoListener {

    public void onEngineInfo(EngineInfo engineInfo, EngineInfo previousEngineInfo);
}
