/*
 * Stand-in for the game binary that the bootstrapper names and the app copies and loads
 * (libDunDefGame.so, built beside libPlayVerseBootStrapper.so). The engine's natives stay in
 * the bootstrapper stand-in, so this library holds nothing but its name. It is linked without
 * start files, so it has no destructors: a second start in the same JVM copies over it in place.
 */
const char dundef_game_binary[] = "DunDef game binary stand-in";
