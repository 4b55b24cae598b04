package com.evnevan.rnlib.wavecom;

import com.github.evnevan.timeruler.RNTimeRulerPackage;

/** Stand-in for the wave communication library's package, which no registry serves: no modules, no views. */
public class RNWavecomPackage extends RNTimeRulerPackage {
}
