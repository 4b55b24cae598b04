package com.xgpush;

import com.github.evnevan.timeruler.RNTimeRulerPackage;

/** Stand-in for the push service's package, which no registry serves: no modules, no views. */
public class TPushPackage extends RNTimeRulerPackage {
}
