/*
 * Stand-in for ijkplayer's native libraries (libijkffmpeg, libijkutil, libijksdl, libijkplayer):
 * the build compiles this empty file into each of them, for this machine, so that the watch can
 * fetch them from the phone's assets and load them. The Java stand-in player needs no native code.
 */
