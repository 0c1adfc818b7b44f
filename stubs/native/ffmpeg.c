/*
 * STAND-IN: an empty libffmpeg. com.pelvador.jni loads it before libPelvadorLiveApi, as it would
 * the engine's codec library; the stand-in engine (pelvador_live_api.c) needs nothing from it.
 */
